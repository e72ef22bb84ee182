// Stand-in for Brigadier's LongArgumentType: a whole number within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long minimum, long maximum) {
        return new LongArgumentType(minimum, maximum);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String word) {
        return parseInRange(word, minimum, maximum);
    }

    /**
     * A refused word throws IllegalArgumentException here, whereas Brigadier throws
     * CommandSyntaxException while reading from a StringReader.
     */
    static long parseInRange(String word, long minimum, long maximum) {
        long value;
        try {
            value = Long.parseLong(word);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Expected a whole number, got '" + word + "'");
        }
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Expected a number from " + minimum + " to " + maximum
                    + ", got " + value);
        }
        return value;
    }
}

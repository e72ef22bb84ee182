// Stand-in for Brigadier's IntegerArgumentType: a whole number within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int minimum, int maximum) {
        return new IntegerArgumentType(minimum, maximum);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    /**
     * Throws IllegalArgumentException here, whereas Brigadier's argument types throw
     * CommandSyntaxException.
     */
    @Override
    public Integer parse(String word) {
        return (int) LongArgumentType.parseInRange(word, minimum, maximum);
    }
}

// Stand-in for Brigadier's RequiredArgumentBuilder: a node that parses a typed word as its argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import java.util.Map;

public final class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    public boolean accepts(String word, Map<String, Object> arguments) {
        // Parse failures escape here as IllegalArgumentException, whereas Brigadier reports them
        // as CommandSyntaxException.
        arguments.put(name, type.parse(word));
        return true;
    }
}

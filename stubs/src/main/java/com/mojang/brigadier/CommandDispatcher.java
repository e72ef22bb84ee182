// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and parses a typed line
// word by word against the nodes that the source may use, then runs the command of the node it ends on. A
// line that matches no such node, or stops where no command is, is refused with an IllegalArgumentException
// that says why.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String line, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : line.trim().split(" +")) {
            node = child(children, word, source, arguments);
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> child(List<ArgumentBuilder<S, ?>> children, String word, S source,
            Map<String, Object> arguments) {
        IllegalArgumentException refusal = null;
        for (ArgumentBuilder<S, ?> child : children) {
            try {
                if (child.canUse(source) && child.accepts(word, arguments)) return child;
            } catch (IllegalArgumentException error) {
                refusal = error;
            }
        }
        throw refusal != null ? refusal : new IllegalArgumentException("Unknown command word '" + word + "'");
    }
}

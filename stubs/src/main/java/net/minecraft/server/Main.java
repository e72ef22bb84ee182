// The stand-in dedicated server's start, in place of Minecraft 26.2's: loads the mods through fabric.mod.json,
// starts the server (which fires command registration), lets Steve join, runs one tick, then reads console
// lines from standard input until its end:
//   /command …             typed in chat by the current player
//   command …              typed at the server console
//   player NAME            NAME, who joins if new, is now the current player
//   use X Y Z FACE [off]   the current player right-clicks that face with the main (or off) hand
//   tick [N]               N server ticks, 1 when left out
//   hands                  the current player's main-hand and off-hand items
//   blocks X1 Y1 Z1 X2 Y2 Z2   the count of each non-air block in that box
//   entities               each entity in the level
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.EntrypointLoader;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        EntrypointLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        Player player = server.join("Steve");
        server.tick();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) continue;
            try {
                player = run(server, player, line.trim());
            } catch (RuntimeException error) {
                System.out.println("Could not read '" + line.trim() + "': " + error);
            }
        }
    }

    private static Player run(MinecraftServer server, Player player, String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return player;
        }
        String[] words = line.split(" +");
        switch (words[0]) {
            case "player" -> {
                return server.join(words[1]);
            }
            case "use" -> use(server, player, words);
            case "tick" -> {
                for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) server.tick();
            }
            case "hands" -> System.out.println("main hand: " + player.getItemInHand(InteractionHand.MAIN_HAND)
                    + ", off hand: " + player.getItemInHand(InteractionHand.OFF_HAND));
            case "blocks" -> blocks(server, words);
            case "entities" -> {
                if (server.overworld().getEntities().isEmpty()) System.out.println("no entities");
                for (Entity entity : server.overworld().getEntities()) System.out.println(entity);
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
        return player;
    }

    private static void use(MinecraftServer server, Player player, String[] words) {
        BlockHitResult hit = new BlockHitResult(Commands.position(words, 1), Direction.valueOf(words[4].toUpperCase(Locale.ROOT)));
        InteractionHand hand = words.length > 5 && words[5].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        InteractionResult result = InteractionResult.PASS;
        for (UseBlockCallback callback : UseBlockCallback.EVENT.listeners()) {
            result = callback.interact(player, server.overworld(), hand, hit);
            if (result != InteractionResult.PASS) break;
        }
        System.out.println(result);
    }

    private static void blocks(MinecraftServer server, String[] words) {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(Commands.position(words, 1), Commands.position(words, 4))) {
            BlockState state = server.overworld().getBlockState(pos);
            if (!state.isAir()) counts.merge(state.getBlock().toString(), 1, Integer::sum);
        }
        System.out.println(counts.isEmpty() ? "only air" : counts.toString());
    }
}

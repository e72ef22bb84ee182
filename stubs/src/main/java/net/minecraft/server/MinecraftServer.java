// Stand-in for Minecraft 26.2's net.minecraft.server.MinecraftServer: one level, the players who joined, the
// commands, and the tick that calls the END_SERVER_TICK listeners.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class MinecraftServer {
    private final ServerLevel level = new ServerLevel();
    private final Commands commands = new Commands();
    private final Map<String, Player> players = new LinkedHashMap<>();

    public MinecraftServer() {
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(commands.getDispatcher());
        }
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return level;
    }

    /** The console as a command source, with the highest permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, false);
    }

    /** The player of that name, who joins first when new. */
    public Player join(String name) {
        return players.computeIfAbsent(name, newName -> {
            System.out.println(newName + " joined the game");
            return new Player(this, newName);
        });
    }

    public void tick() {
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }
}

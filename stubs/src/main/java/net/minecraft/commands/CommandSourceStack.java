// Stand-in for Minecraft 26.2's net.minecraft.commands.CommandSourceStack: who runs a command (a player, or
// the console when there is none), its permission level and where its messages go. A suppressed source
// drops them.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final Player player;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, Player player, int permissionLevel, boolean silent) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Player getPlayerOrException() {
        // Throws IllegalStateException here, whereas Minecraft throws a CommandSyntaxException
        // when the source is not a player.
        if (player == null) throw new IllegalStateException("Only a player can do that");
        return player;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, player, level, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, permissionLevel, true);
    }

    public void sendSystemMessage(Component message) {
        if (silent) return;
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }
}

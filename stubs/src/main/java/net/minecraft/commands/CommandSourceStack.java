// Stand-in for Minecraft 26.2's net.minecraft.commands.CommandSourceStack: who runs a command (a player, or
// the console when there is none) and where its messages go. A suppressed source drops them.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final Player player;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, Player player, boolean silent) {
        this.server = server;
        this.player = player;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Player getPlayerOrException() {
        if (player == null) throw new IllegalStateException("Only a player can do that");
        return player;
    }

    public Player getPlayer() {
        return player;
    }

    /** Every source may run every command on the stand-in server, so the level changes nothing. */
    public CommandSourceStack withPermission(int level) {
        return this;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, true);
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

// Stand-in for Minecraft 26.2's net.minecraft.world.entity.player.Player: a player's name, id, two hands,
// creative flag, permission level (4 once made an operator) and chat, which prints as "[NAME] text".
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Minecraft's Player is an abstract LivingEntity with an inventory; this one is a final class with
 * just two hand stacks and is never a level entity.
 */
public final class Player {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final Abilities abilities = new Abilities();
    private ItemStack mainHand = new ItemStack(Items.AIR, 0);
    private ItemStack offHand = new ItemStack(Items.AIR, 0);
    private int permissionLevel;

    public Player(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, false);
    }

    /**
     * Prints to standard output, where Minecraft's ServerPlayer sends the message to that player's
     * client.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[" + name + "] " + message.getString());
    }

    public static final class Abilities {
        public boolean instabuild;
    }
}

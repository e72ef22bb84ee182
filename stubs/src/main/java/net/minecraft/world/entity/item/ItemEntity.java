// Stand-in for Minecraft 26.2's net.minecraft.world.entity.item.ItemEntity: a dropped stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(ServerLevel level, double x, double y, double z, ItemStack stack) {
        super("minecraft:item", x, y, z);
        this.stack = stack;
    }

    /** Nobody picks items up in the stand-in, so the delay changes nothing. */
    public void setPickUpDelay(int ticks) {
    }

    @Override
    public String toString() {
        return super.toString() + ": " + stack;
    }
}

// Stand-in for Minecraft 26.2's net.minecraft.world.item.Items: the few items the mod and its input use.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = Blocks.AIR.asItem();
    public static final Item TNT = Blocks.TNT.asItem();
    public static final Item FLINT_AND_STEEL = Item.register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item DIAMOND = Item.register("diamond", new Item.Properties());

    private Items() {
    }
}

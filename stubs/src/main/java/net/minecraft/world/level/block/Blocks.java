// Stand-in for Minecraft 26.2's net.minecraft.world.level.block.Blocks: the blocks the mod and its input
// use, each registered with an item of the same id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class Blocks {
    public static final Block AIR = register("air", new Block(0f, true, false));
    public static final Block STONE = register("stone", new Block(1.5f, false, false));
    public static final Block BEDROCK = register("bedrock", new Block(-1f, false, false));
    public static final Block WATER = register("water", new Block(100f, true, true));
    public static final Block SHORT_GRASS = register("short_grass", new Block(0f, true, false));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(3f, false, false));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(4.5f, false, false));
    public static final Block TNT = register("tnt", new Block(0f, false, false));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(5f, false, false));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(30f, false, false));
    public static final Block OBSIDIAN = register("obsidian", new Block(50f, false, false));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Registry.register(BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, id), block);
        // Every block gets an item with the same id here, water included; in Minecraft, block
        // items are registered in Items, and water has no item of its own.
        block.item = Item.register(name, new Item.Properties());
        return block;
    }
}

// Stand-in for Minecraft 26.2's net.minecraft.world.level.block.Block: a block with one state and its item.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;
    Item item;

    /** A negative destroy speed makes the block unbreakable; replaceable blocks give way to a placed one. */
    public Block(float destroySpeed, boolean replaceable, boolean fluid) {
        defaultState = new BlockState(this, destroySpeed, replaceable, fluid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Item asItem() {
        return item;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}

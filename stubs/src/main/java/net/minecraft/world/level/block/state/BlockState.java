// Stand-in for Minecraft 26.2's net.minecraft.world.level.block.state.BlockState: what the mod asks of a block
// in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final float destroySpeed;
    private final boolean replaceable;
    private final FluidState fluidState;

    public BlockState(Block block, float destroySpeed, boolean replaceable, boolean fluid) {
        this.block = block;
        this.destroySpeed = destroySpeed;
        this.replaceable = replaceable;
        this.fluidState = new FluidState(!fluid);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public Block getBlock() {
        return block;
    }

    public FluidState getFluidState() {
        // This fluid state tells only whether it is empty, where Minecraft's also gives the fluid
        // and its level.
        return fluidState;
    }

    public boolean canBeReplaced() {
        return replaceable;
    }

    public float getDestroySpeed(ServerLevel level, BlockPos pos) {
        return destroySpeed;
    }
}

// Stand-in for Minecraft 26.2's net.minecraft.world.level.material.FluidState: whether a block holds fluid.
package net.minecraft.world.level.material;

public final class FluidState {
    private final boolean empty;

    public FluidState(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}

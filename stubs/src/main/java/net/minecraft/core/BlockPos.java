// Stand-in for Minecraft 26.2's net.minecraft.core.BlockPos: a block position, and its mutable form.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(x + direction.stepX, y + direction.stepY, z + direction.stepZ);
    }

    /** Every position in the box between the two, both included. */
    public static List<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        // Makes a new position for every cell in the box and returns them all as a list;
        // Minecraft's betweenClosed instead gives an Iterable that reuses one mutable position.
        List<BlockPos> box = new ArrayList<>();
        for (int x = Math.min(first.x, second.x); x <= Math.max(first.x, second.x); x++) {
            for (int y = Math.min(first.y, second.y); y <= Math.max(first.y, second.y); y++) {
                for (int z = Math.min(first.z, second.z); z <= Math.max(first.z, second.z); z++) {
                    box.add(new BlockPos(x, y, z));
                }
            }
        }
        return box;
    }

    /** A copy that later changes to a mutable position leave as it is. */
    public BlockPos immutable() {
        // This always makes a new copy, where Minecraft's BlockPos returns itself and only
        // MutableBlockPos copies.
        return new BlockPos(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }

    public static final class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}

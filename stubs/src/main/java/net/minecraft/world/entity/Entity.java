// Stand-in for Minecraft 26.2's net.minecraft.world.entity.Entity: an entity type at a position. Players are
// not level entities here.
package net.minecraft.world.entity;

public class Entity {
    private final String type;
    private final double x;
    private final double y;
    private final double z;

    public Entity(String type, double x, double y, double z) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return type + " at " + x + " " + y + " " + z;
    }
}

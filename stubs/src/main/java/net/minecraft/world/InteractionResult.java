// Stand-in for Minecraft 26.2's net.minecraft.world.InteractionResult: how a right-click was handled.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    FAIL,
    PASS
}

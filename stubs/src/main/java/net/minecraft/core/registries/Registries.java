// Stand-in for Minecraft 26.2's net.minecraft.core.registries.Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Only the item and block registry keys exist here, while Minecraft's Registries holds one for
 * each registry.
 */
public final class Registries {
    public static final ResourceKey<Registry<Item>> ITEM = registryKey("item");
    public static final ResourceKey<Registry<Block>> BLOCK = registryKey("block");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> registryKey(String name) {
        return new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "root"),
                Identifier.fromNamespaceAndPath("minecraft", name));
    }
}

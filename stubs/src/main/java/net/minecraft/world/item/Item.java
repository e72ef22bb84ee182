// Stand-in for Minecraft 26.2's net.minecraft.world.item.Item: an item with the id set in its properties and,
// for tools, the uses it takes before it breaks.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
    private final ResourceKey<Item> id;
    private final int maxDamage;

    public Item(Properties properties) {
        id = Objects.requireNonNull(properties.id, "Item id not set");
        maxDamage = properties.maxDamage;
    }

    /** Registers an item under minecraft:name; Blocks and Items both call it, so it lives here. */
    public static Item register(String name, Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    @Override
    public String toString() {
        return id.location().toString();
    }

    public static final class Properties {
        private ResourceKey<Item> id;
        private int maxDamage;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            return this;
        }
    }
}

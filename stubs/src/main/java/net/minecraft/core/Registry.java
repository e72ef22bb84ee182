// Stand-in for Minecraft 26.2's net.minecraft.core.Registry: values by id, and the id of a value. An id
// can be registered once.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final Map<Identifier, T> values = new HashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();

    public static <T> T register(Registry<? super T> registry, ResourceKey<T> key, T value) {
        if (registry.values.putIfAbsent(key.location(), value) != null) {
            throw new IllegalStateException("Duplicate registration of " + key.location());
        }
        registry.keys.put(value, key.location());
        return value;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }

    public T getValue(Identifier id) {
        return values.get(id);
    }
}

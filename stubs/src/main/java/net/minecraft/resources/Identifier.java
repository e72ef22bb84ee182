// Stand-in for Minecraft 26.2's net.minecraft.resources.Identifier: a namespaced id such as minecraft:tnt.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** Reads "namespace:path"; with no namespace, minecraft is meant. */
    public static Identifier parse(String id) {
        int separator = id.indexOf(':');
        return separator < 0 ? new Identifier("minecraft", id)
                : new Identifier(id.substring(0, separator), id.substring(separator + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

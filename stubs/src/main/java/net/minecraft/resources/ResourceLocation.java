// Stand-in for Minecraft's ResourceLocation (namespace:path id), offering the 1.20.1 and 1.21 factory forms the mod calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /**
     * Accepts any characters; Minecraft throws ResourceLocationException on invalid ones.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        this(id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':')) : "minecraft",
                id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id);
    }

    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    /**
     * Orders by namespace first; Minecraft compares paths first.
     */
    @Override
    public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }

    @Override
    public String toString() { return namespace + ":" + path; }
}

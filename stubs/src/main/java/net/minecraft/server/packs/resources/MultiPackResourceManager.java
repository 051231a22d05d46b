// Stand-in for Minecraft's MultiPackResourceManager: the packs are folders or jars (a mod's classes output or jar,
// as the loader sees it); later packs override earlier ones. Holds only what Railways Untold calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<Path> roots = new ArrayList<>();

    /** Packs at the given folders or jar files. */
    public MultiPackResourceManager(PackType type, List<Path> packs) {
        this.type = type;
        for (Path pack : packs) {
            if (Files.isDirectory(pack)) {
                roots.add(pack);
            } else if (Files.isRegularFile(pack)) {
                try {
                    FileSystem fs = FileSystems.newFileSystem(pack, (ClassLoader) null);
                    roots.add(fs.getPath("/"));
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot open pack " + pack, e);
                }
            }
        }
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path file = roots.get(i).resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
            // The pack id here is the root's path text, "/" for each jar, not the pack's own id as
            // in Minecraft.
            if (Files.isRegularFile(file)) return Optional.of(new Resource(roots.get(i).toString(), () -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        // Ids are ordered by their "namespace:path" text; Minecraft's manager uses
        // ResourceLocation's natural order, which compares the path before the namespace.
        Map<ResourceLocation, Resource> out = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        for (Path root : roots) {
            Path data = root.resolve(type.getDirectory());
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    String namespace = ns.getFileName().toString().replace("/", "");
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String rel = ns.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = new ResourceLocation(namespace, rel);
                            if (filter.test(id)) out.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

}

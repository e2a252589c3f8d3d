// Stand-in for Minecraft: a namespaced id such as minecraft:oak_log.
package net.minecraft.resources;

import java.util.regex.Pattern;

public record Identifier(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    public Identifier {
        // The patterns throw IllegalArgumentException here, but the game throws its own id
        // exception type, so a catch for IllegalArgumentException behaves differently there.
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "path" alone, or with an empty namespace, is in the minecraft namespace. */
    public static Identifier parse(String text) {
        int sep = text.indexOf(':');
        String namespace = sep > 0 ? text.substring(0, sep) : "minecraft";
        return new Identifier(namespace, text.substring(sep + 1));
    }

    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Identifier tryBuild(String namespace, String path) {
        try {
            return new Identifier(namespace, path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getPath() { return path; }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

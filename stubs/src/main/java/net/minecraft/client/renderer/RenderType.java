// Stand-in for Minecraft's RenderType: a named kind of buffer. Holds only what Railways Untold calls.
package net.minecraft.client.renderer;

public record RenderType(String name) {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");

    public static RenderType lines() { return LINES; }

    public static RenderType debugQuads() { return DEBUG_QUADS; }
}

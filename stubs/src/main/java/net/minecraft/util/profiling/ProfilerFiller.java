// Stand-in for Minecraft's ProfilerFiller: named timing sections (nothing measures them here). Holds only what Railways Untold calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}

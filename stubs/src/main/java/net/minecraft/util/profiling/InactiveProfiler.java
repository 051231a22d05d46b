// Stand-in for Minecraft's InactiveProfiler: the profiler that records nothing. Holds only what Railways Untold calls.
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {}

    @Override
    public void push(String name) {}

    @Override
    public void pop() {}
}

// Plain stand-in for the game's profiler (the game is not served): keeps the stack of open sections.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public class Profiler {
    private static final Profiler INSTANCE = new Profiler();
    private final Deque<String> sections = new ArrayDeque<>();

    public static Profiler get() {
        return INSTANCE;
    }

    public void push(String name) {
        sections.push(name);
    }

    public void pop() {
        sections.pop();
    }
}

package com.brilaro.wiz;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Measures nested sections: start opens a section inside the open one, stop closes the innermost.
 * toString lists the closed sections with their durations, indented by depth.
 */
public class Profiler {
    private static final class Section {
        final String name;
        final int depth;
        final long start;
        long end = -1;

        Section(String name, int depth, long start) {
            this.name = name;
            this.depth = depth;
            this.start = start;
        }
    }

    private final List<Section> sections = new ArrayList<>();
    private final Deque<Section> open = new ArrayDeque<>();

    public void reset() {
        sections.clear();
        open.clear();
    }

    public void start(Class<?> owner, String name) {
        Section s = new Section(owner.getSimpleName() + "." + name, open.size(), System.nanoTime());
        sections.add(s);
        open.push(s);
    }

    public void stop() {
        Section s = open.poll();
        if (s != null) {
            s.end = System.nanoTime();
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Section s : sections) {
            if (s.end < 0) {
                continue;
            }
            b.append("  ".repeat(s.depth)).append(s.name).append(": ")
                    .append(String.format("%.3f ms", (s.end - s.start) / 1e6)).append('\n');
        }
        return b.toString();
    }
}

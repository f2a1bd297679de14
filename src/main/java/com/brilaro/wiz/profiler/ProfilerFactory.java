package com.brilaro.wiz.profiler;

import com.brilaro.wiz.Profiler;

/**
 * One profiler per thread.
 */
public final class ProfilerFactory {
    private static final ThreadLocal<Profiler> PROFILERS = ThreadLocal.withInitial(Profiler::new);

    private ProfilerFactory() {
    }

    public static Profiler getThreadLocalProfiler() {
        return PROFILERS.get();
    }
}

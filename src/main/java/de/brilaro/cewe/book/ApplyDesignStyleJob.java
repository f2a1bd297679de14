/*
 * Packages one area's design-style application as a forked job. The constructor captures every
 * argument, and run hands them unchanged to BookEditor.applyDesignStyleToArea. The counters,
 * reference and callback are objects the caller may share between jobs. Their atomic types let
 * jobs running at the same time update them.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.CounterState;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.ProgressCallback;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job that applies the design style ruleset to a single area, as part of {@code BookEditor.applyDesignStyle}.
 */
final class ApplyDesignStyleJob implements Forked.Job {

    private final BookEditor editor;
    private final AreaProperties.AreaPropertiesRuntimeData data;
    private final Ruleset ruleset;
    private final CounterState state;
    private final Area area;
    /**
     * Untyped reference that is passed straight through. What it holds is decided by
     * applyDesignStyleToArea.
     */
    private final AtomicReference reference;
    private final AtomicInteger doneCount;
    private final ProgressCallback callback;
    private final AtomicInteger totalCount;

    ApplyDesignStyleJob(final BookEditor editor, final AreaProperties.AreaPropertiesRuntimeData data, final Ruleset ruleSet,
                        final CounterState counterState, final Area area, final AtomicReference reference,
                        final AtomicInteger doneCount, final ProgressCallback callback, final AtomicInteger totalCount) {
        this.editor = editor;
        this.data = data;
        this.ruleset = ruleSet;
        this.state = counterState;
        this.area = area;
        this.reference = reference;
        this.doneCount = doneCount;
        this.callback = callback;
        this.totalCount = totalCount;
    }

    @Override
    public void run() throws InterruptedException {
        editor.applyDesignStyleToArea(data, ruleset, state, area, reference, doneCount, callback,
                totalCount);
    }
}

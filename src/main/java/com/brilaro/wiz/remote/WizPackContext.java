package com.brilaro.wiz.remote;

import com.brilaro.wiz.Wiz;

import std.concurrent.Progress;

/**
 * The local side of a transfer: the repository packs are read from and written to, and where the
 * transfer reports its progress (0..1).
 */
public class WizPackContext {
    private final Wiz wiz;
    private final Progress<Float> progress;

    public WizPackContext(Wiz wiz, Progress<Float> progress) {
        this.wiz = wiz;
        this.progress = progress;
    }

    public Wiz getWiz() {
        return wiz;
    }

    public void publishProgress(float value) {
        if (progress != null) {
            progress.publishProgress(value);
        }
    }
}

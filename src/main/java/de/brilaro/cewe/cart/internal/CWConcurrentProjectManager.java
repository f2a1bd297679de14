package de.brilaro.cewe.cart.internal;

import de.brilaro.cewe.cart.CWConcurrentWorkspace;

/**
 * A project manager whose operations run as tasks of the concurrent workspace.
 */
public class CWConcurrentProjectManager<PM extends AbstractXTCIProjectManager> {
    private final CWConcurrentWorkspace mWorkspace;
    private final PM mProjectManager;

    public CWConcurrentProjectManager(CWConcurrentWorkspace workspace, PM projectManager) {
        mWorkspace = workspace;
        mProjectManager = projectManager;
    }

    public CWConcurrentWorkspace getWorkspace() {
        return mWorkspace;
    }

    public PM getProjectManager() {
        return mProjectManager;
    }
}

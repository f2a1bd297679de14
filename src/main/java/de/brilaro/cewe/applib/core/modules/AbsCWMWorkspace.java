package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.ModuleDependency;

/**
 * The module holding the app's project workspace; screens find it under this class.
 */
public abstract class AbsCWMWorkspace extends CWModule {

    public static final String ID = AbsCWMWorkspace.class.getName();

    protected AbsCWMWorkspace(String id, ModuleDependency... deps) {
        super(id, deps);
    }

    /**
     * @return the opened workspace, null before the module was created
     */
    public abstract CWWorkspace getWorkspace();

    /**
     * @return the project sync service, null until it was built
     */
    public abstract ServiceProjects getServiceWorkspace();

    /**
     * @return the workspace holding projects of the type
     */
    public abstract CWWorkspace getProjectManagerByType(CWWorkspace.PhotoworldProjectType type);
}

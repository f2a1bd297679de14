package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The images of a print collection as project resources; setId replaces a print's image.
 */
public class ProjectResourceAccessAdapter implements ProjectResourceAccess {
    private final PrintCollection mModel;

    public ProjectResourceAccessAdapter(PrintCollection model) {
        mModel = model;
    }

    @Override
    public List<ResourceHolder> getResources() {
        List<ResourceHolder> l = new ArrayList<>();
        for (final Print print : mModel.prints()) {
            l.add(new ResourceHolder() {
                @Override
                public Id getId() {
                    return print.resource().get();
                }

                @Override
                public void setId(Id id) {
                    print.resource().set(id);
                }
            });
        }
        return l;
    }
}

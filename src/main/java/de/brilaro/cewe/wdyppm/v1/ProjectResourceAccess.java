package de.brilaro.cewe.wdyppm.v1;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Access to every content a project model refers to (images, SVGs, backgrounds, videos ...), to
 * read and to rewrite the references (e.g. after uploading them).
 */
public interface ProjectResourceAccess {

    /**
     * One reference of the model; setId rewrites it in the model.
     */
    interface ResourceHolder {
        Id getId();

        void setId(Id id);
    }

    List<ResourceHolder> getResources();
}

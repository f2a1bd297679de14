package de.brilaro.projectmanager;

import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;

import java.util.List;

/**
 * A folder of projects plus the indices built over them.
 */
public interface Workspace {
    Projects getProjects();

    Indices getIndices();

    interface Projects {
        Result<Boolean, DSErr> has(String id);

        Result<Project, DSErr> get(String id);

        /**
         * Opens the project; with openOrCreate an unknown id is created first.
         */
        Result<Project, DSErr> get(String id, boolean openOrCreate);

        /**
         * Opens the project and runs the migrations newer than its stored version.
         */
        Result<Project, DSErr> get(String id, List<Migration> migrations);

        Result<Project, DSErr> create();

        /**
         * A new project holding a copy of the source's data.
         */
        Result<Project, DSErr> create(Project source);

        Result<Project, DSErr> create(Project source, Progress<Float> progress);

        Result<None, DSErr> remove(String id);

        Result<None, DSErr> clear();

        /**
         * Re-reads the one project into the cached indices (e.g. after its folder was changed
         * from outside).
         */
        Result<None, DSErr> updateIndex(String id);
    }

    interface Indices {
        /**
         * The index of that definition, as a read-only data source of one DTO per project.
         */
        Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition definition);

        Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition definition, Progress<Float> progress);
    }
}

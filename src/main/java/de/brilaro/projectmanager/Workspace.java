package de.brilaro.projectmanager;

import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;

import java.io.File;
import java.util.List;

/**
 * A folder of projects plus the indices built over them.
 */
public interface Workspace {
    Projects getProjects();

    Indices getIndices();

    /**
     * Which cached index data {@link Indices#clear(CacheLevel)} drops.
     */
    enum CacheLevel {
        /**
         * the indices held in memory; they are read again from their files on the next get
         */
        MEMORY,
        /**
         * the indices in memory and their files; they are rebuilt from the projects on the next get
         */
        DISK
    }

    /**
     * How eagerly changes of projects are put into the indices.
     */
    enum TradeOff {
        /**
         * commits do not re-scrape the project; the indices are refreshed once the trade-off is
         * reset (for batch imports)
         */
        MoreSpeed,
        /**
         * every commit re-scrapes its project into the indices (the default)
         */
        MoreConsistency
    }

    /**
     * Facts about a project on disk.
     */
    interface ProjectStats {
        /**
         * the project's folder
         */
        File getFolder();

        /**
         * bytes of all files in the folder
         */
        long getSize();
    }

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

        /**
         * @param tradeOff null for the default ({@link TradeOff#MoreConsistency})
         */
        void setTradeOff(TradeOff tradeOff);

        Result<ProjectStats, DSErr> getStats(String id);
    }

    interface Indices {
        /**
         * The index of that definition, as a read-only data source of one DTO per project.
         */
        Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition definition);

        Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition definition, Progress<Float> progress);

        void clear(CacheLevel level);
    }
}

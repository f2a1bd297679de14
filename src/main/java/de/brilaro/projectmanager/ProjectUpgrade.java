package de.brilaro.projectmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.None;

/**
 * A model upgrade of the older project managers: a migration keyed by its date.
 */
public class ProjectUpgrade {
    private final Migration mMigration;

    private ProjectUpgrade(Migration migration) {
        mMigration = migration;
    }

    public static ProjectUpgrade create(ProjectProcessor<None> processor, int year, int month, int day, int hour, int minute,
                                        String description) {
        return new ProjectUpgrade(Migration.create(processor, year, month, day, hour, minute, description));
    }

    public static List<ProjectUpgrade> listOf(ProjectUpgrade... upgrades) {
        return new ArrayList<>(Arrays.asList(upgrades));
    }

    public Migration getMigration() {
        return mMigration;
    }
}

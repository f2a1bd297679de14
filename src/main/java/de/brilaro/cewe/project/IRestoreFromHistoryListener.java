package de.brilaro.cewe.project;

/**
 * Told after a project's model was replaced by a version from its history.
 */
public interface IRestoreFromHistoryListener {
    void onRestoreFromHistory();
}

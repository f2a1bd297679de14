package de.brilaro.cewe;

/**
 * An editor of a project document whose document can be swapped (e.g. after undo).
 */
public interface ModelEditor<T> {
    void setModel(T model);
}

package de.brilaro.vfs.foundation;

import java.util.List;

/**
 * A container that was resolved together with its children.
 */
public interface DSContainerWithChildren extends DSContainer {
    List<DSEntry> getChildren();
}

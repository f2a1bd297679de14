package de.brilaro.vfs;

public interface AbstractionDisplayName {
    String getDisplayName();
}

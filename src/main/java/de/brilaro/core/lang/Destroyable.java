package de.brilaro.core.lang;

public interface Destroyable {
    void destroy();
}

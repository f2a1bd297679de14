package de.brilaro.android.core.app2;

import std.Features;

/**
 * Switches of the activity base class.
 */
public enum FeaturesWDYApp implements Features.Feature {
    /** Fragments saved with the instance state are not restored when the activity is recreated. */
    ClearFragmentManagerOnSavedInstance;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}

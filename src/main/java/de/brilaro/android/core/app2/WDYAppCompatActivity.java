package de.brilaro.android.core.app2;

import std.services.ServiceContainerHolder;

/**
 * An AppCompat activity of the framework holding a service container; {@link WDYActivity} is one.
 */
public interface WDYAppCompatActivity extends ServiceContainerHolder {
}

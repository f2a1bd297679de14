package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's attribution (see {@link Adjust}): the tracker that brought the install.
 */
public class AdjustAttribution {
    public String trackerName;
}

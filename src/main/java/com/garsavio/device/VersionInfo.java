package com.garsavio.device;

/**
 * Information about the current version string.
 */
public class VersionInfo
{
    public static String version = "1.8.9";
}

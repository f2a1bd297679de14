package std;

/**
 * Flags of the language toolkit.
 */
public enum FeaturesLang implements Features.Feature {
    Debug,
    /**
     * Checks {@link std.annotations.InMain} and {@link std.annotations.NotInMain}.
     */
    SyncAnnotations,
    AssertResultErrConsumption,
    DisableThreadLocalLeakProtection,
    /**
     * Lang.println prefixes each line with the place it was called from.
     */
    LogPrintCallOrigin;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}

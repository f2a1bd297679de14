package de.brilaro.cewe.applib.core.utils;

/**
 * An exception which wraps provider errors for internal resolution/unwrapping/rethrowing
 */
class FetchError extends Exception
{
    /**
     * The provider's Err value, unchanged, read back by loadOrFetchResult.
     */
    Object err;

    FetchError( Object err )
    {
        this.err = err;
    }
}

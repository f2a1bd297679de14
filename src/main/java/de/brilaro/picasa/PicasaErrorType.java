package de.brilaro.picasa;

public enum PicasaErrorType {
    /**
     * transport failure
     */
    Http,
    /**
     * the user refused the authorization
     */
    Unauthorized,
    /**
     * the access token was rejected (401)
     */
    InvalidAuthToken,
    /**
     * the grant (code or refresh token) was rejected (403 or an OAuth "..._grant" error)
     */
    InvalidGrant,
    ProtocolError,
    ResourceNotFound,
    Conflict,
    ServiceUnavailable,
    ServiceDownRetryLater,
    TooManyRequests,
    /**
     * the app interrupted the loading thread
     */
    LoadingInterruptedByApp,
    /**
     * the connection broke (TLS or I/O failure)
     */
    BrokenChannel,
    Other
}

package de.brilaro.supportiety.client;

/**
 * A ticket server, addressed by its base URL (e.g. https://support.example/api).
 */
public final class Server {
    private final String mBaseUrl;

    public Server(String baseUrl) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    @Override
    public String toString() {
        return mBaseUrl;
    }
}

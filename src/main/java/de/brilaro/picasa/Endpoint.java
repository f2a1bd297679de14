package de.brilaro.picasa;

/**
 * Where the photo feeds are served, e.g. https://picasaweb.google.com/data.
 */
public final class Endpoint {
    private final String mContentUrl;

    public Endpoint(String contentUrl) {
        mContentUrl = contentUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }
}

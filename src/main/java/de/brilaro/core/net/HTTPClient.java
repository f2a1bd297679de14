package de.brilaro.core.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plain HTTP GET of a resource as a stream.
 */
public class HTTPClient {

    private static volatile int sConnectTimeout = 30_000;
    private static volatile int sReadTimeout = 30_000;

    /**
     * @param connectMillis timeout to connect
     * @param readMillis    timeout of each read
     */
    public static void setDefaultTimeouts(int connectMillis, int readMillis) {
        sConnectTimeout = connectMillis;
        sReadTimeout = readMillis;
    }

    /**
     * @return the body of the resource; the caller closes it
     * @throws IOException on connection failures and HTTP status codes other than 2xx
     */
    public InputStream streamGet(URL url) throws IOException {
        URLConnection c = url.openConnection();
        c.setConnectTimeout(sConnectTimeout);
        c.setReadTimeout(sReadTimeout);
        if (c instanceof HttpURLConnection) {
            final HttpURLConnection http = (HttpURLConnection) c;
            http.setRequestMethod("GET");
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                http.disconnect();
                throw new IOException("GET " + url + " answered " + code);
            }
            return new FilterInputStream(http.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        http.disconnect();
                    }
                }
            };
        }
        return c.getInputStream();
    }
}

package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Consumes the body of a response; its result becomes the response content.
 */
public interface HttpResponseStreamConsumer<T> {
    T onConsume(HTTPResponse<T> response, InputStream in) throws IOException;
}

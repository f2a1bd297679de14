package com.garsavio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to one peer (TCP or UDP) as the dispatch threads and proxies read and write it.
 */
public interface ClientSocket
{
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}

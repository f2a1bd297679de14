/*
 * Runs HTTP requests over HttpURLConnection. execute opens a connection and applies the timeouts,
 * method and headers, then streams any request body. It then reads the status code and response
 * stream and passes them to the consumer through a wrapper that counts the bytes taken. Every
 * failure goes to one catch block. That block retries certain connection errors by calling execute
 * again with a higher counter, maps one authentication message to 401, and otherwise tries to
 * report just the status code before falling back to an Io error. exec runs blocking steps either
 * on the calling thread or on the request's executor with a bounded wait, and a finally block
 * disconnects any opened connection.
 */
package de.brilaro.httpclient;

import io.IOErr;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Result;

/**
 * Engine implementation based on {@link HttpURLConnection}.
 */
class ImplClientEngineURLConnection implements HTTPClientEngine {

	private Logger mLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Returns 0 when metrics are off; stop checks the same flag, so a 0 start time is never turned
	 * into a duration.
	 */
	private long getTime(HTTPRequest request) {
		if (request.areMetricsEnabled()) {
			return System.currentTimeMillis();
		} else {
			return 0;
		}

	}

	/**
	 * Logs the milliseconds elapsed since t, labelled with what; for example, t taken at 1000 and
	 * now 1250 logs {250ms}.
	 */
	private void stop(HTTPRequest request, long t, String what) {
		if (request.areMetricsEnabled()) {
			long x = getTime(request) - t;
			LoggerFactory.getLogger(getClass()).info(request.getMethod() + ": " + request.getUrl() + " [" + what + "] {" + x + "ms} => " + request);
		}
	}

	/**
	 * Returns true if this particular exception signals an interruption.
	 */
	boolean isInterruption(Exception e) {
		return e instanceof InterruptedException || e instanceof InterruptedIOException;
	}

	/**
	 * Sets the interrupt flag again so code further up the stack can still see an interruption
	 * that the catch block in execute handled.
	 */
	void preserveInterruptionState(Exception e) {
		if (isInterruption(e)) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * How often a request that failed with one of the known connection and SSL failures is sent again.
	 */
	private static final int MAX_RETRIES = 3;

	@Override
	public <T> Result<HTTPResponse<T>, HTTPErr> execute(final HTTPRequest request, final HttpResponseStreamConsumer<T> hsc) {
		// Starts the retry counter at 0.
		return execute(request, hsc, 0);
	}

	/**
	 * retries counts earlier attempts for this request; each retry calls this method again with
	 * the counter increased by one.
	 */
	private <T> Result<HTTPResponse<T>, HTTPErr> execute(final HTTPRequest request, final HttpResponseStreamConsumer<T> hsc, int retries) {
		HttpURLConnection connection = null;
		long t = getTime(request);
		try {
			URL url;
			try {
				// A malformed URL returns InvalidUri before any connection is opened, so
				// connection stays null and the finally block skips disconnect.
				url = new URL(request.getUrl().toString());
			} catch (MalformedURLException e) {
				return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidUri, e));
			}
			// Bytes the consumer has read from the response; a retry is only allowed while this is
			// still 0.
			long written = 0;
			try {
				long tt = getTime(request);
				connection = (HttpURLConnection) url.openConnection();
				// Final copy of the connection so the anonymous callables below can use it.
				final HttpURLConnection openedConnection = connection;
				stop(request, tt, "openConnection");

				// -1 means no timeout was set; otherwise the value is converted from its unit to
				// milliseconds and cast to int.
				if (request.getConnectionTimeout() != -1) {
					connection.setConnectTimeout((int) (request.getConnectionTimeoutTU().toMillis(request.getConnectionTimeout())));
				}

				if (request.getReadWriteTimeout() != -1) {
					connection.setReadTimeout((int) (request.getRequestTimoutTU().toMillis(request.getReadWriteTimeout())));
				}

				//set requestMethod
				connection.setRequestMethod(request.getMethod());

				//set headers
				for (Map.Entry<String, List<String>> e : request.getHeaders().entrySet()) {
					// Joins several values of one header with commas; for example, ["a", "b"]
					// builds "a,b," and the trailing comma is then cut to give "a,b".
					StringBuilder sb = new StringBuilder();
					for (String v : e.getValue()) {
						sb.append(v);
						sb.append(',');
					}
					if (sb.length() > 0) {
						sb.setLength(sb.length() - 1);
					}
					connection.setRequestProperty(e.getKey(), sb.toString());
				}

				// default content-type of our request, if none was given
				if (!request.getHeaders().containsKey("Content-Type")) {
					connection.setRequestProperty("Content-Type", "*/*");
				}

				//add body (if available)
				boolean hasBody = request.getBody() != null;
				connection.setDoInput(true);
				// Output is only enabled when there is a body to send.
				connection.setDoOutput(hasBody);
				connection.setUseCaches(false);

				if (hasBody) {
					// A length of -1 means the size is unknown, so the body goes out in 1024-byte
					// chunks; a known length uses fixed-length streaming, with the long overload
					// above Integer.MAX_VALUE.
					if (request.getBody().getLength() != -1) {
						if (request.getBody().getLength() > Integer.MAX_VALUE) {
							connection.setFixedLengthStreamingMode(request.getBody().getLength());
						} else {
							connection.setFixedLengthStreamingMode((int) request.getBody().getLength());
						}

					} else {
						connection.setChunkedStreamingMode(1024);
					}
					tt = getTime(request);
					// Runs with applyTimeout false, so the body is written on this thread; a
					// forced timeout instead wraps the output stream in TimedOutputStream. The
					// stream is closed even if writing fails.
					exec(request, new Callable<None>() {
						@Override
						public None call() throws Exception {
							OutputStream tmp = openedConnection.getOutputStream();
							try {
								if (request.isForceTimeout() && request.getConnectionTimeout() != -1) {
									tmp = new TimedOutputStream(request.getForcedTimeoutExecutor(), tmp, request.getConnectionTimeoutTU().toMillis(request.getConnectionTimeout()), false);
								}
								request.getBody().write(tmp);
							} finally {
								tmp.close();
							}
							return None.NIL;
						}
					}, false);

					stop(request, tt, "requestBody written");
				}

				// Reading the status code may block, so it runs through exec with the timeout
				// applied.
				int statusCode = this.<Integer>exec(request, connection::getResponseCode, true);
				InputStream body = exec(request, new Callable<InputStream>() {
					@Override
					public InputStream call() throws Exception {
						// 2xx codes read the normal stream. Every other code uses the error
						// stream, which may be null and then leads to the empty-body branch.
						if (statusCode >= 200 && statusCode < 300) {
							return openedConnection.getInputStream();
						} else {
							return openedConnection.getErrorStream();
						}
					}
				}, true);

				// With a forced timeout, reads from the response body are also bounded by the
				// connection timeout.
				if (body != null && request.isForceTimeout() && request.getConnectionTimeout() != -1) {
					body = new TimedInputStream(request.getForcedTimeoutExecutor(), body, request.getConnectionTimeoutTU().toMillis(request.getConnectionTimeout()), false);
				}

				Map<String, List<String>> responseHeaders = connection.getHeaderFields();

				T returnValue;
				if (body != null) {
					try {
						// A gzip Content-Encoding makes the consumer receive the decompressed
						// stream.
						if (InternalUtil.containsValue(responseHeaders, "Content-Encoding", "gzip")) {
							body = new GZIPInputStream(body);
						}
						// When Content-Length is present, its value is what the wrapper reports
						// from available(); otherwise available() reports 0.
						Long contentLength = InternalUtil.getFirstValueAsLong(responseHeaders, "Content-Length");
						if (contentLength != null) {
							InputStream in = new AvailableInputStream(body, contentLength);
							HTTPResponse<T> response = HTTPResponse.create(request, statusCode, responseHeaders, None.NIL);
							long tmp = getTime(request);
							try {
								returnValue = hsc.onConsume(response, in);
							} finally {
								// Records how many bytes the consumer took, also when it throws. The catch
								// block uses this count to decide whether a retry is still possible.
								written = ((AvailableInputStream) in).getReadBytes();
							}
							stop(request, tmp, "consume: regular");
							return Result.ok(response.setContent(returnValue));
						} else {
							InputStream in = new AvailableInputStream(body, 0);
							HTTPResponse<T> response = HTTPResponse.create(request, statusCode, responseHeaders, None.NIL);
							long tmp = getTime(request);
							try {
								returnValue = hsc.onConsume(response, in);
							} finally {
								written = ((AvailableInputStream) in).getReadBytes();
							}
							stop(request, tmp, "consume: regular");
							return Result.ok(response.setContent(returnValue));
						}
					} finally {
						// Closes the body after the consumer is done, also when it throws.
						body.close();
					}
				} else {
					// A null stream (for example, no error stream) gives the consumer an empty
					// body; written stays 0.
					InputStream in = new ByteArrayInputStream(new byte[0]);
					HTTPResponse<T> response = HTTPResponse.create(request, statusCode, responseHeaders, None.NIL);
					long tmp = getTime(request);
					returnValue = hsc.onConsume(response, in);
					stop(request, tmp, "consume: empty");
					return Result.ok(response.setContent(returnValue));
				}
			} catch (Exception ex) {
				try {
					mLogger.warn("request failed with exception {} ({})", request.getUrl(), ex.toString());
					/*
						Known connection and SSL failures are retried up to MAX_RETRIES times, as long as
						nothing has been written into the sink yet.
					*/
					for (String message : new String[]{"Connection reset by peer", "error during system call, Broken pipe", "SSL routines:ssl3_read_bytes:TLSV1_ALERT_INAPPROPRIATE_FALLBACK", "Handshake failed"}) {
						// An EOFException matches on the first loop pass whatever its message, and
						// the first match always returns.
						if ((ex.getMessage() != null && ex.getMessage().contains(message)) || (ex instanceof EOFException)) {
							mLogger.warn("detected ssl-timeout bug, retry again...");
							// With written 0, retries 0, 1 and 2 each try again, so a request is
							// attempted at most four times; at retries 3, or once any byte reached
							// the consumer, the error is returned.
							if (written != 0 || retries >= MAX_RETRIES) {
								mLogger.warn("... cannot retry, already written {} bytes into the sink after {} retries", written, retries);
								return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(ex)));
							} else {
								// The retry runs inside this catch block, so the current
								// connection is only disconnected after the retry has finished.
								return execute(request, hsc, retries + 1);
							}
						}
					}

					// This message is answered as a 401 response with no headers and an empty
					// body.
					if (ex.getMessage() != null && ex.getMessage().contains("No authentication challenges found")) {
						//SDK bug: map it to 401 for the consumer
						mLogger.warn("handling implementation bug, the following is an SDK bug: {}", ex.toString());
						mLogger.warn("not critical, mapping to -> {}", 401);
						HTTPResponse<T> response = HTTPResponse.create(request, HttpURLConnection.HTTP_UNAUTHORIZED, new TreeMap<String, List<String>>(), None.NIL);
						try {
							return Result.ok(response.setContent(hsc.onConsume(response, new ByteArrayInputStream(new byte[0]))));
						} catch (IOException e2) {
							mLogger.warn("sdk bug + IOException in consumer");
							// The returned error carries the original request exception, not the
							// consumer's IOException.
							return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(ex)));
						}
					}

					/*
					 	Otherwise return the http code with an empty body
					 */
					try {
						// Interruptions skip this and go straight to the Io error; any failure
						// while getting the status code lands in the ignored catch and leads there
						// as well.
						if (!isInterruption(ex) && connection != null) {
							HTTPResponse<T> response = HTTPResponse.create(request, this.<Integer>exec(request, connection::getResponseCode, true), new TreeMap<String, List<String>>(), None.NIL);
							try {
								return Result.ok(response.setContent(hsc.onConsume(response, new ByteArrayInputStream(new byte[0]))));
							} catch (IOException e2) {
								mLogger.warn("sdk bug + IOException in consumer");
								return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(ex)));
							}
						}
					} catch (Exception ignored) {

					}
					// Reached when no status code could be read, or for interruptions.
					mLogger.warn("http request failed entirely, even no return code is available: ", ex.toString());
					return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(ex)));
				} finally {
					//restore the interrupt flag if the exception was an interruption
					preserveInterruptionState(ex);
				}
			}
		} finally {
			//always disconnect the client
			if (connection != null) {
				final HttpURLConnection openedConnection = connection;
				try {
					// Disconnecting goes through exec with the timeout applied; a failure here is
					// only logged and never changes the returned result.
					exec(request, new Callable<Result<None, Throwable>>() {
						@Override
						public Result<None, Throwable> call() throws Exception {
							openedConnection.disconnect();
							return Result.none();
						}
					}, true);
				} catch (Exception dex) {
					mLogger.warn("disconnect failed with exception {} ({})", request.getUrl(), dex.toString());
				}
			}
			// Logs the total time, including any retries run from the catch block.
			stop(request, t, "entire duration");
		}

	}

	/**
	 * On the executor path, a failure inside the callable comes back from Future.get wrapped in an
	 * ExecutionException, so execute's catch block sees that wrapper; on the direct path it sees
	 * the original exception.
	 */
	private <T> T exec(HTTPRequest request, Callable<T> callable, boolean applyTimeout) throws Exception {
		// With a forced timeout the callable runs on the request's executor, and this thread waits
		// at most the connection timeout. When that wait runs out, a TimeoutException reaches the
		// catch block in execute as an ordinary failure. Without a connection timeout (-1) nothing is forced.
		if (request.isForceTimeout() && applyTimeout && request.getConnectionTimeout() != -1) {
			return request.getForcedTimeoutExecutor().submit(callable).get(request.getConnectionTimeout(), request.getConnectionTimeoutTU());
		} else {
			return callable.call();
		}
	}

	/**
	 * Passes every call through to the wrapped stream and counts the bytes handed out, so execute
	 * can tell whether the consumer took any data before a failure.
	 */
	public final static class AvailableInputStream extends InputStream {

		private final InputStream mDelegate;
		private final long mAvailable;
		private long mReadBytes;

		public AvailableInputStream(InputStream delegate, long available) {
			mDelegate = delegate;
			mAvailable = available;
		}

		@Override
		public int available() throws IOException {
			// Returns the fixed length given at construction, cast to int; it does not shrink as
			// bytes are read.
			return (int) mAvailable;
		}

		public long getReadBytes() {
			return mReadBytes;
		}

		/**
		 * Gives the same length as available(), but as an uncast long.
		 */
		public long getStreamLength() {
			return mAvailable;
		}

		@Override
		public void close() throws IOException {
			mDelegate.close();
		}

		@Override
		public void mark(int readlimit) {
			mDelegate.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return mDelegate.markSupported();
		}

		@Override
		public int read() throws IOException {
			int value = mDelegate.read();
			if (value != -1) {
				// End of stream (-1) is not counted as a byte.
				mReadBytes += 1;
			}
			return value;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int n = mDelegate.read(buffer);
			// Only positive counts are added; 0 and -1 leave the total unchanged.
			if (n > 0) {
				mReadBytes += n;
			}
			return n;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			int n = mDelegate.read(buffer, byteOffset, byteCount);
			if (n > 0) {
				mReadBytes += n;
			}
			return n;
		}

		@Override
		public void reset() throws IOException {
			mDelegate.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			long n = mDelegate.skip(byteCount);
			// Skipped bytes count as read, so they also stop a retry in execute.
			mReadBytes += n;
			return n;
		}
	}
}

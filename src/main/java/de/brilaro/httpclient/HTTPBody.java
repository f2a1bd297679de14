package de.brilaro.httpclient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The body of a request: its content type, its length (-1 if unknown) and how to write it.
 */
public abstract class HTTPBody {

    /**
     * @return the content type, or null to keep the one of the request
     */
    public abstract String getContentType();

    /**
     * @return the number of bytes write() writes, -1 if unknown
     */
    public abstract long getLength();

    public abstract void write(OutputStream out) throws IOException;

    public static HTTPBody createFromJSON(String json) {
        return new BytesBody("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static HTTPFormURLEncodeBuilder createFormURLEncoded() {
        return new HTTPFormURLEncodeBuilder();
    }

    public static HTTPMultipartBuilder createFormMultiPart() {
        return new HTTPMultipartBuilder();
    }

    private static final class BytesBody extends HTTPBody {
        private final String mContentType;
        private final byte[] mBytes;

        BytesBody(String contentType, byte[] bytes) {
            mContentType = contentType;
            mBytes = bytes;
        }

        @Override
        public String getContentType() {
            return mContentType;
        }

        @Override
        public long getLength() {
            return mBytes.length;
        }

        @Override
        public void write(OutputStream out) throws IOException {
            out.write(mBytes);
        }

        @Override
        public String toString() {
            return mContentType + " (" + mBytes.length + " bytes)";
        }
    }

    /**
     * Writes the stream of a multipart file part; it must write exactly the announced size.
     */
    public interface MultipartStreamProducer<R> {
        void write(OutputStream out) throws IOException;
    }

    public static final class HTTPFormURLEncodeBuilder {
        private final StringBuilder mForm = new StringBuilder();

        public HTTPFormURLEncodeBuilder addParam(String key, String value) {
            if (mForm.length() > 0) {
                mForm.append('&');
            }
            mForm.append(encode(key)).append('=').append(encode(value));
            return this;
        }

        public HTTPBody finish() {
            return new BytesBody("application/x-www-form-urlencoded", mForm.toString().getBytes(StandardCharsets.UTF_8));
        }

        private static String encode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds a multipart/form-data body of text parts and streamed file parts, in the order added.
     */
    public static final class HTTPMultipartBuilder {
        private final String mBoundary = "----wdy" + UUID.randomUUID().toString().replace("-", "");
        private final List<Part> mParts = new ArrayList<>();

        public HTTPMultipartBuilder addText(String name, String value) {
            return addPart(name, value, null);
        }

        /**
         * @param contentType the part's content type, or null for none
         */
        public HTTPMultipartBuilder addPart(String name, String value, String contentType) {
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            mParts.add(new Part(header(name, null, contentType), bytes.length, out -> out.write(bytes)));
            return this;
        }

        /**
         * The stream is read up to its end and not closed.
         */
        public HTTPMultipartBuilder addFileStream(String name, InputStream in, long size, String filename) {
            mParts.add(new Part(header(name, filename, "application/octet-stream"), size, out -> InternalUtil.transfer(in, out)));
            return this;
        }

        public <R> HTTPMultipartBuilder addFileStreamProducer(String name, MultipartStreamProducer<R> producer, long size, String filename, String mimeType) {
            mParts.add(new Part(header(name, filename, mimeType), size, out -> producer.write(new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // the request stream stays open for the next parts
                    flush();
                }
            })));
            return this;
        }

        private byte[] header(String name, String filename, String contentType) {
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(mBoundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
            if (filename != null) {
                sb.append("; filename=\"").append(filename).append('"');
            }
            sb.append("\r\n");
            if (contentType != null) {
                sb.append("Content-Type: ").append(contentType).append("\r\n");
            }
            sb.append("\r\n");
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        public HTTPBody finish() {
            final List<Part> parts = new ArrayList<>(mParts);
            final byte[] end = ("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            long length = end.length;
            for (Part p : parts) {
                if (p.size < 0) {
                    length = -1;
                    break;
                }
                length += p.header.length + p.size + 2;
            }
            final long total = length;
            final String contentType = "multipart/form-data; boundary=" + mBoundary;
            return new HTTPBody() {
                @Override
                public String getContentType() {
                    return contentType;
                }

                @Override
                public long getLength() {
                    return total;
                }

                @Override
                public void write(OutputStream out) throws IOException {
                    for (Part p : parts) {
                        out.write(p.header);
                        p.content.write(out);
                        out.write(new byte[]{'\r', '\n'});
                    }
                    out.write(end);
                }

                @Override
                public String toString() {
                    return contentType + " (" + parts.size() + " parts)";
                }
            };
        }

        private static final class Part {
            final byte[] header;
            final long size;
            final PartWriter content;

            Part(byte[] header, long size, PartWriter content) {
                this.header = header;
                this.size = size;
                this.content = content;
            }
        }

        private interface PartWriter {
            void write(OutputStream out) throws IOException;
        }
    }

}

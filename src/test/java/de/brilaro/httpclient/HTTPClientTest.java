package de.brilaro.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.IOErr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;

/**
 * Runs under Robolectric: the client reads android.os.Build when it is first used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HTTPClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serverThreads = Executors.newFixedThreadPool(4);
        server.setExecutor(serverThreads);
        // echoes method, content type and body
        server.createContext("/echo", ex -> {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            answer(ex, 200, "application/json", "{\"method\":\"" + ex.getRequestMethod() + "\",\"type\":\"" + type + "\",\"query\":\"" + ex.getRequestURI().getRawQuery() + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}");
        });
        server.createContext("/text", ex -> answer(ex, 200, "text/plain", "grüße"));
        server.createContext("/upload", ex -> {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
            answer(ex, 200, "text/plain", ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
        });
        server.createContext("/file.bin", ex -> {
            byte[] data = new byte[100_000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 31);
            }
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            answer(ex, 200, "text/plain", "late");
        });
        server.createContext("/missing", ex -> answer(ex, 404, "application/json", "{\"error\":\"no such thing\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private static void answer(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InternalUtil.transfer(in, out);
        return out.toByteArray();
    }

    @Test
    public void getAndPostJsonAndText() {
        HTTPResponse<String> get = HTTPRequestBuilder.getJSON(new URLBuilder(base).addPath("echo").removeSeparator().addQuery("q", "a b")).get();
        assertEquals(200, get.getCode());
        assertEquals("{\"method\":\"GET\",\"type\":\"*/*\",\"query\":\"q=a+b\",\"body\":null}", get.getResponseContent().get());
        assertEquals("application/json", get.getResponseHeaders().get("content-type").get(0));

        // forced timeouts keep the body, with the connection timeout left unset and with one
        assertEquals("grüße", HTTPRequestBuilder.asText(new HTTPRequestBuilder().setForceTimeout(true)
                .setURL(base + "/text").setMethod("GET").prepare()).get().getResponseContent().get());
        assertEquals("grüße", HTTPRequestBuilder.asText(new HTTPRequestBuilder().setForceTimeout(true)
                .setConnectionTimeout(5, TimeUnit.SECONDS).setURL(base + "/text").setMethod("GET").prepare()).get().getResponseContent().get());

        HTTPResponse<String> post = HTTPRequestBuilder.postJSON(base + "/echo", "{\"x\":1}").get();
        assertEquals("{\"method\":\"POST\",\"type\":\"application/json; charset=utf-8\",\"query\":\"null\",\"body\":{\"x\":1}}", post.getResponseContent().get());

        Map<String, String> form = new LinkedHashMap<>();
        form.put("name", "Anna Lena");
        form.put("city", "Köln");
        HTTPResponse<String> text = HTTPRequestBuilder.postForm(base + "/upload", form).get();
        assertTrue(text.getResponseContent().get(), text.getResponseContent().get().endsWith("\nname=Anna+Lena&city=K%C3%B6ln"));

        assertEquals("grüße", HTTPRequestBuilder.getText(base + "/text").get().getResponseContent().get());
    }

    @Test
    public void otherSuccessCodesKeepTheirBody() {
        server.createContext("/created", ex -> answer(ex, 201, "application/json", "{\"id\":7}"));
        HTTPResponse<String> created = HTTPRequestBuilder.postJSON(base + "/created", "{}").get();
        assertEquals(201, created.getCode());
        assertEquals("{\"id\":7}", created.getResponseContent().get());
    }

    @Test
    public void multipartUploadAndFileDownload() throws IOException {
        byte[] photo = "\u0089PNG fake image".getBytes(StandardCharsets.ISO_8859_1);
        HTTPBody body = HTTPBody.createFormMultiPart()
                .addFileStream("file", new ByteArrayInputStream(photo), photo.length, "photo.png")
                .addText("projectId", "p-1")
                .addFileStreamProducer("data", out -> out.write(new byte[]{1, 2, 3}), 3, "data.bin", "application/octet-stream")
                .finish();
        HTTPRequestBuilder b = new HTTPRequestBuilder().setURL(base + "/upload").setMethod(Method.POST).setBody(body);
        String answer = HTTPRequestBuilder.asText(b.prepare()).get().getResponseContent().get();
        String boundary = answer.substring(answer.indexOf("boundary=") + 9, answer.indexOf('\n'));
        String sent = answer.substring(answer.indexOf('\n') + 1);
        assertEquals(body.getLength(), sent.getBytes(StandardCharsets.ISO_8859_1).length);
        assertTrue(sent, sent.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.png\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0089PNG fake image\r\n"));
        assertTrue(sent, sent.contains("name=\"projectId\"\r\n\r\np-1\r\n"));
        assertTrue(sent, sent.endsWith("filename=\"data.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n--" + boundary + "--\r\n"));

        File dst = tmp.newFile("download.bin");
        HTTPResponse<File> file = HTTPRequestBuilder.asFile(new HTTPRequestBuilder().setURL(base + "/file.bin").setMethod(Method.GET).prepare(), dst).get();
        assertEquals(dst, file.getResponseContent().get());
        byte[] data = Files.readAllBytes(dst.toPath());
        assertEquals(100_000, data.length);
        assertEquals((byte) (99_999 * 31), data[99_999]);
    }

    @Test
    public void timeoutComesBackAsHTTPErr() {
        HTTPRequest request = new HTTPRequestBuilder().setURL(base + "/slow").setMethod(Method.GET)
                .setReadWriteTimeout(300, TimeUnit.MILLISECONDS).prepare();
        Result<HTTPResponse<String>, HTTPErr> res = HTTPRequestBuilder.asText(request);
        assertTrue(res.hasErr());
        assertEquals(HTTPErr.HTTPErrType.Io, res.getErr().getType());
        assertEquals(IOErr.IOErrType.Timeout, ((IOErr) res.getErr().getCauseErr().get()).getType());
    }

    @Test
    public void timedReadHandsOnTheBytesOfATimedOutRead() throws IOException {
        PipedOutputStream source = new PipedOutputStream();
        try (TimedInputStream in = new TimedInputStream(new PipedInputStream(source), 200)) {
            try {
                in.read(new byte[16]);
                fail("no data yet, the read must time out");
            } catch (SocketTimeoutException expected) {
            }
            // the bytes arrive late and the caller reads again
            source.write("late".getBytes(StandardCharsets.UTF_8));
            source.close();
            assertEquals("late", new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void timedWriteAgainAfterATimeoutWritesOnce() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        pool.submit(() -> {
            busy.await();
            return null;
        });
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        TimedOutputStream out = new TimedOutputStream(pool, sink, 200, false);
        try {
            out.write('a');
            fail("the pool is busy, the write must time out");
        } catch (SocketTimeoutException expected) {
        }
        // the pool is free again and the caller writes again
        busy.countDown();
        out.write('a');
        pool.shutdown();
        assertEquals("a", sink.toString("UTF-8"));
    }

    @Test
    public void statusErrorsAreResponsesTransportErrorsAreHTTPErr() throws IOException {
        // an HTTP error status is an answer: code and error body reach the caller
        HTTPResponse<String> missing = HTTPRequestBuilder.getJSON(base + "/missing").get();
        assertEquals(404, missing.getCode());
        assertEquals("{\"error\":\"no such thing\"}", missing.getResponseContent().get());

        // a server that drops the connection without an answer
        try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = dropping.accept();
                        s.getInputStream().read(new byte[4096]);
                        s.close();
                    }
                } catch (IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            Result<HTTPResponse<String>, HTTPErr> dropped = HTTPRequestBuilder.getJSON("http://127.0.0.1:" + dropping.getLocalPort() + "/x");
            assertEquals(HTTPErr.HTTPErrType.Io, dropped.getErr().getType());
        }

        // a server that keeps cutting its answer short is asked a few times, not until the stack overflows
        AtomicInteger hits = new AtomicInteger();
        server.createContext("/cut", ex -> {
            if (hits.incrementAndGet() > 20) {
                answer(ex, 200, "text/plain", "whole");
                return;
            }
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write(new byte[]{0x1f, (byte) 0x8b});
            ex.close();
        });
        Result<HTTPResponse<String>, HTTPErr> cut = HTTPRequestBuilder.getText(base + "/cut");
        assertTrue(cut.hasErr());
        assertEquals(HTTPErr.HTTPErrType.Io, cut.getErr().getType());
        assertEquals(4, hits.get());

        assertEquals(HTTPErr.HTTPErrType.InvalidUri, HTTPRequestBuilder.getJSON("nohttp:/x").getErr().getType());
    }
}

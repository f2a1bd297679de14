package de.brilaro.supportiety.client;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.supportiety.client.model.TicketFile;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the support-ticket server's attachment API:
 * <pre>
 * GET {base}/tickets/{id}/files             the ticket's files, a JSON array of TicketFile objects
 * GET {base}/tickets/{id}/file?path={path}  one file's content
 * PUT {base}/tickets/{id}/file?path={path}  stores the body as that file, answers its TicketFile
 * </pre>
 * Every request carries the session id in the header "X-Session".
 */
public class Supportiety {
    private static final int TIMEOUT_MS = 30000;

    private HttpURLConnection open(Server server, String session, long ticketId, String suffix, String method)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/tickets/" + ticketId + suffix).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty("X-Session", session);
        return c;
    }

    private static String pathQuery(String path) throws IOException {
        return "/file?path=" + URLEncoder.encode(path, "UTF-8");
    }

    private static void checkOk(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("ticket server answered " + code + " for " + c.getURL());
        }
    }

    private static String readText(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = i.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The ticket's files and folders, each folder before its contents.
     *
     * @throws UncheckedIOException when the server cannot be asked
     */
    public List<TicketFile> getTicketFiles(Server server, String session, long ticketId) {
        try {
            HttpURLConnection c = open(server, session, ticketId, "/files", "GET");
            checkOk(c);
            JSONArray arr = new JSONArray(readText(c.getInputStream()));
            List<TicketFile> res = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                res.add(TicketFile.fromJson(arr.getJSONObject(i)));
            }
            return res;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Uploads the data as the file at path and returns the stored file.
     */
    public TicketFile attachFile(Server server, String session, long ticketId, String path, InputStream data)
            throws IOException {
        HttpURLConnection c = open(server, session, ticketId, pathQuery(path), "PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = c.getOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = data.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        checkOk(c);
        return TicketFile.fromJson(new JSONObject(readText(c.getInputStream())));
    }

    /**
     * The content of the file at path; closing the stream ends the request.
     */
    public InputStream downloadAttachment(Server server, String session, long ticketId, String path) throws IOException {
        HttpURLConnection c = open(server, session, ticketId, pathQuery(path), "GET");
        InputStream in;
        try {
            checkOk(c);
            in = c.getInputStream();
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                super.close();
                c.disconnect();
            }
        };
    }
}

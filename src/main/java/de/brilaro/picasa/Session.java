/*
 * Issues authorized requests for one user's feeds and photos and turns the JSON answers into
 * Folder, File and MetaData nodes. Each request is built by http(), which adds the bearer access
 * token and the session's timeout settings. Each answer is classified by the owning Service's
 * handlers, so HTTP and OAuth failures arrive as PicasaErr values. It also holds date and integer
 * parsing helpers that tolerate malformed values. Timeout settings apply only to requests built
 * after they are changed.
 */
package de.brilaro.picasa;

import com.brilaro.wdg.MetaTags;

import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.HttpResponseStreamConsumer;
import de.brilaro.httpclient.URLBuilder;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import std.Result;

public class Session {
    /**
     * -1 means no timeout is set on the builder, so the request library's own defaults apply.
     */
    private long timeout = -1;
    private TimeUnit timeoutUnit = TimeUnit.SECONDS;
    private boolean forceTimeout = true;

    private final PicasaToken mToken;
    private final Service mService;
    private final Endpoint mEndpoint;

    /**
     * Package-private; sessions come from Service.getSession with an already refreshed token.
     */
    Session(Service service, PicasaToken token, Endpoint endpoint) {
        mToken = token;
        mService = service;
        mEndpoint = endpoint;
    }


    public Result<Folder,PicasaErr> getRootNode(){
        // Requests the default user's feed, for example <content
        // url>/feed/api/user/default?alt=json&v=2.0.
        final String url = new URLBuilder(getEndpoint().getContentUrl())
                .addPath("feed","api","user","default")
                .addQuery("alt","json")
                .addQuery("v","2.0")
                .toString();

        return  getService().handleJSON(http()
                .setURL(url)
                .setMethod("GET")
                .prepare())
                .match(jsonObject -> Result.ok(new Folder(Session.this,jsonObject.getJSONObject("feed"),url))
                );

    }

    public Result<Node,PicasaErr> getRootNodeAsNode(){
        Result<Folder,PicasaErr> folderResult  = getRootNode();
        if (folderResult.isOk()){
            return Result.ok(folderResult.get());
        }

        // Passes the folder error through unchanged as a Node result.
        return Result.err(folderResult);
    }

    /**
     * Fetches the URL and decides the node type from the first category term of the feed. kind
     * null accepts any type, and otherwise the type must fit the requested kind or the result is
     * an error.
     */
    public Result<Node,PicasaErr> getNode(String url, final Node.NodeKind kind) {
        final String o = url;
        return getService().handleJSON(http()
                .setURL(o)
                .setMethod("GET")
                .prepare())
                .match(jsonObject -> {
                    // A missing feed, category array or term makes these getters fail inside the
                    // mapping.
                    String val = jsonObject.getJSONObject("feed").getJSONArray("category").getJSONObject(0).getString("term");

                    Node.NodeKind k = Node.NodeKind.fromId(val);
                    switch (k) {
                        case PHOTO:
                            if (kind == null || kind == Node.NodeKind.PHOTO) {
                                // The photo keeps the feed object, while its MetaData is built
                                // from the whole response.
                                Node n = new File(Session.this, jsonObject.getJSONObject("feed"), o);
                                ((File) n).setMetaData(new MetaData(Session.this, jsonObject));
                                return Result.ok(n);
                            }
                            // another requested kind is checked against the folder kinds
                        case ALBUM:
                        case ROOT:
                            // Through the fall-through, a photo feed requested as ALBUM or ROOT
                            // also ends here and is returned as a Folder.
                            if (kind == null || kind == Node.NodeKind.ALBUM || kind == Node.NodeKind.ROOT) {
                                return Result.ok(new Folder(Session.this,jsonObject.getJSONObject("feed"), o));
                            }

                            break;
                    }

                    // Reached for any other feed type and for mismatches. For example, an album
                    // feed requested as PHOTO yields "getNode(): unknown kind ALBUM".
                    return Result.err(new PicasaErr(PicasaErrorType.Other,"getNode(): unknown kind " + k));
                });
    }

    /**
     * Adds paging and a field selection to the URL before fetching it. Parameters are appended
     * with "&", so the URL must already carry a query string.
     */
    public Result<Node,PicasaErr> getNode(String url, final Node.NodeKind kind, int offset, int limit) {
        // Only absolute http or https URLs are fetched; null or anything else is reported as
        // ResourceNotFound without a request.
        if (url == null || !url.startsWith("http")) {
            return Result.err(new PicasaErr(PicasaErrorType.ResourceNotFound,"id invalid: " + url));
        } else {
            String o = url;
            // Paging is added only when both values differ from -1. For example, offset 1 and
            // limit 50 append "&start-index=1&max-results=50".
            if (offset != -1 && limit != -1) {
                o = url + "&start-index=" + offset + "&max-results=" + limit;
            }

            // URLs naming a photoid get a field list led by the photo's own fields, and other
            // feeds get one led by album fields. Both lists include the entries' sizes, EXIF tags
            // and media group.
            if (!url.contains("photoid")) {
                o += "&v=2.0&fields=";
                o += URLEncoder.encode("title,link[@rel='http://schemas.google.com/g/2005#feed'](@href),id,updated,category,gphoto:numphotos,entry(gphoto:size,gphoto:rotation,gphoto:width,gphoto:height,exif:tags,id,published,updated,category,title,gphoto:size,gphoto:numphotos,gphoto:timestamp,media:group(media:title,media:content,media:thumbnail),link[@rel='http://schemas.google.com/g/2005#feed'](@href))");
            } else {
                o += "&v=2.0&fields=";
                o += URLEncoder.encode("gphoto:timestamp,exif:tags,gphoto:size,gphoto:width,gphoto:height,id,updated,category,title,gphoto:timestamp,media:group(media:title,media:content,media:thumbnail),link[@rel='http://schemas.google.com/g/2005#feed'](@href),entry(gphoto:size,gphoto:rotation,gphoto:width,gphoto:height,exif:tags,id,published,updated,category,title,gphoto:size,gphoto:numphotos,gphoto:timestamp,media:group(media:title,media:content,media:thumbnail),link[@rel='http://schemas.google.com/g/2005#feed'](@href))");
            }

            return getNode(o, kind);
        }
    }

    public Result<Node,PicasaErr> getNode(String url){
        // The cast selects the four-argument overload, which fetches the first 50 results starting
        // at index 1 with any node kind accepted.
        return getNode(url, (Node.NodeKind)null, 1, 50);
    }

    /**
     * The content at a URL of the user's (a photo's content URL), read by the consumer while its stream is open;
     * another answer than 200 is an error as for the feeds.
     */
    public <T> Result<T, PicasaErr> download(String url, HttpResponseStreamConsumer<T> consumer) {
        // A one-element array lets the callback hand the error body back out, since a lambda
        // cannot assign a local variable.
        String[] error = new String[1];
        Result<HTTPResponse<T>, HTTPErr> r = HTTPRequestBuilder.asInputStream(http().setURL(url).setMethod("GET").prepare(), (response, in) -> {
            // The consumer sees the stream only for a 200 answer, while the connection is open.
            if (response.getCode() == 200) {
                return consumer.onConsume(response, in);
            }
            // Any other status has its body read fully as UTF-8 text for error classification, and
            // the callback yields null.
            error[0] = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return null;
        });
        // The consumer's value, which may be null, becomes the ok result.
        if (r.isOk() && r.get().getCode() == 200) {
            return Result.ok(r.get().getResponseContent().asNullable());
        }
        if (r.hasErr()) {
            return Service.handleIOErr(r.getErr());
        }
        // The error text becomes the response content so handleJSON can classify the status and
        // any error fields. Its error is then re-typed to T.
        HTTPResponse<String> answer = r.get().setContent(error[0]);
        return Result.castErr(getService().handleJSON(Result.ok(answer)));
    }

    public Endpoint getEndpoint(){
        return mEndpoint;
    }

    /**
     * Every request carries "Bearer <access token>". Connection and read/write timeouts are
     * applied only when timeout is above -1, so 0 is passed on as it stands.
     */
    HTTPRequestBuilder http(){
        HTTPRequestBuilder b = new HTTPRequestBuilder()
                .putHeader("Authorization","Bearer " + mToken.getAccessToken());
        b.setForceTimeout(forceTimeout);
        if (timeout >-1){
            b.setConnectionTimeout(timeout,timeoutUnit);
            b.setReadWriteTimeout(timeout,timeoutUnit);

        }
        return b;
    }

    public Service getService(){
        return mService;
    }

    /**
     * Returns the fallback for any failure, including null input and text that no format and no
     * millisecond value accepts.
     */
    Date parseDateOpt(String val, Date dateOnError) {
        try {
            return parseDate(val);
        } catch (Exception e) {
            return dateOnError;
        }
    }

    /**
     * Integer.parseInt also throws on null, so null input returns the default.
     */
    Integer parseIntOpt(String val, Integer defaultOnError) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return defaultOnError;
        }
    }

    Long parseDateOptAsLong(String val, Long defaultOnError) {
        try {
            return this.parseDate(val).getTime();
        } catch (Exception e) {
            return defaultOnError;
        }
    }

    /**
     * Tries each pattern in MetaTags.DATE_FORMATS in order and returns the first successful parse.
     * A fresh SimpleDateFormat is made per attempt, because instances keep mutable state.
     */
    Date parseDate(String val) {
        String[] formats = MetaTags.DATE_FORMATS;
        int length = formats.length;

        for (int i = 0; i < length; ++i) {
            String fmt = formats[i];

            try {
                return (new SimpleDateFormat(fmt)).parse(val);
            } catch (ParseException e) {
                // try the next format
            }
        }

        // As a last resort the text is read as epoch milliseconds. For example, "0" gives 1
        // January 1970 UTC if no pattern accepted it.
        try {
            return new Date(Long.parseLong(val));
        } catch (Exception e) {
            // Unchecked, so callers that want a fallback use the *Opt variants.
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the individual timeout for all operations on this session, -1 if not used
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Sets the timeout in respect to {@link #timeoutUnit}.
     */
    public void setTimeout(long timeout) {
        // Takes effect for requests built by http() after this call; 0 and positive values are
        // applied, and -1 turns the setting off.
        this.timeout = timeout;
    }

    public TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }

    public void setTimeoutUnit(TimeUnit timeoutUnit) {
        this.timeoutUnit = timeoutUnit;
    }


    public boolean isForceTimeout() {
        return forceTimeout;
    }

    /**
     * Default is true; passed on to each request built by {@link #http()}.
     */
    public void setForceTimeout(boolean forceTimeout) {
        this.forceTimeout = forceTimeout;
    }
}

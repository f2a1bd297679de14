/*
 * Wraps one logged-in session against the remote photo and project service: each call builds an
 * HTTP request, sends it through the owning Service and turns the JSON reply into Photo, Project,
 * PhotoEvent, ProjectFile and related objects. Every request made through createBuilder carries
 * the session's cldId header, and Service.handleJSON yields a Result; package-level methods pass
 * that Result on, while many public methods turn its error type into checked exceptions. Project
 * changes send the caller's lockId header, and create and update attach a fresh lock hint, then
 * delete the lock and read the project back. Photo listings are paged by PhotoPaginator, which
 * fetches the first page when constructed, and PaginatorList loads the other pages when they are
 * first read. A session is built either from login and password or from a combined login and
 * refresh token string, and only a session holding a password can mint new refresh tokens.
 */
package de.brilaro.cewe.cmp;

import de.brilaro.cewe.cmp.exceptions.CMPException;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.ObjectNotFoundException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.cmp.exceptions.SessionRestrictedException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.cmp.DetailedPhotoIterator;
import de.brilaro.ds.cmp.JSONObjectWithSupportInfos;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.Strings;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTHashMD5;

/**
 * All fields are final and set in the constructors, so a Session keeps the same identity,
 * credentials and Service for its whole life; every method reads them without changing them.
 */
public class Session {

    public boolean isDebug() {
        return mService.isDebug();
    }

    /**
     * True exactly when no password is stored: the token constructor always sets mPassword to
     * null, and the password constructor does so too if it is handed a null password.
     */
    private boolean authenticatedFromToken() {
        return mPassword == null;
    }

    public Service getService() {
        return mService;
    }

    /**
     * Uses 4 representative photos per event; the overload clamps any count into the range 1 to
     * 10.
     */
    public List<PhotoEvent> getPhotoEvents() throws NetworkException, PermissionDeniedException {
        return getPhotoEvents(4);
    }

    /**
     * Let the CMP delete the given medias.
     */
    Result<None, CMPErr> deleteMedia(String... mediaIds) {
        // All ids go into one comma-joined query value, e.g. ("p1", "p2") becomes ids=p1,p2, so
        // the whole batch is removed by a single DELETE request.
        String ids = Strings.join(mediaIds, ',');
        // On success the reply body is not read; on failure castErr passes the same error on under
        // the None result type.
        Result<JSONObject, CMPErr> res = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("photos").addQuery("ids", ids).removeSeparator()).setMethod("DELETE").prepare());

        if (res.isOk()) {
            return Result.none();
        } else {
            return Result.castErr(res);
        }
    }

    /**
     * Detaches media from a project by sending a DELETE to projects/{projectId}/photos. Like most
     * project-changing calls here it sends the caller's lockId as a header; only createProject,
     * forceUpdateLock and deleteLock omit it.
     */
    Result<None, CMPErr> disconnectProjectMedia(String lockId, String projectId, String... mediaIds) {
        String ids = Strings.join(mediaIds, ',');
        Result<JSONObject, CMPErr> res = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("projects").addPath(projectId).addPath("photos").addQuery("ids", ids).removeSeparator())
                        .putHeader("lockId", lockId).setMethod("DELETE").prepare());

        if (res.isOk()) {
            return Result.none();
        } else {
            return Result.castErr(res);
        }

    }

    /**
     * Attaches photos to a project by sending a POST with a JSON body such as
     * {"photoIds":["a","b"]} to projects/{projectId}/photos, with the lockId header; the photo ids
     * are copied into the array in the order given.
     */
    Result<None, CMPErr> connectProjectMedia(String lockId, String projectId, String... photoIds) {
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();
        for (String photoId : photoIds) {
            array.put(photoId);
        }
        obj.put("photoIds", array);


        Result<JSONObject, CMPErr> res = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("projects").addPath(projectId).addPath("photos").removeSeparator()).putHeader("lockId",
                        lockId).setMethod("POST").setBody(HTTPBody.createFromJSON(obj.toString())).prepare());

        if (res.isOk()) {
            return Result.none();

        } else {
            return Result.castErr(res);
        }
    }

    /**
     * Reads the project's attached photos from the same path with GET and builds one Photo per
     * element of the reply's "list" array, keeping the server's order.
     */
    Result<List<Photo>, CMPErr> listConnectedProjectMedia(String projectId) {
        Result<JSONObject, CMPErr> res = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("projects").addPath(projectId).addPath("photos").removeSeparator()).setMethod("GET").prepare());

        if (res.isOk()) {
            JSONArray jsonarray = res.get().getJSONArray("list");
            List<Photo> photos = new ArrayList<Photo>(jsonarray.length());
            for (int i = 0; i < jsonarray.length(); ++i) {
                JSONObject obj = jsonarray.getJSONObject(i);
                try {
                    Photo photo = new Photo(this, obj);
                    photos.add(photo);

                } catch (JSONException jerr) {
                    // A malformed entry is logged with its raw JSON plus any support info and then
                    // rethrown as an unchecked JSONException, so one bad entry aborts the whole
                    // listing instead of being skipped or returned as an error Result.
                    StringBuilder sb = new StringBuilder();
                    sb.append(obj.toString());
                    if (obj instanceof JSONObjectWithSupportInfos) {
                        sb.append(((JSONObjectWithSupportInfos) obj).getSupportInfoString());
                    }
                    LoggerFactory.getLogger(getClass()).error("failed to parse json " + sb.toString(), jerr);
                    throw new JSONException(jerr);
                }

            }

            return Result.ok(photos);
        } else {
            return Result.castErr(res);
        }
    }


    /**
     * Sends a GET to photoSync/{projectId}?type={filter}. The second argument is placed in the
     * same path position where findMatchingPhotos puts an md5 hash, file name or size, so it is
     * the value searched for under the given type. The fields query asks for md5hash, rotation,
     * rating, filesize and tsChanged in each photo.
     */
    public Result<List<Photo>, CMPErr> search(String filter, String projectId) {
        Result<JSONObject, CMPErr> res = mService.handleJSON(createBuilder()
                .setURL(mService.newURL().addPath("photoSync").addPath(projectId).addQuery("type", filter)
                        .addQuery("fields", "md5hash,rotation,rating,filesize,tsChanged").removeSeparator())
                .setMethod("GET").prepare());

        if (res.isOk()) {
            JSONArray jsonarray = res.get().getJSONArray("list");
            List<Photo> photos = new ArrayList<Photo>(jsonarray.length());
            for (int i = 0; i < jsonarray.length(); ++i) {
                JSONObject obj = jsonarray.getJSONObject(i);
                try {
                    Photo photo = new Photo(this, obj);
                    photos.add(photo);

                } catch (JSONException jerr) {
                    // Same handling as in the listing above: log the raw entry with any support
                    // info, then abort the whole search by rethrowing as an unchecked
                    // JSONException.
                    StringBuilder sb = new StringBuilder();
                    sb.append(obj.toString());
                    if (obj instanceof JSONObjectWithSupportInfos) {
                        sb.append(((JSONObjectWithSupportInfos) obj).getSupportInfoString());
                    }
                    LoggerFactory.getLogger(getClass()).error("failed to parse json " + sb.toString(), jerr);
                    throw new JSONException(jerr);
                }

            }

            return Result.ok(photos);
        } else {
            return Result.castErr(res);
        }


    }

    /**
     * Uploads one file as a multipart POST to photos and returns the Photo the server creates.
     * Only the stream, its size and the filename are required; every other argument is sent only
     * when it is non-null.
     */
    public Result<Photo, CMPErr> uploadMedia(@Nullable String photoEventId, @Nullable String photoAlbumId, @Nullable String lockId,
                                             @Nullable String projectId, InputStream in, long size, String filename, @Nullable Long fileCreationDate,
                                             @Nullable Long dateHint, @Nullable String path, @Nullable String md5Hash,
                                             @Nullable Boolean isAutoUpload, @Nullable Integer rating) {


        // The file part takes the stream together with its declared size and the filename; the
        // stream is consumed when the request body is written, not here.
        HTTPBody.HTTPMultipartBuilder b = HTTPBody.createFormMultiPart().addFileStream("file", in, size, filename);


        // Optional form fields are added only when non-null, so the server finds them absent
        // rather than receiving the text "null".
        if (photoEventId != null) {
            b.addText("photoEventId", photoEventId);
        }

        if (photoAlbumId != null) {
            b.addText("photoAlbumId", photoAlbumId);
        }

        if (projectId != null) {
            b.addText("projectId", projectId);
        }

        if (fileCreationDate != null) {
            b.addText("fileCreationDate", Long.toString(fileCreationDate));
        }

        if (dateHint != null) {
            b.addText("dateHint", Long.toString(dateHint));
        }

        if (path != null) {
            b.addText("path", path);
        }

        if (md5Hash != null) {
            b.addText("md5Hash", md5Hash);
        }

        // The filename is sent both as the file part's name and as its own text field.
        b.addText("filename", filename);

        if (isAutoUpload != null) {
            b.addText("isAutoUpload", Boolean.toString(isAutoUpload));
        }

        if (rating != null) {
            b.addText("rating", Integer.toString(rating));
        }

        // Lists the properties the returned photo JSON should contain; unlike search and paginate,
        // tsChanged is not requested here.
        b.addText("fields", "md5hash,rotation,rating,filesize");
        b.addText("ieLegacyIeHack","false");

        HTTPRequestBuilder prepare = createBuilder();
        // The lockId header is set only when given, so uploads that are not tied to a project lock
        // send no such header.
        if (lockId != null) {
            prepare.putHeader("lockId", lockId);
        }
        Result<JSONObject, CMPErr> res2 = mService.handleJSON(prepare.setURL(mService.newURL().addPath("photos").removeSeparator()).setMethod("POST")
                .setBody(b.finish()).prepare());

        // A parse failure of the reply is thrown as an unchecked JSONException, not returned as an
        // error Result, even though the upload itself succeeded on the server.
        if (res2.isOk()) {
            JSONObject obj = res2.get();
            Photo photo;
            try {
                photo = new Photo(this, obj);
            } catch (JSONException jerr) {
                StringBuilder sb = new StringBuilder();
                sb.append(obj.toString());
                if (obj instanceof JSONObjectWithSupportInfos) {
                    sb.append(((JSONObjectWithSupportInfos) obj).getSupportInfoString());
                }
                LoggerFactory.getLogger(getClass()).error("failed to parse json " + sb.toString(), jerr);
                throw new JSONException(jerr);
            }
            return Result.ok(photo);
        } else {
            return Result.castErr(res2);
        }


    }

    <R> Result<ProjectFile, CMPErr> uploadProjectFile(String lockId, String projectId, String title, String format, String version, HTTPBody.MultipartStreamProducer<R> producer, long size) {
        // Streams a project file whose bytes come from the producer, always as
        // application/octet-stream, and sends title, content type, format and version as extra
        // multipart parts.
        HTTPBody.HTTPMultipartBuilder b = HTTPBody.createFormMultiPart().addFileStreamProducer("file", producer, size, title, "application/octet-stream");
        b.addPart("title", title, null);
        b.addPart("contentType", "application/octet-stream", null);
        b.addPart("format", format, null);
        b.addPart("version", version, null);

        // POST to projects/{projectId}/files with the lockId header; the reply describes the new
        // file.
        Result<JSONObject, CMPErr> res2 = mService.handleJSON(createBuilder().putHeader("lockId", lockId).setURL(mService.newURL().addPath("projects", projectId, "files").removeSeparator()).setMethod("POST").setBody(b.finish()).prepare());

        if (res2.isOk()) {
            // The ProjectFile is bound to this session and to the projectId passed in, not to one
            // read from the reply.
            return Result.ok(new ProjectFile(this, projectId, res2.get()));
        } else {
            return Result.castErr(res2);
        }
    }

    /**
     * Lists a project's files by sending a GET to projects/{projectId}/files, turning each element
     * of "list" into a ProjectFile in server order.
     */
    Result<List<ProjectFile>, CMPErr> getFiles(String projectId) {
        Result<JSONObject, CMPErr> result = mService.handleJSON(createBuilder().setURL(mService.newURL().addPath("projects", projectId, "files").removeSeparator())
                .setMethod("GET").prepare());

        if (result.isOk()) {
            List<ProjectFile> files = new ArrayList<>();
            JSONObject obj = result.get();

            JSONArray arr = obj.getJSONArray("list");
            for (int i = 0; i < arr.length(); i++) {
                ProjectFile curr = new ProjectFile(this, projectId, arr.getJSONObject(i));
                files.add(curr);
            }

            return Result.ok(files);
        } else {
            return Result.castErr(result);
        }
    }

    /**
     * Removes several files of the project given by orderId with one DELETE, ids comma-joined as
     * in deleteMedia, with the lockId header.
     */
    Result<None, CMPErr> deleteFiles(String lockId, String orderId, String... fileIds) {
        String ids = Strings.join(fileIds, ',');
        Result<JSONObject, CMPErr> res = mService
                .handleJSON(createBuilder().putHeader("lockId", lockId).setURL(mService.newURL().addPath("projects", orderId, "files").addQuery("ids", ids).removeSeparator())
                        .setMethod("DELETE").prepare());

        if (res.isOk()) {
            return Result.none();
        } else {
            return Result.castErr(res);
        }
    }

    /**
     * Uploads a project preview image: the stream goes into a multipart part named previewFile
     * with the fixed filename previewFile.png and content type image/png.
     */
    Result<None, CMPErr> uploadProjectView(String lockId, String projectId, InputStream in, long size) {
        HTTPBody.HTTPMultipartBuilder b = HTTPBody.createFormMultiPart().addFileStream("previewFile", in, size, "previewFile.png");
        b.addPart("contentType", "image/png", null);

        Result<JSONObject, CMPErr> res2 = mService
                .handleJSON(createBuilder().putHeader("lockId", lockId).setURL(mService.newURL().addPath("projects", projectId, "preview").removeSeparator())
                        .setMethod("POST").setBody(b.finish()).prepare());

        if (res2.isOk()) {
            return Result.none();
        } else {
            return Result.castErr(res2);
        }
    }

    <Res> Result<Res, CMPErr> downloadProjectPreview(String projectId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        // Downloads projects/{projectId}/preview.png. Besides the cldId header the session id and
        // client version are also sent as query values. The Result is raw because the handler's
        // return value comes back as untyped response content and is cast back below.
        Result res = createBuilder().putHeader("Accept", "image/png")
                .setURL(mService.newURL().addPath("projects", projectId, "preview.png").addQuery("cldId", mId)
                        .addQuery("clientVersion", getService().getClient().getVersion().getNumber()).removeSeparator()).setMethod("GET").prepare()
                .execute((r, is) -> {
                            // The handler decides the outcome from the HTTP status: 404 becomes an
                            // ObjectNotFound error, 200 hands the body stream to the caller's
                            // consumer, and any other status throws an IOException from the
                            // handler.
                            switch (r.getCode()) {
                                case 404:
                                    return Result.err(new CMPErr(CMPErrType.ObjectNotFound));
                                case 200:
                                    Result<Res, DSErr> res1 = consumer.apply(is);
                                    if (res1.isOk()) {
                                        return Result.ok(res1.get());
                                    }
                                    // A consumer failure is reported as a Network error that
                                    // carries the consumer's DSErr.
                                    return Result.err(new CMPErr(CMPErrType.Network, res1.getErr()));
                                default:
                                    throw new IOException("unsupported response: " + r.getCode());
                            }
                        }
                );

        if (res.isOk()) {
            // On success the response content is exactly the Result the handler returned, so it is
            // cast back to its declared type.
            return (Result<Res, CMPErr>) ((HTTPResponse) res.get()).getResponseContent().get();
        } else {
            // Transport failures, including the IOException from the handler, come back as an
            // HTTPErr and are turned into a CMPErr by Service.handleIOErr.
            return Service.handleIOErr((HTTPErr) res.getErr());
        }
    }

    <Res> Result<Res, CMPErr> downloadProjectFile(String projectId, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        Result res = createBuilder().putHeader("Accept", "*/*").setURL(mService.newURL().addPath("projects", projectId, "files", fileId, "content").removeSeparator()).setMethod("GET")
                .prepare().execute((r, is) -> {
                    switch (r.getCode()) {
                        case 404:
                            return Result.err(new CMPErr(CMPErrType.ObjectNotFound));
                        case 200:
                            Result<Res, DSErr> res1 = consumer.apply(is);
                            if (res1.isOk()) {
                                return Result.ok(res1.get());
                            }
                            return Result.err(new CMPErr(CMPErrType.Network, res1.getErr()));
                        default:
                            throw new IOException("unsupported response: " + r.getCode());
                    }
                });

        if (res.isOk()) {
            return (Result<Res, CMPErr>) ((HTTPResponse) res.get()).getResponseContent().get();
        } else {
            return Service.handleIOErr((HTTPErr) res.getErr());
        }
    }


    /**
     * Lists all projects the session can see, one Project per element of the reply's "list" array,
     * in server order.
     */
    public Result<List<Project>, CMPErr> getProjects() {
        Result<JSONObject, CMPErr> result = mService.handleJSON(createBuilder()
                .setURL(mService.newURL().addPath("projects").removeSeparator()).setMethod("GET").prepare());

        if (result.isOk()) {
            List<Project> projects = new ArrayList<>();

            JSONObject obj = result.get();

            JSONArray arr = obj.getJSONArray("list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject curr = arr.getJSONObject(i);
                projects.add(new Project(this, curr));
            }

            return Result.ok(projects);
        } else {
            return Result.castErr(result);
        }
    }

    /**
     * Fetches a single project by id; the orderId is used as the project path segment.
     */
    public Result<Project, CMPErr> getProject(String orderId) {
        Result<JSONObject, CMPErr> result = mService.handleJSON(createBuilder().setURL(mService.newURL().addPath("projects", orderId).removeSeparator())
                .setMethod("GET").prepare());
        if (result.isOk()) {
            return Result.ok(new Project(this, result.get()));
        } else {
            return Result.castErr(result);
        }

    }

    /**
     * Replaces a project's data by sending a PUT to projects/{orderId} with the lockId header,
     * then deletes the lock and reads the project back, so up to three requests are made.
     * Mandatory values are always written; clientMetaInfo and uploadPercent only when non-null.
     */
    Result<Project, CMPErr> updateProject(
            String lockId, String orderId,
            String title,
            long tradingPartnerId,
            long articleGroupId,
            long articleId,
            String json,
            String productDescription,
            @Nullable String clientMetaInfo,
            String clientVersion,
            @Nullable Long uploadPercent
    ) {
        JSONObject infoObj = new JSONObject();
        infoObj.put("title", title);
        infoObj.put("tradingPartnerId", tradingPartnerId);
        infoObj.put("articleGroupId", articleGroupId);
        infoObj.put("articleId", articleId);
        infoObj.put("orderTxtToken", json);
        infoObj.put("productDescription", productDescription);

        if (clientMetaInfo != null) {
            infoObj.put("clientMetaInfo", clientMetaInfo);
        }

        // Each call produces a new lock hint holding this device's name and a new random id.
        infoObj.put("lockHint", getMyLockHint());
        if (uploadPercent != null) {
            infoObj.put("uploadPercent", uploadPercent);
        }


        HTTPRequestBuilder builder = createBuilder();
        builder.putHeader("lockId", lockId);
        Result<JSONObject, CMPErr> res = mService
                .handleJSON(builder.setURL(mService.newURL().addPath("projects").addPath(orderId).removeSeparator())
                        .setMethod("PUT").setBody(HTTPBody.createFromJSON(infoObj.toString())).prepare());


        if (res.isOk()) {
            Project obj = new Project(this, res.get());
            // The project built from the PUT reply is used only to release its lock; if that
            // fails, its error is returned even though the update is already stored on the server.
            Result<None, CMPErr> delLockRes = obj.deleteLock();
            if (delLockRes.hasErr()) {
                return Result.castErr(delLockRes);
            }

            // A fresh read gives the caller the project as it is after the lock was removed, not
            // the state from the PUT reply.
            return getProject(obj.getId());
        } else {
            return Result.castErr(res);
        }
    }


    /**
     * Creates a project by sending a POST to projects; unlike updateProject it sends no lockId
     * header, always starts uploadPercent at 0 and puts clientMetaInfo into the body even when it
     * is null. It then deletes the lock and reads the project back, just as updateProject does.
     */
    public Result<Project, CMPErr> createProject(
            String title,
            long tradingPartnerId,
            long articleGroupId,
            long articleId,
            String json,
            String productDescription,
            @Nullable String clientMetaInfo
    ) {

        JSONObject infoObj = new JSONObject();
        infoObj.put("title", title);
        infoObj.put("tradingPartnerId", tradingPartnerId);
        infoObj.put("articleGroupId", articleGroupId);
        infoObj.put("articleId", articleId);
        infoObj.put("orderTxtToken", json);
        infoObj.put("productDescription", productDescription);
        infoObj.put("clientMetaInfo", clientMetaInfo);

        infoObj.put("lockHint", getMyLockHint());
        infoObj.put("uploadPercent", 0);

        HTTPRequestBuilder builder = createBuilder();
        Result<JSONObject, CMPErr> res = mService
                .handleJSON(builder.setURL(mService.newURL().addPath("projects").removeSeparator()).setMethod("POST")
                        .setBody(HTTPBody.createFromJSON(infoObj.toString())).prepare());


        if (res.isOk()) {
            Project obj = new Project(this, res.get());
            // The lock set by the creating request is removed right away; a failure here is
            // returned although the project now exists on the server.
            Result<None, CMPErr> delLockRes = obj.deleteLock();
            if (delLockRes.hasErr()) {
                return Result.castErr(delLockRes);
            }

            return getProject(obj.getId());
        } else {
            return Result.castErr(res);
        }
    }

    /**
     * Replaces the project's lock hint by sending a POST to projects/{orderId}/lockHint with a new
     * hint, and sends no lockId header, so it can take over a lock held elsewhere; the reply is
     * returned as the updated Project.
     */
    Result<Project, CMPErr> forceUpdateLock(String orderId) {
        JSONObject obj = new JSONObject();
        obj.put("lockHint", getMyLockHint());

        Result<JSONObject, CMPErr> result = mService.handleJSON(createBuilder()
                .setURL(mService.newURL().addPath("projects", orderId, "lockHint").removeSeparator()).setMethod("POST")
                .setBody(HTTPBody.createFromJSON(obj.toString())).prepare());
        if (result.isOk()) {
            return Result.ok(new Project(this, result.get()));
        } else {
            return Result.castErr(result);
        }
    }

    /**
     * Releases the lock by sending a DELETE to projects/{orderId}/lockHint; no lockId header is
     * sent.
     */
    Result<None, CMPErr> deleteLock(String orderId) {
        Result<JSONObject, CMPErr> result = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("projects", orderId, "lockHint").removeSeparator()).setMethod("DELETE")
                        .prepare());
        if (result.isOk()) {
            return Result.none();
        } else {
            return Result.castErr(result);
        }
    }

    /**
     * Builds the lock hint as a JSON string with "device" and "id", which the callers embed as a
     * string value under "lockHint".
     */
    private String getMyLockHint() {
        JSONObject lockObj = new JSONObject();
        lockObj.put("device", mService.getClient().getDeviceName());
        // The random UUID makes every hint unique, even when two hints come from the same device.
        String lockId = UUID.randomUUID().toString();
        lockObj.put("id", lockId);

        return lockObj.toString();
    }

    /**
     * Deletes the whole project; the server receives the caller's lockId header along with the
     * DELETE.
     */
    Result<None, CMPErr> deleteProject(String lockId, String orderId) {
        Result<JSONObject, CMPErr> result = mService.handleJSON(
                createBuilder().putHeader("lockId", lockId).setURL(mService.newURL().addPath("projects", orderId).removeSeparator()).setMethod("DELETE")
                        .prepare());
        if (result.isOk()) {
            return Result.none();
        } else {
            return Result.castErr(result);
        }
    }


    /**
     * Loads one photo with all details from photos/{photoId}. Parse failures escape as an
     * unchecked JSONException; request failures are turned into the checked exceptions below.
     */
    public DetailedPhoto getDetailedPhoto(String photoId) throws NetworkException, PermissionDeniedException, ObjectNotFoundException {
        Result<JSONObject, CMPErr> res = mService
                .handleJSON(createBuilder().setURL(mService.newURL().addPath("photos", photoId).removeSeparator()).setMethod("GET").prepare());


        if (res.isOk()) {
            JSONObject obj = res.get();
            try {
                return new DetailedPhoto(this, obj);
            } catch (JSONException jerr) {
                StringBuilder sb = new StringBuilder();
                sb.append(obj.toString());
                if (obj instanceof JSONObjectWithSupportInfos) {
                    sb.append(((JSONObjectWithSupportInfos) obj).getSupportInfoString());
                }
                LoggerFactory.getLogger(getClass()).error("failed to parse json " + sb.toString(), jerr);
                throw new JSONException(jerr);
            }
        } else {
            // PermissionDenied and Forbidden both become PermissionDeniedException, ObjectNotFound
            // becomes ObjectNotFoundException, and every other error type becomes
            // NetworkException.
            switch (res.getErr().getType()) {
                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(res.getErr().asException());

                case ObjectNotFound:
                    throw new ObjectNotFoundException(res.getErr().asException());

                default:
                    throw new NetworkException(res.getErr().asException());
            }
        }
    }

    /**
     * Turns one photoSync entry into a DTO by reading only its "id" and loading the full photo, so
     * each entry costs one more GET request.
     */
    Result<DTO, DSErr> convertPhotoSyncResult(JSONObject photoJSON) {
        String photoId = photoJSON.getString("id");

        DetailedPhotoIterator detailedPhotoIterator = new DetailedPhotoIterator(
                () -> {
                    try {
                        List<DetailedPhoto> l = new ArrayList<>(1);
                        l.add(getDetailedPhoto(photoId));
                        return Result.ok(l);
                    } catch (CMPException e) {
                        // Checked exceptions from getDetailedPhoto are mapped to a CMPErr and
                        // wrapped as a DSErr, so a missing photo or a denied permission comes back
                        // as an error Result instead of being thrown.
                        return Result.err(CMPErr.wrap(CMPErr.map(e)));
                    }
                });

        // An error from revalidate or from move is passed on unchanged; only when both succeed is
        // the current DTO returned.
        return detailedPhotoIterator.revalidate() // then move onto the single photo
                .ifOk(r -> r.move(1L).ifOk(r2 -> detailedPhotoIterator.getCurrent()));
    }

    /**
     * Converts every element of the reply's "list" array in order; the initial capacity of 4 is
     * only a sizing hint.
     */
    Result<List<DTO>, DSErr> convertPhotoSyncResults(JSONObject photoSyncResult) {
        JSONArray photoJSONarray = photoSyncResult.getJSONArray("list");


        List<DTO> potentialDuplicates = new ArrayList<>(4);
        for (int i = 0; i < photoJSONarray.length(); i++) {

            Result<DTO, DSErr> photoRes = convertPhotoSyncResult(photoJSONarray.getJSONObject(i));
            // The first entry that fails ends the conversion, and entries already converted are
            // discarded.
            if (photoRes.hasErr()) {
                return Result.err(photoRes.getErr());
            } else {
                if (photoRes != null) {
                    potentialDuplicates.add(photoRes.get());
                }
            }
        }
        return Result.ok(potentialDuplicates);

    }

    /**
     * @return -ok_null: there is no upselling url configured.
     */
    public Result<URL, DSErr> retrieveUpsellingURL() {
        // Asks system/redirect for a redirect URL using three fixed query values, added after the
        // path separator is removed.
        Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder()
                .setURL(mService.newURL().addPath("system", "redirect").removeSeparator().addQuery(false, "client=webapp")
                        .addQuery(false, "type=storage").addQuery(false, "invalidateSession=true"))
                .setMethod("GET")
                .prepare());

        // Request errors are wrapped into a DSErr so they fit this method's error type.
        if (response.hasErr()) {
            return Result.err(CMPErr.wrap(response.getErr()));
        } else {
            if (response.get().has("url")) {
                try {
                    // A "url" value that java.net.URL cannot parse is returned as a DSErr rather
                    // than thrown.
                    return Result.ok(new URL(response.get().getString("url")));
                } catch (MalformedURLException e) {
                    return Result.err(DSErr.auto(e));
                }
            } else {
                return Result.ok(null);
            }
        }
    }

    /**
     * Searches the CMP for photos matching the given dto, trying the md5 hash, then the file name
     * and then the file size.
     */
    @Deprecated
    public Result<List<DTO>, DSErr> findMatchingPhotos(DTO dto) {

        // use hash for filter
        String hash = dto.get(DTHashMD5.class, null);
        // Each filter runs only when its value is present in the dto: the md5 hash first, then the
        // display name, then the blob size.
        if (hash != null) {
            Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder()
                    .setURL(mService.newURL().addPath("photoSync", hash).removeSeparator().addQuery(false, "type=md5hash"))
                    .setMethod("GET")
                    .prepare());

            if (response.hasErr()) {
                // A failed request ends the search at once, without trying the remaining filters.
                return Result.err(CMPErr.wrap(response.getErr()));
            }

            Result<List<DTO>, DSErr> photoSyncRes = convertPhotoSyncResults(response.get());

            // Only a successful, non-empty result is returned; a conversion error or an empty list
            // moves on to the next filter.
            if (photoSyncRes.isOk()) {
                if (!photoSyncRes.get().isEmpty()) {
                    return photoSyncRes;
                }
            }
        }

        // use filename for filter
        String fileName = dto.get(DTDisplayName.class, null);
        if (fileName != null) {
            Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder()
                    .setURL(mService.newURL().addPath("photoSync", fileName).removeSeparator().addQuery(false, "type=filename"))
                    .setMethod("GET")
                    .prepare());

            if (response.hasErr()) {
                return Result.err(CMPErr.wrap(response.getErr()));
            }

            Result<List<DTO>, DSErr> photoSyncRes = convertPhotoSyncResults(response.get());

            if (photoSyncRes.isOk()) {
                if (!photoSyncRes.get().isEmpty()) {
                    return photoSyncRes;
                }
            }
        }

        // use fileSize for fallback
        long photoSize = dto.get(DTBlobSize.class, -1L);
        // A size of 0 is still queried; only the default of -1, meaning no size in the dto, skips
        // this step.
        if (photoSize >= 0) {
            Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder()
                    .setURL(mService.newURL().addPath("photoSync", "" + photoSize).removeSeparator().addQuery(true, "type=filesize"))
                    .setMethod("GET")
                    .prepare());

            if (response.hasErr()) {
                return Result.err(CMPErr.wrap(response.getErr()));
            }

            Result<List<DTO>, DSErr> photoSyncRes = convertPhotoSyncResults(response.get());

            if (photoSyncRes.isOk()) {
                if (!photoSyncRes.get().isEmpty()) {
                    return photoSyncRes;
                }
            }
        }

        // All filters were missing, empty or failed to convert, so an empty mutable list is
        // returned as success.
        return Result.ok(new ArrayList<>());
    }

    /**
     * The session id read from the login reply's "session.cldId"; it is sent as the cldId header
     * on every request built by createBuilder, as a preview query value and shown by toString.
     */
    private final String mId;

    /**
     * Links the external session given by sessionId to this account by sending a POST to
     * sso/{sessionId}/connect with the session's own credentials in the body.
     */
    public Result<None, CMPErr> connectXTCISession(String sessionId) {
        HTTPRequestBuilder builder = createBuilder().setURL(mService.newURL().addPath("sso", sessionId, "connect")).setMethod(Method.POST);

        // A password session sends login and password; a token session sends login and
        // refreshToken. A session built from a null password and no token reaches the last branch.
        if (mToken == null && mPassword != null) {
            JSONObject body = new JSONObject();
            body.put("login", mLogin);
            body.put("password", mPassword);
            builder.setBody(HTTPBody.createFromJSON(body.toString()));
        } else if (mToken != null) {
            JSONObject body = new JSONObject();
            body.put("login", mLogin);
            body.put("refreshToken", mToken);
            builder.setBody(HTTPBody.createFromJSON(body.toString()));
        } else {
            // Without a password or token no request is made and PermissionDenied is returned
            // directly.
            return Result.err(new CMPErr(CMPErrType.PermissionDenied, "need a password or token"));
        }
        Result<JSONObject, CMPErr> response = mService.handleJSON(builder.prepare());

        if (response.isOk()) {
            return Result.none();
        } else {
            return Result.err(response.getErr());
        }
    }


    /**
     * Fetches one photo event from photoEvents/{photoEventId}, mapping errors to exceptions in the
     * same way as getDetailedPhoto.
     */
    public PhotoEvent getPhotoEvent(String photoEventId) throws NetworkException, PermissionDeniedException, ObjectNotFoundException {
        URLBuilder url = mService.newURL().addPath("photoEvents", photoEventId);
        Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder().setURL(url).setMethod("GET").prepare());

        if (response.isOk()) {
            JSONObject o = response.get();
            // The event is built with an empty photo id list because this reply is not read for
            // representatives; the name is null when the server sends none.
            return new PhotoEvent(this, o.getString("id"), o.optString("name", null),
                    o.getLong("startDate"), o.getLong("endDate"), o.getInt("photoCount"), o.getBoolean("autoClustered"),
                    new ArrayList<>(0));
        } else {
            switch (response.getErr().getType()) {

                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(response.getErr().asException());
                case ObjectNotFound:
                    throw new ObjectNotFoundException(response.getErr().asException());


                default:
                    throw new NetworkException(response.getErr().asException());
            }
        }


    }

    /**
     * Loads the photo events, sorted by start date with the newest first.
     */
    public List<PhotoEvent> getPhotoEvents(int representativePhotoCount) throws NetworkException, PermissionDeniedException {
        List<PhotoEvent> data = new ArrayList<PhotoEvent>();
        // Clamps the representative count into 1 to 10, e.g. 0 becomes 1 and 15 becomes 10, before
        // it goes into the query.
        representativePhotoCount = Math.max(1, Math.min(10, representativePhotoCount));
        URLBuilder url = mService.newURL().addPath("photoEvents").addQuery("representatives", representativePhotoCount);
        Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder().setURL(url).setMethod("GET").prepare());
        if (response.isOk()) {
            JSONArray a = response.get().getJSONArray("list");
            for (int i = 0, side = a.length(); i < side; i++) {
                JSONObject o = a.getJSONObject(i);
                // Each event carries the ids of its representative photos in server order; the
                // count requested above limits how many the server includes.
                JSONArray photoIdsJSON = o.getJSONArray("photoIds");
                ArrayList<String> photoIds = new ArrayList<String>();
                for (int j = 0, m = photoIdsJSON.length(); j < m; j++) {
                    photoIds.add(photoIdsJSON.getString(j));
                }
                data.add(new PhotoEvent(this, o.getString("id"), o.optString("name", null),
                        o.getLong("startDate"), o.getLong("endDate"), o.getInt("photoCount"), o.getBoolean("autoClustered"), photoIds));
            }
            // Negating compareTo reverses the order, so an event that starts later is placed
            // before one that starts earlier.
            Collections.sort(data, new Comparator<PhotoEvent>() {
                @Override
                public int compare(PhotoEvent o1, PhotoEvent o2) {
                    //only compare by start date
                    return -(o1.getStartDate().compareTo(o2.getStartDate()));
                }
            });
        } else {
            // This listing has no ObjectNotFound case: PermissionDenied and Forbidden become
            // PermissionDeniedException and everything else becomes NetworkException.
            switch (response.getErr().getType()) {

                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(response.getErr().asException());
                default:
                    throw new NetworkException(response.getErr().asException());
            }
        }
        return data;
    }

    public List<PhotoEventYear> getPhotoEventYears() throws NetworkException, PermissionDeniedException {
        return getPhotoEventYears(4);
    }

    public PhotoEventYear getPhotoEventYear(int year) throws NetworkException, PermissionDeniedException, ObjectNotFoundException {

        // Loads the full overview, which costs two requests, and scans it linearly; nothing is
        // cached between calls.
        List<PhotoEventYear> years = getPhotoEventYears();

        for (PhotoEventYear photoEventYear : years) {
            if (photoEventYear.getYear() == year) {
                return photoEventYear;
            }
        }
        throw new ObjectNotFoundException("year not found " + year);
    }

    /**
     * Returns a lazily paged list of all photos that are not bound to a photo event. Pages are
     * loaded when they are first accessed.
     *
     * @return the list. May be not fully populated.
     */
    public List<Photo> getOrphanedPhotos() throws NetworkException {
        // Uses pages of 100 photos.
        return getOrphanedPhotos(100);
    }

    /**
     * Returns a lazily paged list of all photos that are not bound to a photo event. Pages are
     * loaded when they are first accessed.
     *
     * @param pageSize the number of photos per page
     * @return the list. May be not fully populated.
     */
    public List<Photo> getOrphanedPhotos(int pageSize) throws NetworkException {
        // Building the paginator already fetches the first page, so this call blocks on the
        // network and can throw NetworkException; the other pages load on first access.
        PhotoPaginator paginator = getOrphanedPhotosWithPaginator(pageSize);
        return new PaginatorList(paginator);
    }

    /**
     * Returns a paginable list of all available photos that are not bound to a photo event.
     * 
     * @param pageSize the number of photos per page
     * @return the paginator
     */
    public PhotoPaginator getOrphanedPhotosWithPaginator(int pageSize) throws NetworkException {
        // Lists photos with the fixed query value timeline=webui2; paginate adds the page size and
        // field list.
        return paginate(getService().newURL().addPath("photos").addQuery("timeline", "webui2"), pageSize);
    }

    /**
     * Read-only List view over a PhotoPaginator that caches each page after its first load. Its
     * size is fixed at the photo count the first page reported.
     */
    static class PaginatorList extends AbstractList<Photo> {
        /**
         * One slot per page, null until that page is first loaded; the generic array is created
         * raw because Java cannot create arrays of a generic type.
         */
        private final List<Photo>[] mBuckets;
        private final PhotoPaginator mPaginator;
        private final int mSize;

        PaginatorList(PhotoPaginator paginator) {
            mPaginator = paginator;
            mSize = paginator.getPhotosCount();
            // Page count rounded up: 250 photos with page size 100 gives 2 full pages plus a
            // remainder of 50, so 3 buckets.
            int num = (mSize / paginator.getPageSize());
            if (mSize % paginator.getPageSize() > 0) {
                num++;
            }
            mBuckets = new List[num];
        }

        @Override
        public Photo get(int index) {
            // Maps a flat index to a page and an offset: with page size 100, index 205 is bucket
            // 2, offset 5.
            int bucket = index / mPaginator.getPageSize();
            int off = index % mPaginator.getPageSize();

            List<Photo> buck = mBuckets[bucket];
            if (buck == null) {
                try {
                    // A page is loaded only once; later reads of any index in it use the cached
                    // list.
                    mBuckets[bucket] = mPaginator.getPage(bucket);
                } catch (CMPException e) {
                    // List.get cannot throw checked exceptions, so a failed page load is wrapped
                    // in a RuntimeException.
                    throw new RuntimeException(e);
                }
                buck = mBuckets[bucket];
            }
            return buck.get(off);
        }

        @Override
        public int size() {
            // Reports the count taken from the first page, whether or not later pages have been
            // loaded.
            return mSize;
        }


    }

    /**
     * Builds the per-year overview from two requests: all events first, then photoEvents/overview,
     * assigning each event to the year its start date falls in.
     */
    private List<PhotoEventYear> getPhotoEventYears(int representativePhotoCount) throws NetworkException, PermissionDeniedException {
        List<PhotoEventYear> data = new ArrayList<PhotoEventYear>();

        representativePhotoCount = Math.max(1, Math.min(10, representativePhotoCount));
        // The events are loaded once and filtered again for every year, so they keep the
        // newest-first order of getPhotoEvents within each year.
        List<PhotoEvent> events = getPhotoEvents(representativePhotoCount);
        URLBuilder url = mService.newURL().addPath("photoEvents", "overview").addQuery("representatives", representativePhotoCount);
        Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder().setURL(url).setMethod("GET").prepare());
        if (response.isOk()) {
            JSONArray a = response.get().getJSONArray("list");
            for (int i = 0, side = a.length(); i < side; i++) {
                JSONObject o = a.getJSONObject(i);
                JSONArray photoIdsJSON = o.getJSONArray("photoIds");
                ArrayList<String> photoIds = new ArrayList<String>();
                for (int j = 0, m = photoIdsJSON.length(); j < m; j++) {
                    photoIds.add(photoIdsJSON.getString(j));
                }
                int year = o.getInt("year");

                // The year bounds are date-only values, from the year with no month or day up to
                // the following year with no month or day. Only an event's start date decides which
                // year it falls into.
                DateTime startDate = DateTime.forDateOnly(year, null, null);
                DateTime endDate = DateTime.forDateOnly(year + 1, null, null);

                List<PhotoEvent> filteredEvents = new ArrayList<>();
                for (PhotoEvent photoEvent : events) {
                    if (photoEvent.getStartDate().gteq(startDate) && photoEvent.getStartDate().lt(endDate)) {
                        filteredEvents.add(photoEvent);
                    }
                }
                int cmpEventCount = o.getInt("eventCount");
                // A difference from the server's eventCount is only logged; the locally filtered
                // events are used.
                if (cmpEventCount != filteredEvents.size()) {
                    LoggerFactory.getLogger(getClass()).warn("got {} but cmp states {} events", filteredEvents.size(), cmpEventCount);
                }

                data.add(new PhotoEventYear(this, year, photoIds, o.getInt("photoCount"), filteredEvents));
            }
        } else {

            // Every error type from the overview request becomes NetworkException; a
            // PermissionDeniedException can only come from the earlier getPhotoEvents call.
            switch (response.getErr().getType()) {
                default:
                    throw new NetworkException(response.getErr().asException());
            }
        }
        return data;
    }

    /**
     * Shared UTC zone, used for the timestamp default below and returned by getTimeZone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Milliseconds of midnight on year 1, month 1, day 1, taken in UTC.
     */
    static final long MISSING_TIMESTAMP_DEFAULT = DateTime.forDateOnly(1, 1, 1).getMilliseconds(UTC);

    TimeZone getTimeZone() {
        return UTC;
    }

    /**
     * The raw login reply; the constructors read the session id from it.
     */
    private final JSONObject mSession;
    private final Service mService;
    private final String mLogin;
    private final String mToken;
    private final String mPassword;

    /**
     * Password login: keeps login and password so refresh tokens can be created later, and leaves
     * the token null.
     */
    Session(Service service, String login, String pw, JSONObject jsonSession) {
        mSession = jsonSession;

        mLogin = login;
        mPassword = pw;
        mToken = null;
        mId = mSession.getJSONObject("session").getString("cldId");
        mService = service;
    }

    Session(Service service, String refreshToken, JSONObject jsonSession) {
        mSession = jsonSession;
        mService = service;

        // format: login|refreshToken
        String tokens[] = refreshToken.split(Pattern.quote("|"));
        // The text is split on a literal '|', quoted because split takes a regex: "user|tok" gives
        // login "user" and token "tok", and with more bars, as in "a|b|c", only "b" is kept as the
        // token. A value without any '|' makes tokens[1] throw ArrayIndexOutOfBoundsException.
        mLogin = tokens[0];
        mToken = tokens[1];
        mId = mSession.getJSONObject("session").getString("cldId");
        mPassword = null;
    }

    /**
     * Lists the refresh tokens issued to the account, with client info, creation time, expiry and
     * listing id for each.
     */
    public List<RefreshToken> getRefreshTokens() throws NetworkException, PermissionDeniedException {

        List<RefreshToken> data = new ArrayList<RefreshToken>();
        Result<JSONObject, CMPErr> response = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("account", "user", "refreshToken")).setMethod("GET").prepare());
        if (response.isOk()) {
            JSONArray v = response.get().getJSONArray("refreshTokens");
            for (int i = 0; i < v.length(); ++i) {
                JSONObject node = v.getJSONObject(i);
                data.add(new RefreshToken(this, node.optString("clientInfo"), node.getLong("createdAt"), node.getLong("validUntil"),
                        node.getLong("listingId")));
            }
        } else {
            switch (response.getErr().getType()) {
                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(response.getErr().asException());
                default:
                    throw new NetworkException(response.getErr().asException());
            }
        }
        return data;
    }

    HTTPRequestBuilder createBuilder() {
        // Starts from the Service's builder and adds the cldId header; createAuthenticationToken
        // uses the Service builder directly, so its request has no such header.
        return mService.createBuilder().putHeader("cldId", mId);
    }

    /**
     * Ends the session on the server by sending a DELETE to account/session; any error type
     * becomes NetworkException.
     */
    public void destroy() throws NetworkException {
        Result<JSONObject, CMPErr> response = mService.handleJSON(
                createBuilder().setURL(mService.newURL().addPath("account", "session")).setMethod("DELETE").prepare());

        if (!response.isOk()) {
            throw new NetworkException(response.getErr().asException());
        }
    }

    PhotoPaginator paginate(URLBuilder url, int pageSize) throws NetworkException {
        // Clamps the page size into 1 to 999, e.g. 0 becomes 1 and 5000 becomes 999, and fixes
        // which fields each photo carries.
        int size = Math.min(999, Math.max(1, pageSize));
        return new PhotoPaginator(url.addQuery("pageSize", size).addQuery("fields", "md5hash,rotation,rating,filesize,tsChanged"));
    }

    /**
     * Pages through a photo listing; the constructor makes the first request and keeps that page,
     * and later pages are requested by pageIndex. It is an inner class so its requests use the
     * enclosing session's Service and cldId header.
     */
    public class PhotoPaginator {
        private final int mPageSize;
        private final int mPageCount;
        private final int mPhotosCount;
        private final JSONObject mFirstPage;
        private final CharSequence mBaseUrl;

        PhotoPaginator(CharSequence baseUrl) throws NetworkException {
            mBaseUrl = baseUrl;
            Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder().setURL(mBaseUrl).setMethod("GET").prepare());
            if (response.isOk()) {
                mFirstPage = response.get();
                // The total comes from "availablePhotosCount" in the first page, not from counting
                // photos.
                mPhotosCount = mFirstPage.getInt("availablePhotosCount");
            } else {
                throw new NetworkException(response.getErr().asException());
            }
            Result<de.brilaro.httpclient.URL, HTTPErr> url = de.brilaro.httpclient.URL.parse(baseUrl.toString());
            if (url.isOk()) {
                // The page size is read back from the URL's own pageSize query, so it is the value
                // paginate set, or 100 if that query is absent.
                mPageSize = url.get().getQueryValue("pageSize", 100);
            } else {
                throw new NetworkException(url.getErr().asException());
            }
            if (mFirstPage.has("lastPage")) {
                // The last page's zero-based pageIndex plus one: a lastPage with pageIndex 2 means
                // 3 pages. Without lastPage a single page is assumed.
                mPageCount = mFirstPage.getJSONObject("lastPage").getInt("pageIndex") + 1;
            } else {
                mPageCount = 1;
            }
        }

        public int getPhotosCount() {
            return mPhotosCount;
        }

        public int getPageSize() {
            return mPageSize;
        }

        /**
         * @return the number of pages available, calculated from first query.
         */
        public int getPageCount() {
            return mPageCount;
        }

        /**
         * @return the pth page of the whole set, whereas p is zero based.
         */
        public List<Photo> getPage(int p) throws PermissionDeniedException, NetworkException {
            if (p == 0) {
                // Page 0 is served from the reply kept at construction, so no request is made and
                // its content is as old as the paginator.
                return convertPage(mFirstPage);
            }
            URLBuilder u = new URLBuilder(mBaseUrl.toString());
            // setQuery puts the pageIndex value into the copied base URL, so each page request
            // differs only in this value.
            u.setQuery("pageIndex", p);

            LoggerFactory.getLogger(getClass()).debug("query {}", u);

            Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder().setURL(u).setMethod("GET").prepare());
            if (response.isOk()) {
                JSONObject json = response.get();
                return convertPage(json);
            } else {
                switch (response.getErr().getType()) {
                    case PermissionDenied:
                    case Forbidden:
                        throw new PermissionDeniedException(response.getErr().asException());
                    default:
                        throw new NetworkException(response.getErr().asException());
                }
            }
        }

        private List<Photo> convertPage(JSONObject json) {
            ArrayList<Photo> photos = new ArrayList<>();
            // Pages list their photos under "photos", unlike the other listings here, which use
            // "list".
            JSONArray arr = json.getJSONArray("photos");

            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.getJSONObject(i);
                try {
                    // The photo is bound to the enclosing Session, not to this paginator.
                    Photo photo = new Photo(Session.this, obj);
                    photos.add(photo);

                } catch (JSONException jerr) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(obj.toString());
                    if (obj instanceof JSONObjectWithSupportInfos) {
                        sb.append(((JSONObjectWithSupportInfos) obj).getSupportInfoString());
                    }
                    LoggerFactory.getLogger(getClass()).error("failed to parse json " + sb.toString(), jerr);
                    throw new JSONException(jerr);
                }

            }
            return photos;
        }

        /**
         * Returns pages 0 to getPageCount() - 1 in order; the first page is served without a
         * request, and load failures surface as RuntimeException because Iterator.next cannot
         * throw checked exceptions.
         */
        public java.util.Iterator<List<Photo>> iterator() throws PermissionDeniedException, NetworkException {
            return new java.util.Iterator<List<Photo>>() {
                int currentIdx = 0;

                @Override
                public boolean hasNext() {
                    return currentIdx < getPageCount();
                }

                @Override
                public List<Photo> next() {
                    try {
                        List<Photo> curr = getPage(currentIdx);
                        currentIdx++;
                        return curr;
                    } catch (CMPException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void remove() {

                }
            };
        }
    }

    /**
     * Logs in again with the stored password and asks the server for a refresh token, returning it
     * as "login|tokenId", the form the token constructor splits. Restricted sessions are refused
     * with SessionRestrictedException.
     */
    public String createAuthenticationToken() throws NetworkException, PermissionDeniedException, SessionRestrictedException {

        // A token session has no password to send, so it is refused before any request is made.
        if (authenticatedFromToken()) {
            throw new PermissionDeniedException("can only create a refresh token with a fully authenticated session");
        }
        JSONObject obj = new JSONObject();
        obj.put("login", mLogin);
        obj.put("password", mPassword);
        obj.put("createRefreshToken", "true");
        obj.put("lifetime", "31536000000"); // one year in milliseconds
        obj.put("deviceName", mService.getClient().getDeviceName());
        // The comment field is itself a JSON string holding the current GMT time and the client's
        // localized name and version.
        obj.put("comment", createCommentFieldEntry(getCurrentTime(), mService.getClient().getLocalizedClientName(), mService.getClient().getVersion().toString()));
        obj.put("tradingPartnerId", mService.getClient().getTradingPartnerId());

        // Uses the Service's builder, not createBuilder, so this login request carries no cldId
        // header.
        Result<JSONObject, CMPErr> response = mService.handleJSON(
                mService.createBuilder().setBody(HTTPBody.createFromJSON(obj.toString())).setURL(mService.newURL().addPath("account", "session"))
                        .setMethod("POST").prepare());


        if (response.isOk()) {
            JSONObject session = response.get().optJSONObject("session");
            // A session object without a "restricted" flag counts as restricted; a reply with no
            // session object at all is not checked.
            if (session != null && session.optBoolean("restricted", true)) {
                // The upselling URL, if any, is stored in the Service before the exception is
                // raised; when none is found, the exception carries whatever redirect URL the
                // Service already held.
                retrieveUpsellingURL().ifOk(r -> {
                    if (r != null) {
                        mService.setRedirectUrl(r.toString()); // remember the upselling url in the service
                    }
                    return Result.none();
                });
                throw new SessionRestrictedException(mService.getRedirectUrl());
            }
        }

        if (response.isOk()) {
            new Session(mService, mLogin, mPassword, response.get());
            // Joins the login and the new token id with '|', e.g. "user|tok".
            return mLogin + "|" + response.get().getJSONObject("refreshToken").getString("tokenId");
        } else {
            switch (response.getErr().getType()) {
                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(response.getErr().asException());

                default:
                    throw new NetworkException(response.getErr().asException());
            }
        }
    }

    /**
     * Serialises time, client name and client version into one JSON string.
     */
    private String createCommentFieldEntry(String time, String clientId, String clientVersion) {
        JSONObject obj = new JSONObject();
        obj.put("time", time);
        obj.put("clientId", clientId);
        obj.put("clientVersion", clientVersion);
        return obj.toString();
    }

    private String getCurrentTime() {
        // The formatter takes its zone from the GMT calendar, so the time is written in GMT and
        // without a zone suffix.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setCalendar(cal);
        return sdf.format(cal.getTime());
    }

    /**
     * Asks resourceVersions/date/last for the server's latest version date; it is the starting
     * token for getDelta.
     */
    public long getDeltaToken() throws NetworkException, PermissionDeniedException {
        Result<JSONObject, CMPErr> response = mService.handleJSON(createBuilder().setURL(mService.newURL().addPath("resourceVersions", "date", "last")).setMethod("GET").prepare());
        if (response.isOk()) {
            return response.get().getLong("value");
        } else {
            switch (response.getErr().getType()) {
                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(response.getErr().asException());
                default:
                    throw new NetworkException(response.getErr().asException());
            }
        }
    }

    /**
     * Returns the resources changed since the given delta token, e.g. one returned by getDeltaToken.
     */
    public ChangedResources getDelta(long lastDeltaToken) throws NetworkException, PermissionDeniedException {
        // The token is sent as the last path segment, resourceVersions/date/{lastDeltaToken}.
        Result<JSONObject, CMPErr> response = mService
                .handleJSON(createBuilder().setURL(mService.newURL().addPath("resourceVersions", "date", String.valueOf(lastDeltaToken))).setMethod("GET").prepare());
        if (response.isOk()) {
            // "lastVersionDate" becomes the token for the next call, and "refreshAll" tells the
            // caller to reload everything instead of applying the list.
            long nextDeltaToken = response.get().getLong("lastVersionDate");
            boolean doFullRefresh = response.get().getBoolean("refreshAll");
            JSONArray arr = response.get().getJSONArray("versions");
            List<ChangedResources.Resource> resources = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String resource = obj.getString("resource");
                String resourceId = obj.getString("resourceId");

                resources.add(new ChangedResources.Resource(ChangedResources.ResourceType.fromString(resource), resourceId));

            }

            // The resource list is wrapped as unmodifiable before it is handed out.
            return new ChangedResources(nextDeltaToken, doFullRefresh, Collections.unmodifiableList(resources));
        } else {
            switch (response.getErr().getType()) {
                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(response.getErr().asException());
                default:
                    throw new NetworkException(response.getErr().asException());

            }
        }
    }

    String getSessionId() {
        return mId;
    }

    /**
     * Loads the given photos in parallel, one task per id on the GCD queue, then waits for each
     * task in turn. The result has one entry per input id in input order, with null where the
     * photo was not found.
     */
    public List<DetailedPhoto> getDetailedPhotos(List<String> photoIds) throws NetworkException, PermissionDeniedException {
        List<Future<DetailedPhoto>> futures = new ArrayList<Future<DetailedPhoto>>();
        for (String photoId : photoIds) {
            futures.add(GCD.submit("DoS_CMP", new Callable<DetailedPhoto>() {
                @Override
                public DetailedPhoto call() throws Exception {
                    try {
                        return getDetailedPhoto(photoId);
                    } catch (ObjectNotFoundException e) {
                        // A missing photo becomes a null entry instead of failing the whole batch.
                        return null;
                    }
                }
            }));
        }
        List<DetailedPhoto> data = new ArrayList<DetailedPhoto>(photoIds.size());
        // Futures are read in submission order, so the result matches the order of photoIds no
        // matter which task finishes first.
        for (Future<DetailedPhoto> future : futures) {
            DetailedPhoto p = null;
            try {
                p = future.get();
                data.add(p);
            } catch (InterruptedException interruptedException) {
                throw new NetworkException(interruptedException);
            } catch (ExecutionException executionException) {
                // Permission and network exceptions from a task are rethrown as they are; any
                // other cause, such as an unchecked JSONException, is wrapped in NetworkException.
                if (executionException.getCause() instanceof PermissionDeniedException) {
                    throw (PermissionDeniedException) executionException.getCause();
                } else if (executionException.getCause() instanceof NetworkException) {
                    throw (NetworkException) executionException.getCause();
                } else {
                    throw new NetworkException(executionException);
                }
            }
        }
        return data;
    }

    @Override
    public String toString() {
        // Shows the client's API access key and the session id, joined by '@'.
        return "" + mService.getClient().getApiAccessKey() + "@" + getSessionId();
    }
}

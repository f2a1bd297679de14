/*
 * Holds a project record parsed from JSON and sends every remote operation through the owning
 * Session. Writing operations (uploads, media connection, metadata, upload progress and preview
 * updates) first call upgradeLock, which forces a lock only when no lock id is held and stores the
 * id it gets, so later writes reuse it. After an update, the project the server returns replaces
 * the local fields through set. Read operations (listing files or media, downloading files and
 * previews) send only the project id and take no lock. Remote outcomes come back as Result values
 * carrying a CMPErr on failure.
 */
package de.brilaro.cewe.cmp;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

@SuppressWarnings({"NullableProblems", "unused"})
public class Project {
    // Session that performs each remote call; it is also compared in equals and mixed into
    // hashCode.
    private Session parent;
    private String id;
    private String title;
    private String productDescription;
    @Nullable
    private String lockHint;
    private String clientVersion;
    private String orderTxtToken;
    @Nullable
    private String clientMetaInfo;
    // Lock id sent with every writing call; upgradeLock treats both null and empty as no lock
    // held.
    @Nullable
    private String lockId;
    private long tradingPartnerId;
    private long articleId;
    private long articleGroupId;
    private long storageUsedInBytes;
    private long tsCreated;
    private long tsContentChanged;
    @Nullable
    private Long opsProjectId;
    @Nullable
    private Long lockTimestamp;
    // Sent back unchanged by metadata updates; updateUploadPercent replaces it with its own scaled
    // value.
    @Nullable
    private Long uploadPercent;

    // Required keys are read with getString or getLong, while the optional strings and the three
    // Long fields may end up null.
    Project(Session parent, JSONObject json) {
        this.parent = parent;

        id = json.getString("id");
        title = json.getString("title");
        productDescription = json.getString("productDescription");
        lockHint = json.optString("lockHint", null);
        clientVersion = json.getString("clientVersion");
        orderTxtToken = json.getString("orderTxtToken");
        clientMetaInfo = json.optString("clientMetaInfo", null);
        lockId =json.optString("lockId");
        tradingPartnerId = json.getLong("tradingPartnerId");
        articleId = json.getLong("articleId");
        articleGroupId = json.getLong("articleGroupId");
        storageUsedInBytes = json.getLong("storageUsedInBytes");
        tsCreated = json.getLong("tsCreated");
        tsContentChanged = json.getLong("tsContentChanged");
        // Checking has first leaves the field null when the key is absent, instead of reading a
        // number for it.
        opsProjectId = json.has("opsProjectId") ? json.getLong("opsProjectId") : null;
        lockTimestamp = json.has("lockTimestamp") ? json.getLong("lockTimestamp") : null;
        uploadPercent = json.has("uploadPercent") ? json.getLong("uploadPercent") : null;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    @Nullable
    public String getLockHint() {
        return lockHint;
    }

    public void setLockHint(@Nullable String lockHint) {
        this.lockHint = lockHint;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getOrderTxtToken() {
        return orderTxtToken;
    }

    public void setOrderTxtToken(String orderTxtToken) {
        this.orderTxtToken = orderTxtToken;
    }

    @Nullable
    public String getClientMetaInfo() {
        return clientMetaInfo;
    }

    @Nullable
    public String getLockId() {
        return lockId;
    }

    public void setLockId(@Nullable String lockId) {
        this.lockId = lockId;
    }

    public long getTradingPartnerId() {
        return tradingPartnerId;
    }

    public void setTradingPartnerId(long tradingPartnerId) {
        this.tradingPartnerId = tradingPartnerId;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public long getArticleGroupId() {
        return articleGroupId;
    }

    public void setArticleGroupId(long articleGroupId) {
        this.articleGroupId = articleGroupId;
    }

    public long getStorageUsedInBytes() {
        return storageUsedInBytes;
    }

    public void setStorageUsedInBytes(long storageUsedInBytes) {
        this.storageUsedInBytes = storageUsedInBytes;
    }

    public long getTsCreated() {
        return tsCreated;
    }

    public void setTsCreated(long tsCreated) {
        this.tsCreated = tsCreated;
    }

    public long getTsContentChanged() {
        return tsContentChanged;
    }

    public void setTsContentChanged(long tsContentChanged) {
        this.tsContentChanged = tsContentChanged;
    }

    @Nullable
    public Long getOpsProjectId() {
        return opsProjectId;
    }

    public void setOpsProjectId(@Nullable Long opsProjectId) {
        this.opsProjectId = opsProjectId;
    }

    @Nullable
    public Long getLockTimestamp() {
        return lockTimestamp;
    }

    public void setLockTimestamp(@Nullable Long lockTimestamp) {
        this.lockTimestamp = lockTimestamp;
    }

    @Nullable
    public Long getUploadPercent() {
        return uploadPercent;
    }

    public void setUploadPercent(@Nullable Long uploadPercent) {
        this.uploadPercent = uploadPercent;
    }

    // Compares every field, parent included; each nullable field matches only when both sides hold
    // equal values or both are null.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Project project = (Project) o;

        if (tradingPartnerId != project.tradingPartnerId) return false;
        if (articleId != project.articleId) return false;
        if (articleGroupId != project.articleGroupId) return false;
        if (storageUsedInBytes != project.storageUsedInBytes) return false;
        if (tsCreated != project.tsCreated) return false;
        if (tsContentChanged != project.tsContentChanged) return false;
        if (id != null ? !id.equals(project.id) : project.id != null) return false;
        if (title != null ? !title.equals(project.title) : project.title != null) return false;
        if (productDescription != null ? !productDescription.equals(project.productDescription) : project.productDescription != null)
            return false;
        if (lockHint != null ? !lockHint.equals(project.lockHint) : project.lockHint != null)
            return false;
        if (clientVersion != null ? !clientVersion.equals(project.clientVersion) : project.clientVersion != null)
            return false;
        if (orderTxtToken != null ? !orderTxtToken.equals(project.orderTxtToken) : project.orderTxtToken != null)
            return false;
        if (clientMetaInfo != null ? !clientMetaInfo.equals(project.clientMetaInfo) : project.clientMetaInfo != null)
            return false;
        if (lockId != null ? !lockId.equals(project.lockId) : project.lockId != null) return false;
        if (opsProjectId != null ? !opsProjectId.equals(project.opsProjectId) : project.opsProjectId != null)
            return false;
        if (lockTimestamp != null ? !lockTimestamp.equals(project.lockTimestamp) : project.lockTimestamp != null)
            return false;
        if (uploadPercent != null ? !uploadPercent.equals(project.uploadPercent) : project.uploadPercent != null)
            return false;
        return parent != null ? parent.equals(project.parent) : project.parent == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal projects produce equal hash codes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (productDescription != null ? productDescription.hashCode() : 0);
        result = 31 * result + (lockHint != null ? lockHint.hashCode() : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        result = 31 * result + (orderTxtToken != null ? orderTxtToken.hashCode() : 0);
        result = 31 * result + (clientMetaInfo != null ? clientMetaInfo.hashCode() : 0);
        result = 31 * result + (lockId != null ? lockId.hashCode() : 0);
        // Folds the long into an int by XORing its upper and lower 32 bits, the same folding
        // Long.hashCode uses.
        result = 31 * result + (int) (tradingPartnerId ^ (tradingPartnerId >>> 32));
        result = 31 * result + (int) (articleId ^ (articleId >>> 32));
        result = 31 * result + (int) (articleGroupId ^ (articleGroupId >>> 32));
        result = 31 * result + (int) (storageUsedInBytes ^ (storageUsedInBytes >>> 32));
        result = 31 * result + (int) (tsCreated ^ (tsCreated >>> 32));
        result = 31 * result + (int) (tsContentChanged ^ (tsContentChanged >>> 32));
        result = 31 * result + (opsProjectId != null ? opsProjectId.hashCode() : 0);
        result = 31 * result + (lockTimestamp != null ? lockTimestamp.hashCode() : 0);
        result = 31 * result + (uploadPercent != null ? uploadPercent.hashCode() : 0);
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        return result;
    }

    // Takes the lock whatever its current state and returns the project from the server; it does
    // not store the new lock id on this object, upgradeLock does that.
    public Result<Project, CMPErr> forceLock() {
        return parent.forceUpdateLock(getId());
    }

    public Result<None, CMPErr> deleteLock() {
        return parent.deleteLock(getId());
    }

    // The lock id used for deletion comes from the project forceLock returns, not from this
    // object, so deletion works even when no lock was held; if locking fails its error is returned
    // and nothing is deleted.
    public Result<None, CMPErr> delete() {
        Result<Project, CMPErr> result = forceLock();
        if (result.isOk()) {
            return parent.deleteProject(result.get().getLockId(), getId());
        }
        return Result.castErr(result);
    }

    public <R> Result<ProjectFile, CMPErr> upload(String title, HTTPBody.MultipartStreamProducer<R> producer, long contentLength) {
        return upload(title, "-", "-", producer, contentLength);
    }

    // Only when lockId is null or empty does this force a lock; once an id is stored it is reused
    // with no server call, and the method returns none.
    Result<None, CMPErr> upgradeLock() {
        if (getLockId() == null || getLockId().isEmpty()) {
            Result<Project, CMPErr> res = forceLock();
            if (!res.isOk()) {
                return Result.castErr(res);
            }
            // Storing the id here is what lets the writing call that follows pass a lock id;
            // without it getLockId would still be empty.
            setLockId(res.get().getLockId());
        }

        return Result.none();
    }

    // Takes the lock first; if that fails the lock error is returned and nothing is uploaded.
    public <R> Result<ProjectFile, CMPErr> upload(String title, String author, String copyright, HTTPBody.MultipartStreamProducer<R> producer, long contentLength) {
        Result<None, CMPErr> res = upgradeLock();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        return parent.uploadProjectFile(getLockId(), getId(), title, author, copyright, producer, contentLength);
    }

    // Same lock step as upload; the session receives this project's lock id and id along with the
    // caller's duplicate-detection id and stream.
    public Result<Photo, CMPErr> uploadMedia(String dupDetectionId, InputStream in, long contentLength) {
        Result<None, CMPErr> res = upgradeLock();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        return parent.uploadMedia(null, null, getLockId(), getId(), in, contentLength, dupDetectionId, null, null, null, null, false, null);
    }

    // The ids go to the session as given, including an empty array.
    public Result<None, CMPErr> connectMedia(String... ids) {
        Result<None, CMPErr> res = upgradeLock();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        return parent.connectProjectMedia(getLockId(), getId(), ids);
    }

    public Result<None, CMPErr> disconnectMedia(String... ids) {
        Result<None, CMPErr> res = upgradeLock();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        return parent.disconnectProjectMedia(getLockId(), getId(), ids);
    }


    // Passing null as the product description makes the three-argument form keep the current one.
    public Result<None, CMPErr> updateMetaInfo(String title, String clientMetaInfo) {
        return updateMetaInfo(title, null, clientMetaInfo);
    }

    public Result<None, CMPErr> updateMetaInfo(String title, String productDescription, String clientMetaInfo) {
        Result<None, CMPErr> res = upgradeLock();
        if(res.hasErr()){
            return Result.castErr(res);
        }
        // Only null means keep; an empty string is sent as it is.
        if (productDescription == null){
            productDescription = getProductDescription();
        }
        // Every other field is taken from the current local values, so this call changes only
        // title, product description and meta info; on success the returned project replaces the
        // local fields through set.
        Result<Project, CMPErr> response = parent.updateProject(getLockId(), getId(),
                title, getTradingPartnerId(), getArticleGroupId(),
                getArticleId(), getOrderTxtToken(), productDescription,
                clientMetaInfo, getLockHint(), getUploadPercent());
        if (response.hasErr()) {
            return Result.castErr(response);
        }
        set(response.get());
        return Result.none();
    }

    public Result<None, CMPErr> updateUploadPercent(float uploadPercent) {
        Result<None, CMPErr> res = upgradeLock();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        // The float is multiplied by 100 and cast to long, which truncates: 0.5f is sent as 50,
        // 0.456f becomes 45.6 and is sent as 45; on success the returned project replaces the
        // local fields.
        Result<Project, CMPErr> response = parent.updateProject(getLockId(), getId(),
                getTitle(), getTradingPartnerId(), getArticleGroupId(),
                getArticleId(), getOrderTxtToken(), getProductDescription(),
                getClientMetaInfo(), getLockHint(), (long) (uploadPercent * 100));
        if (response.hasErr()) {
            return Result.castErr(response);
        }
        set(response.get());
        return Result.none();
    }


    // Copies only these fields. opsProjectId, lockTimestamp and parent keep their current values.
    private void set(Project project) {
        id = project.id;
        title = project.title;
        productDescription = project.productDescription;
        lockHint = project.lockHint;
        clientVersion = project.clientVersion;
        orderTxtToken = project.orderTxtToken;
        clientMetaInfo = project.clientMetaInfo;
        lockId = project.lockId;
        tradingPartnerId = project.tradingPartnerId;
        articleId = project.articleId;
        articleGroupId = project.articleGroupId;
        storageUsedInBytes = project.storageUsedInBytes;
        tsCreated = project.tsCreated;
        tsContentChanged = project.tsContentChanged;
        uploadPercent = project.uploadPercent;
    }

    // Read calls like this one send only the project id and take no lock.
    public Result<List<Photo>, CMPErr> listConnectedMedia() {
        return parent.listConnectedProjectMedia(getId());
    }

    public Result<List<ProjectFile>, CMPErr> getFiles() {
        return parent.getFiles(getId());
    }

    // Uploads the new file and then deletes older files with the same title, so on full success
    // one file per title remains.
    public <R> Result<ProjectFile, CMPErr> replace(String title, HTTPBody.MultipartStreamProducer<R> producer, long contentLength) {
        Result<ProjectFile, CMPErr> response = upload(title, producer, contentLength);

        // The file listing and lock step run even when the upload failed; their results are
        // checked together below.
        Result<List<ProjectFile>, CMPErr> responseFiles = getFiles();
        // Upload has normally stored a lock id already, so this usually makes no server call.
        Result<None, CMPErr> upgrade = upgradeLock();

        if (Result.isOk(response, responseFiles, upgrade)) {
            // remove older files with the same title
            for (ProjectFile file : responseFiles.get()) {
                // Comparing ids keeps the file just uploaded: with existing files A and B titled
                // "book" and new file C titled "book", A and B are deleted and C stays.
                if (file.getTitle().equals(response.get().getTitle()) && !file.getId().equals(response.get().getId())) {
                    Result<None, CMPErr> res = parent.deleteFiles(getLockId(), getId(), file.getId());
                    // The first failed delete ends the loop with its error; files already deleted
                    // stay deleted and later duplicates remain.
                    if (res.hasErr()) {
                        return Result.castErr(res);
                    }
                }
            }
            return response;
        }

        // When several steps failed, the upload error wins, then the listing error, then the lock
        // error.
        return Result.castErr(response.hasErr() ? response : responseFiles.hasErr() ? responseFiles : upgrade);
    }

    // Needs the lock like other writes; on lock failure that error is returned and no preview is
    // uploaded.
    public Result<None, CMPErr> updatePreview(InputStream jpegBytes, long contentLength) {
        Result<None, CMPErr> res = upgradeLock();
        if (res.isOk()) {
            return parent.uploadProjectView(getLockId(), getId(), jpegBytes, contentLength);
        }
        return Result.castErr(res);
    }

    // The consumer receives the downloaded stream and builds the result; no lock is taken.
    public <Res> Result<Res, CMPErr> getPreview(ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        return parent.downloadProjectPreview(getId(), consumer);
    }

    public <Res> Result<Res, CMPErr> getFile(String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        return parent.downloadProjectFile(getId(), fileId, consumer);
    }


    // Matches files by getName, whereas replace matches by getTitle; the first match is
    // downloaded, and with none an ObjectNotFound error naming the title is returned.
    public <Res> Result<Res, CMPErr> getFileByName(String title, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        Result<List<ProjectFile>, CMPErr> res = getFiles();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        for (ProjectFile file : res.get()) {
            if (file.getName().equals(title)) {
                return parent.downloadProjectFile(getId(), file.getId(), consumer);
            }
        }
        return Result.err(new CMPErr(CMPErrType.ObjectNotFound, "no file with name " + title + " was found"));
    }
}

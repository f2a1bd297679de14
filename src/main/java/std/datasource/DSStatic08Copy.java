/*
 * Static helpers that move blob bytes between data sources: copying one blob by path or id,
 * mirroring a directory tree, unpacking a zip stream into an AccessPath, streaming to or from
 * plain Java streams, and moving within one source. Each DataSource-level overload opens a
 * transaction through DS.executeTransaction and hands it to a transaction-level overload. That
 * overload fetches the abstraction it needs (read, write, mkdir or move) with getAbstraction and
 * chains on with ifOk. Copies nest the write callback inside the read callback, so bytes stream
 * from the source's receiver into the target's file, and the count from Streams.transfer becomes
 * the result.
 */
package std.datasource;

import io.IOErr;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.implementations.DataSourceCache;

class DSStatic08Copy extends DSStatic07Write {

    /**
     * The write callback runs inside the read callback, so the source receiver and the target file
     * are open together and the blob is piped through without being held in memory. An error from
     * either getAbstraction call or from the read or write is returned instead of a count.
     */
    public static Result<Long, DSErr> copyBlob(DataSourceTransaction sourceTransaction, Path path, DataSourceTransaction targetTransaction, Path targetPath) {
        return sourceTransaction.getAbstraction(DSPathRead.class)
            .ifOk(read ->
                targetTransaction.getAbstraction(DSPathWrite.class).ifOk(write ->
                    read.read(path, receiver ->
                        write.write(targetPath, file -> {
                            return Result.ok(Streams.transfer(receiver, file));
                        }))));
    }

    /**
     * The target transaction is opened inside the source one, so the whole copy runs while both
     * are open.
     */
    public static Result<Long, DSErr> copyBlob(DataSource sourceDataSource, Path path, DataSource targetDataSource, Path targetPath) {
        return DS.executeTransaction(sourceDataSource, DataSource.IsolationLevel.Default, ssrt ->
            DS.executeTransaction(targetDataSource, DataSource.IsolationLevel.Default, tsrt ->
                copyBlob(ssrt, path, tsrt, targetPath)));
    }

    /**
     * Same piping as the path overload, but the source blob is located by Id through DSIdRead;
     * provideLocalFile uses this to fill the cache.
     */
    public static Result<Long, DSErr> copyBlob(DataSourceTransaction sourceTransaction, Id id, DataSourceTransaction targetTransaction, Path targetPath) {
        return sourceTransaction.getAbstraction(DSIdRead.class)
            .ifOk(read ->
                targetTransaction.getAbstraction(DSPathWrite.class).ifOk(write ->
                    read.read(id, receiver ->
                        write.write(targetPath, file -> {
                            return Result.ok(Streams.transfer(receiver, file));
                        }))));
    }



    /**
     * Works in two passes over the recursive listing: the first sums DTBlobSize as the progress
     * denominator, the second recreates every entry under targetPath. Regular entries are copied
     * as blobs; any other entry type gets a directory created with DSPathMkDir. The first error of
     * any step ends the copy and is returned.
     */
    public static Result<Long, DSErr> copyDirectory(DataSourceTransaction sourceTransaction, Path sourcePath, DataSourceTransaction targetTransaction, Path targetPath, @Nullable Progress<Float> progress) {
        ArrayList<DTO> list = new ArrayList<>();
        Result<None, DSErr> result = listRecursive(sourceTransaction, sourcePath, list);
        if (result.hasErr()) return Result.castErr(result);

        long sum = 0;
        // Entries without a DTBlobSize count as 0. If all sizes are 0 or absent, sum stays 0 and
        // the float division below yields NaN rather than throwing.
        for (DTO dto : list) sum += dto.get(DTBlobSize.class, 0L);

        long copied = 0;
        for (DTO dto : list) {
            Result<DTEntryType, DSErr> dtEntryType = dto.getAbstraction(DTEntryType.class);
            if (dtEntryType.hasErr()) return Result.castErr(dtEntryType);

            Result<DTPath, DSErr> maybeDTPath = dto.getAbstraction(DTPath.class);
            if (maybeDTPath.hasErr()) return Result.castErr(maybeDTPath);
            // The entry's path relative to sourcePath is appended to targetPath, so the tree shape
            // under the source is reproduced under the target.
            Path targetSuffix = maybeDTPath.get().getValue().relativeTo(sourcePath);
            Path targetTargetPath = Path.merge(targetPath, targetSuffix);

            if (dtEntryType.get().getValue() == DTEntryType.EntryType.Regular) {
                Result<Long, DSErr> copyResult = copyBlob(sourceTransaction, maybeDTPath.get().getValue(), targetTransaction, targetTargetPath);
                if (copyResult.hasErr()) return copyResult;
                // The count grows by the listed size, not by the byte count copyBlob returned, so
                // the result is the sum of listed sizes of copied files.
                copied += dto.get(DTBlobSize.class, 0L);
                if (progress != null) {
                    // For example, after 300 of 1200 listed bytes the published value is 0.25f.
                    progress.publishProgress(((float) copied)/sum);
                    // Interruption is checked only after a regular file has been copied and only
                    // when a Progress is given; it is reported as a ChannelError wrapping an Io
                    // Interrupt.
                    if (progress.isInterrupted())
                        return Result.err(new DSErr(DSErr.DSErrType.ChannelError,
                                new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt))));
                }

            } else {
                Result<None, DSErr> mkdir = targetTransaction.getAbstraction(DSPathMkDir.class).ifOk(m -> m.createDirectory(targetTargetPath));
                if (!mkdir.isOk()) return Result.castErr(mkdir);
            }
        }
        return Result.ok(copied);
    }

    public static Result<Long, DSErr> copyDirectory(DataSource sourceDataSource, Path sourcePath, DataSource targetDataSource, Path targetPath, @Nullable Progress<Float> progress) {
        return DS.executeTransaction(sourceDataSource, DataSource.IsolationLevel.Default,
                sourceTrans -> DS.executeTransaction(targetDataSource, DataSource.IsolationLevel.Default,
                        targetTrans -> DSStatic08Copy.copyDirectory(sourceTrans, sourcePath, targetTrans, targetPath, progress)));
    }


    /**
     * Tries three routes in order: a local file mirrored by the primary source, an existing blob
     * in the cache, and finally copying the blob into the cache and reading it back. Failures are
     * thrown as IOException rather than returned as a Result.
     */
    public static File provideLocalFile(DataSourcePool dataSourcePool, Id id) throws IOException {
        {
            // find the blob in the primary source
            Optional<DataSource> dataSourceOpt = dataSourcePool.getDataSource(id);
            if (dataSourceOpt.isPresent()) {
                Result<File, DSErr> result = DS.executeTransaction(dataSourceOpt.get(), DataSource.IsolationLevel.Default,trans ->  {
                    return trans.getAbstraction(DSIdMirroredLocalFileSystem.class).ifOk(it ->
                            it.getLocalFile(id));
                });
                // Any error from the primary source is dropped here and the cache route is tried
                // instead.
                if (result.isOk()) return result.get();
            }
        }

        // need to use the cache
        final Optional<DataSource> cacheOpt = dataSourcePool.getCache();
        if (!cacheOpt.isPresent()) throw new IOException("expected to have a cache");

        // need to be able to get local file from cache
        Result<Capabilities, DSErr> capabilities = DS.getCapabilities(cacheOpt.get());
        if (capabilities.hasErr()) throw new IOException("caps missing");
        // The cache must guarantee DTLocalFile, because both cache reads below call assertOk on
        // that projection.
        if (!capabilities.get().hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTLocalFile.class)) {
            throw new IOException("the cache needs to guarantee DTLocalFile");
        }

        // find the blob in the cache
        Path cacheBlobPath = DataSourceCache.getCachePath(id, DataSourceCache.CacheElement.Blob);
        Result<DTO, DSErr> result = DS.get(cacheOpt.get(), cacheBlobPath);
        if (result.isOk()) {
            return result.get().get(DTLocalFile.class).assertOk().get();
        }

        // copy the blob into the cache and then read it from the cache
        Result<Long, DSErr> copyResult = DS.executeTransaction(dataSourcePool.getDataSource(id).get(),
                DataSource.IsolationLevel.Default,
                dataTrans -> cacheOpt.get().execute(DataSource.IsolationLevel.Default,
                        cacheTrans -> DSStatic08Copy.copyBlob(dataTrans, id, cacheTrans, cacheBlobPath)));
        // The primary side runs through DS.executeTransaction while the cache side calls execute
        // directly. On failure the error is tagged with the blob id when it carries neither an id
        // nor a data source id, then wrapped in an IOException.
        if (copyResult.hasErr()) {
            if (!copyResult.getErr().getId().isPresent() && !copyResult.getErr().getDataSourceId().isPresent())
                copyResult.getErr().setId(id);
            throw new IOException(copyResult.getErr().asException());
        }
        // The cache is read again after the copy, so the returned file comes from the cache's own
        // projection.
        result = DS.get(cacheOpt.get(), cacheBlobPath);
        return result.get().get(DTLocalFile.class).assertOk().get();
    }




    /**
     * Reads entries one by one from the shared stream and writes each to the AccessPath under its
     * parsed name, reusing one 8 KiB buffer. Entries with absolute names, a ".." segment or an
     * unparseable name are logged and their bytes discarded. The result is the total bytes written
     * across all entries.
     */
    public static Result<Long, DSErr> copyDirectory(ZipInputStream transf, AccessPath path) {
        long ret = 0;
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                ZipEntry nextEntry = transf.getNextEntry();
                if (nextEntry == null) break;

                if (!isRelativeEntryName(nextEntry.getName())) {
                    LoggerFactory.getLogger(DS.class).warn("entry outside target directory " + nextEntry.getName());
                    Streams.transfer(transf, new Streams.NullOutputStream());
                    continue;
                }

                Optional<Path> zipPath = Path.parse(nextEntry.getName());
                if (!zipPath.isPresent()) {
                    LoggerFactory.getLogger(DS.class).warn("unparseable filename " + nextEntry.getName());
                    Streams.transfer(transf, new Streams.NullOutputStream());
                    continue;
                }

                Result<Long, DSErr> recv = path.write(zipPath.get(), output -> {
                    long sum = 0;
                    while (true) {
                        int read = transf.read(buffer);
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only that entry's bytes.
                        if (read <= 0) break;
                        output.write(buffer, 0, read);
                        sum += read;
                    }
                    return Result.ok(sum);
                });

                if (recv.hasErr()) return recv;
                ret += recv.get();
            }
        } catch (IOException e) {
            // Any IOException ends the unpacking; entries already written stay written.
            return Result.err(DSErr.auto(e));
        }

        return Result.ok(ret);
    }

    /**
     * Both slash kinds separate segments: "/etc/x" and "\\x" are rejected, "a/../b" is rejected
     * for its ".." segment, while "a/..b" is accepted.
     */
    private static boolean isRelativeEntryName(String name) {
        if (name.startsWith("/") || name.startsWith("\\")) return false;
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) return false;
        }
        return true;
    }

    /**
     * Streams a blob found by Id into a caller-supplied stream inside its own transaction and
     * returns the transferred byte count.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Id id, OutputStream outputStream) {
        return DS.executeTransaction(source, isolationLevel, trans ->
            trans.getAbstraction(DSIdRead.class).ifOk(read ->
                read.read(id, receiver ->
                    Result.ok(Streams.transfer(receiver, outputStream))
                )));
    }

    /**
     * Path-addressed counterpart of the Id overload above, reading through DSPathRead.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Path path, OutputStream outputStream) {
        return DS.executeTransaction(source, isolationLevel, trans ->
                trans.getAbstraction(DSPathRead.class).ifOk(read ->
                        read.read(path, receiver ->
                                Result.ok(Streams.transfer(receiver, outputStream))
                        )));
    }

    public static Result<Long, DSErr> transfer(DataSource source, Path path, OutputStream outputStream) {
        return transfer(source, DataSource.IsolationLevel.Default, path, outputStream);
    }

    /**
     * Fills the blob with this Id from the caller's stream through DSIdWrite; the count is what
     * Streams.transfer reports.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Id id, InputStream inputStream) {
        return DS.executeTransaction(source, isolationLevel, trans ->
                trans.getAbstraction(DSIdWrite.class).ifOk(write ->
                        write.write(id, file ->
                                Result.ok(Streams.transfer(inputStream, file))
                        )));
    }
    public static Result<Long, DSErr> transfer(DataSource source, Id id, InputStream inputStream) {
        return transfer(source, DataSource.IsolationLevel.Default, id, inputStream);
    }

    /**
     * Writes the stream to a path through DSPathWrite inside one transaction at the given
     * isolation level.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Path path, InputStream inputStream) {
        return DS.executeTransaction(source, isolationLevel, trans ->
                trans.getAbstraction(DSPathWrite.class).ifOk(write ->
                        write.write(path, file ->
                                Result.ok(Streams.transfer(inputStream, file))
                        )));
    }



    /**
     * Fails with the getAbstraction error when the source offers no DSPathMove; otherwise returns
     * whatever move reports for the given options.
     */
    public static Result<None, DSErr> move(DataSource source, DataSource.IsolationLevel transactionIsolationLevel, Path path, Path path2, DSPathMove.CopyOption... copyOptions) {
        return DS.executeTransaction(source, transactionIsolationLevel, trans ->
            trans.getAbstraction(DSPathMove.class).ifOk(call -> {
                return call.move(path, path2, copyOptions);
            }));
    }
}

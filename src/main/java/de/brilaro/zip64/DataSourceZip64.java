package de.brilaro.zip64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.implementations.DSZipFileRead;

/**
 * A zip file (zip64 where sizes need it) as a data source whose ids are its paths: read and listed like
 * {@link DSZipFileRead}, written entry by entry (a new file is made on the first write). Writing an existing
 * path adds the entry again; readers see the last one.
 */
public class DataSourceZip64 implements DataSource, Destroyable {

    private final File mFile;
    private final String mId;
    private final DSZipFileRead mRead;

    /**
     * @throws ZipException if the file exists and is no zip file
     */
    public DataSourceZip64(File file) throws IOException, ZipException {
        mFile = file;
        mId = "zip64:" + file.getAbsolutePath();
        if (file.exists()) {
            if (!file.isFile()) {
                throw new IOException("not a file: " + file);
            }
            if (!new ZipFile(file).isValidZipFile()) {
                throw new ZipException("not a zip file: " + file);
            }
        }
        mRead = new DSZipFileRead(mId, file);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void destroy() {
        mRead.destroy();
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return mRead.execute(isolationLevel, readTx -> fn.apply(new DataSourceTransaction() {
            @SuppressWarnings("unchecked")
            @Override
            public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
                if (abstraction == DSPathWrite.class) {
                    return Result.ok((A) new DSPathWrite() {
                        @Override
                        public <R> Result<R, DSErr> write(Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> f) {
                            return DataSourceZip64.this.write(path, f);
                        }
                    });
                }
                if (abstraction == DSPathMkDir.class) {
                    return Result.ok((A) (DSPathMkDir) DataSourceZip64.this::createDirectory);
                }
                return readTx.getAbstraction(abstraction);
            }
        }));
    }

    private static String entryName(Path path) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < path.getSegmentCount(); i++) {
            if (i > 0) {
                b.append('/');
            }
            b.append(path.getSegment(i));
        }
        return b.toString();
    }

    private synchronized <R> Result<R, DSErr> write(Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        if (path.isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot write the root of " + mFile));
        }
        File tmp = null;
        try {
            tmp = File.createTempFile("zip64", ".part");
            Result<R, DSErr> r;
            try (OutputStream out = new FileOutputStream(tmp)) {
                r = fn.apply(out);
            }
            if (r.hasErr()) {
                return r;
            }
            try (InputStream in = new FileInputStream(tmp)) {
                addEntry(entryName(path), in, true);
            }
            return r;
        } catch (IOException | ZipException e) {
            return Result.err(DSErr.auto(e));
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    private synchronized Result<None, DSErr> createDirectory(Path path) {
        if (path.isEmpty()) {
            return Result.none();
        }
        try {
            addEntry(entryName(path) + "/", new ByteArrayInputStream(new byte[0]), false);
            return Result.none();
        } catch (ZipException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private void addEntry(String name, InputStream in, boolean compress) throws ZipException {
        ZipParameters p = new ZipParameters();
        p.setSourceExternalStream(true);
        p.setFileNameInZip(name);
        p.setCompressionMethod(compress ? Zip4jConstants.COMP_DEFLATE : Zip4jConstants.COMP_STORE);
        if (compress) {
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        }
        new ZipFile(mFile).addStream(in, p);
        // the reading side opens the file anew
        mRead.destroy();
    }
}

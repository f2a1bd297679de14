package std.datasource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Link of the static facade {@link DS}: writing and deleting.
 */
class DSStatic07Write extends DSStatic06Content {

    public static <R> Result<R, DSErr> write(DataSourceTransaction tx, Id id, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        return tx.getAbstraction(DSIdWrite.class).ifOk(w -> w.write(id, fn));
    }

    public static <R> Result<R, DSErr> write(DataSourceTransaction tx, Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        return tx.getAbstraction(DSPathWrite.class).ifOk(w -> w.write(path, fn));
    }

    public static <R> Result<R, DSErr> write(DataSource ds, Id id, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        return modifyTx(ds, tx -> write(tx, id, fn));
    }

    public static <R> Result<R, DSErr> write(DataSource ds, Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        return modifyTx(ds, tx -> write(tx, path, fn));
    }

    /**
     * Writes what the stream holds; the stream stays open.
     *
     * @return the number of bytes written
     */
    public static Result<Long, DSErr> write(DataSource ds, Path path, java.io.InputStream in) {
        return write(ds, path, out -> Result.ok(io.Streams.transfer(in, out)));
    }

    public static <R> Result<R, DSErr> write(DSHandle handle, Id id, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        return handle.execute(id, tx -> write(tx, id, fn));
    }

    public static <R> Result<R, DSErr> write(DSHandleLocal handle, Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
        return handle.execute(tx -> write(tx, path, fn));
    }

    public static Result<None, DSErr> writeBytes(DataSourceTransaction tx, Id id, byte[] bytes) {
        return write(tx, id, out -> {
            out.write(bytes);
            return Result.none();
        });
    }

    public static Result<None, DSErr> writeBytes(DataSourceTransaction tx, Path path, byte[] bytes) {
        return write(tx, path, out -> {
            out.write(bytes);
            return Result.none();
        });
    }

    public static Result<None, DSErr> writeBytes(DataSource ds, Id id, byte[] bytes) {
        return modifyTx(ds, tx -> writeBytes(tx, id, bytes));
    }

    public static Result<None, DSErr> writeBytes(DataSource ds, Path path, byte[] bytes) {
        return modifyTx(ds, tx -> writeBytes(tx, path, bytes));
    }

    public static Result<None, DSErr> writeText(DataSourceTransaction tx, Id id, String charset, String text) {
        return writeBytes(tx, id, text.getBytes(Charset.forName(charset)));
    }

    public static Result<None, DSErr> writeText(DataSourceTransaction tx, Path path, String charset, String text) {
        return writeBytes(tx, path, text.getBytes(Charset.forName(charset)));
    }

    public static Result<None, DSErr> writeText(DataSource ds, Id id, String charset, String text) {
        return modifyTx(ds, tx -> writeText(tx, id, charset, text));
    }

    public static Result<None, DSErr> writeText(DataSource ds, Path path, String charset, String text) {
        return modifyTx(ds, tx -> writeText(tx, path, charset, text));
    }

    public static Result<None, DSErr> writeUTF8(DataSourceTransaction tx, Path path, String text) {
        return writeText(tx, path, "UTF-8", text);
    }

    public static Result<None, DSErr> writeUTF8(DataSource ds, Path path, String text) {
        return writeText(ds, path, "UTF-8", text);
    }

    public static Result<None, DSErr> delete(DataSourceTransaction tx, Id id) {
        return tx.getAbstraction(DSIdDelete.class).ifOk(d -> d.delete(id));
    }

    public static Result<None, DSErr> delete(DataSourceTransaction tx, Path path) {
        return tx.getAbstraction(DSPathDelete.class).ifOk(d -> d.delete(path));
    }

    public static Result<None, DSErr> delete(DataSource ds, Id id) {
        return modifyTx(ds, tx -> delete(tx, id));
    }

    public static Result<None, DSErr> delete(DataSource ds, Path path) {
        return modifyTx(ds, tx -> delete(tx, path));
    }

    public static Result<None, DSErr> delete(DSHandle handle, Id id) {
        return handle.execute(id, tx -> delete(tx, id));
    }
}

package std.datasource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import io.Streams;
import std.HashCalculator;
import std.Lang;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Link of the static facade {@link DS}: content as bytes, text and hash.
 */
class DSStatic06Content extends DSStatic05Read {

    public static Result<byte[], DSErr> readBytes(DataSourceTransaction tx, Id id) {
        return read(tx, id, in -> Result.ok(Streams.readFully(in)));
    }

    public static Result<byte[], DSErr> readBytes(DataSourceTransaction tx, Path path) {
        return read(tx, path, in -> Result.ok(Streams.readFully(in)));
    }

    public static Result<byte[], DSErr> readBytes(DataSource ds, Id id) {
        return readTx(ds, tx -> readBytes(tx, id));
    }

    public static Result<byte[], DSErr> readBytes(DataSource ds, Path path) {
        return readTx(ds, tx -> readBytes(tx, path));
    }

    public static Result<String, DSErr> readText(DataSourceTransaction tx, Id id, String charset) {
        return readBytes(tx, id).ifOk(b -> Result.ok(new String(b, Charset.forName(charset))));
    }

    public static Result<String, DSErr> readText(DataSourceTransaction tx, Path path, String charset) {
        return readBytes(tx, path).ifOk(b -> Result.ok(new String(b, Charset.forName(charset))));
    }

    public static Result<String, DSErr> readText(DataSource ds, Id id, String charset) {
        return readTx(ds, tx -> readText(tx, id, charset));
    }

    public static Result<String, DSErr> readText(DataSource ds, Path path, String charset) {
        return readTx(ds, tx -> readText(tx, path, charset));
    }

    public static Result<String, DSErr> readUTF8(DataSourceTransaction tx, Path path) {
        return readText(tx, path, "UTF-8");
    }

    public static Result<String, DSErr> readUTF8(DataSource ds, Path path) {
        return readText(ds, path, "UTF-8");
    }

    /**
     * @return the hex digest of the content
     */
    public static Result<String, DSErr> getHash(DataSourceTransaction tx, Id id, HashCalculator.HashAlgorithm algorithm) {
        return read(tx, id, in -> Result.ok(hash(in, algorithm)));
    }

    public static Result<String, DSErr> getHash(DataSourceTransaction tx, Path path, HashCalculator.HashAlgorithm algorithm) {
        return read(tx, path, in -> Result.ok(hash(in, algorithm)));
    }

    public static Result<String, DSErr> getHash(DataSource ds, Id id, HashCalculator.HashAlgorithm algorithm) {
        return readTx(ds, tx -> getHash(tx, id, algorithm));
    }

    public static Result<String, DSErr> getHash(DataSource ds, Path path, HashCalculator.HashAlgorithm algorithm) {
        return readTx(ds, tx -> getHash(tx, path, algorithm));
    }

    public static Result<String, DSErr> getHash(DSHandle access, Id id, HashCalculator.HashAlgorithm algorithm) {
        return access.getHash(id, algorithm);
    }

    private static String hash(java.io.InputStream in, HashCalculator.HashAlgorithm algorithm) throws java.io.IOException {
        HashCalculator calc = Lang.getHashCalculator(algorithm);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            calc.update(buffer, 0, n);
        }
        return calc.getHash();
    }
}

package de.brilaro.vfs.smb.ds;

import jcifs.smb.NtlmPasswordAuthentication;

import std.Err;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * A network share (SMB/CIFS, through jcifs) as a data source. Host and credentials are set by
 * the DSAuthenticationServer abstraction of a transaction; ids are the paths on the host, e.g.
 * /share/folder/file.jpg.
 */
public class DataSourceSmb implements DataSource {
    public static final String ID = "cifs";

    private String mHost;
    private NtlmPasswordAuthentication mCredentials;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        final SmbTransaction tx;
        try {
            tx = new SmbTransaction(isolationLevel, this);
        } catch (Err.ErrException e) {
            return Result.err((DSErr) e.getErrCause());
        }
        return function.apply(tx);
    }

    public synchronized String getHost() {
        return mHost;
    }

    public synchronized void setHost(String host) {
        mHost = host;
    }

    public synchronized NtlmPasswordAuthentication getCredentials() {
        return mCredentials;
    }

    public synchronized void setCredentials(NtlmPasswordAuthentication credentials) {
        mCredentials = credentials;
    }

    /**
     * Forgets host and credentials.
     */
    public synchronized void logout() {
        mHost = null;
        mCredentials = null;
    }
}

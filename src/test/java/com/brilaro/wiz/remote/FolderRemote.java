package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;

/**
 * Test fixture: a remote kept in a local folder, locked by a lock file.
 */
class FolderRemote implements PathResourceAdapter, Lockable {
    private final File root;
    private boolean locked;

    FolderRemote(File root) {
        this.root = root;
    }

    @Override
    public List<Resource> getResources() {
        List<Resource> out = new ArrayList<>();
        collect(root, "", out);
        return out;
    }

    private void collect(File dir, String prefix, List<Resource> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out);
            } else if (!f.getName().equals(".lock")) {
                out.add(Resource.parse(prefix + f.getName(), f.length()));
            }
        }
    }

    @Override
    public <R> R read(String name, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException {
        File f = new File(root, name);
        if (!f.isFile()) {
            throw new ResourceNotFoundException(name);
        }
        try (InputStream in = new FileInputStream(f)) {
            return fn.apply(in);
        }
    }

    @Override
    public <R> R write(String name, long size, ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            return fn.apply(out);
        }
    }

    @Override
    public void lock(boolean force) throws LockException {
        File lock = new File(root, ".lock");
        boolean created;
        try {
            created = lock.createNewFile();
        } catch (IOException e) {
            throw new LockException(e);
        }
        if (!created && !force) {
            throw new LockException("locked by another client");
        }
        locked = true;
    }

    @Override
    public void unlock() {
        if (locked) {
            new File(root, ".lock").delete();
            locked = false;
        }
    }
}

package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PermissionException;
import com.brilaro.wiz.exception.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import std.ExceptionalFunction;

/**
 * A remote store of named files ("packs/&lt;id&gt;", "wizmeta", "commits/&lt;name&gt;").
 */
public interface PathResourceAdapter {
    /**
     * A remote file: its name and size.
     */
    class Resource {
        private final String name;
        private final long size;

        private Resource(String name, long size) {
            this.name = name;
            this.size = size;
        }

        public static Resource parse(String name, long size) {
            return new Resource(name, size);
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }

    List<Resource> getResources() throws IOException, LockException, PermissionException;

    <R> R read(String name, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException, ResourceNotFoundException, LockException, PermissionException;

    <R> R write(String name, long size, ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException, LockException, PermissionException;
}

package de.brilaro.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The local disk as a virtual file system: a uri's path is the absolute path of the file.
 * Objects are built from the subclass's own nested subclass of {@link LocalFSDataObject} when it
 * declares one (constructor (AbsDataFileSystem, File, VFSURI, String, boolean)), else from
 * LocalFSDataObject itself. Listings are ordered by {@link #sortFiles(File[])}.
 */
public abstract class AbsLocalFileSystem extends AbsDataFileSystem {

    /**
     * Orders a directory listing in place.
     */
    protected abstract void sortFiles(File[] files);

    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (uri == null) {
            return null;
        }
        if (!uri.getUID().equals(getUID())) {
            throw new FileSystemException("uri not supported: " + uri);
        }
        File file = new File(uri.getPath());
        if (!file.exists()) {
            throw new FileSystemException("no such file: " + uri);
        }
        return create(file);
    }

    /**
     * Wraps a local file of this file system.
     */
    protected LocalFSDataObject create(File file) {
        File abs = file.getAbsoluteFile();
        VFSURI uri = VFSURI.create(getUID(), abs.getPath());
        String id = abs.getName().isEmpty() ? "/" : abs.getName();
        boolean container = abs.isDirectory();
        for (Class<?> nested : getClass().getDeclaredClasses()) {
            if (LocalFSDataObject.class.isAssignableFrom(nested)) {
                try {
                    Constructor<?> c = nested.getDeclaredConstructor(getClass(), AbsDataFileSystem.class, File.class,
                            VFSURI.class, String.class, boolean.class);
                    c.setAccessible(true);
                    return (LocalFSDataObject) c.newInstance(this, this, abs, uri, id, container);
                } catch (ReflectiveOperationException e) {
                    throw new FileSystemException("cannot create the data object of " + getClass(), e);
                }
            }
        }
        return new LocalFSDataObject(this, this, abs, uri, id, container);
    }

    /**
     * One local file or directory.
     */
    protected static class LocalFSDataObject implements VirtualDataObject, OperationCreate, OperationStreamRead,
            OperationStreamWrite, OperationDelete, OperationLocalFile, OperationMeta {
        private final AbsLocalFileSystem mFileSystem;
        private final AbsDataFileSystem mContext;
        private final File mFile;
        private final VFSURI mURI;
        private final String mId;
        private final boolean mContainer;
        private boolean mDestroyed;

        protected LocalFSDataObject(AbsLocalFileSystem fileSystem, AbsDataFileSystem context, File file, VFSURI uri,
                                    String id, boolean isContainer) {
            mFileSystem = fileSystem;
            mContext = context;
            mFile = file;
            mURI = uri;
            mId = id;
            mContainer = isContainer;
        }

        public File getFile() {
            return mFile;
        }

        public String getAbsolutePath() {
            return mFile.getAbsolutePath();
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            if (!mContainer) {
                throw new FileSystemException("not a container: " + mURI);
            }
            File[] files = mFile.listFiles();
            if (files == null) {
                throw new FileSystemException("cannot list " + mFile);
            }
            mFileSystem.sortFiles(files);
            List<VirtualDataObject> res = new ArrayList<>(files.length);
            for (File f : files) {
                res.add(mFileSystem.create(f));
            }
            return res;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return mURI;
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return mContainer;
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            File parent = mFile.getParentFile();
            return parent == null ? null : mFileSystem.create(parent);
        }

        @Override
        public <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException {
            if (!hasAbstraction(abstraction)) {
                throw new UnkownAbstractionException(this, abstraction);
            }
            return (E) this;
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> abstraction) {
            if (abstraction == OperationMeta.class || abstraction == OperationDelete.class
                    || abstraction == OperationLocalFile.class) {
                return true;
            }
            if (mContainer) {
                return abstraction == OperationCreate.class;
            }
            return abstraction == OperationStreamRead.class || abstraction == OperationStreamWrite.class;
        }

        @Override
        public VirtualFileSystem getContext() {
            return mContext;
        }

        @Override
        public VirtualDataObject getChild(String id) throws FileSystemException {
            if (!mContainer) {
                throw new FileSystemException("not a container: " + mURI);
            }
            File child = new File(mFile, id);
            return child.exists() ? mFileSystem.create(child) : null;
        }

        @Override
        public VirtualDataObject createChild(String id, boolean container) throws FileSystemException {
            if (!mContainer) {
                throw new FileSystemException("not a container: " + mURI);
            }
            File child = new File(mFile, id);
            if (child.exists()) {
                throw new FileSystemException("child " + id + " already contained");
            }
            try {
                boolean made = container ? child.mkdir() : child.createNewFile();
                if (!made) {
                    throw new FileSystemException("cannot create " + child);
                }
            } catch (IOException e) {
                throw new FileSystemException(e);
            }
            return mFileSystem.create(child);
        }

        @Override
        public InputStream readStream() throws IOException {
            if (mContainer) {
                throw new FileSystemException("not on a container");
            }
            return new FileInputStream(mFile);
        }

        @Override
        public OutputStream writeStream() throws IOException {
            if (mContainer) {
                throw new FileSystemException("not on a container");
            }
            return new FileOutputStream(mFile);
        }

        @Override
        public void delete() throws FileSystemException {
            delete(mFile);
            mDestroyed = true;
        }

        private static void delete(File f) {
            File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
            if (children != null) {
                for (File c : children) {
                    delete(c);
                }
            }
            if (!f.delete() && f.exists()) {
                throw new FileSystemException("cannot delete " + f);
            }
        }

        @Override
        public long getLastModified() {
            return mFile.lastModified();
        }

        @Override
        public long getBlobSize() throws FileSystemException {
            return mContainer ? 0 : mFile.length();
        }

        @Override
        public void destroy() throws Exception {
            mDestroyed = true;
        }

        @Override
        public boolean isDestroyed() {
            return mDestroyed;
        }

        @Override
        public String toString() {
            return mURI.toString();
        }
    }
}

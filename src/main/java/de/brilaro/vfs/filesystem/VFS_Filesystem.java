/*
 * A singleton local file system with the UID "local-fs". It adds two things to its local base
 * class: a node type for plain files, and the ordering used to sort directory listings. Each file
 * node decides once, from its path's extension, whether it is an image or a JPEG, and uses that to
 * report the operations it supports. It also lazily caches the image size, in plain and rotated
 * form, and the EXIF attributes it gets from the bitmap factory.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.AbsDataFileSystem;
import de.brilaro.vfs.AbsLocalFileSystem;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCRUD;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationReadExif;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class VFS_Filesystem extends AbsLocalFileSystem {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static VFS_Filesystem sInstance = new VFS_Filesystem();
    private Comparator<File> mFileComparator;

    private VFS_Filesystem() {
        // The default order compares names with String.compareTo, which is case-sensitive, so
        // "B.txt" sorts before "a.txt" because 'B' is 66 and 'a' is 97.
        mFileComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        };
    }

    public static VFS_Filesystem getInstance() {
        return sInstance;
    }

    protected class VirtualDataObject_File extends AbsLocalFileSystem.LocalFSDataObject implements OperationLocalFile
            , OperationStreamRead, OperationStreamWrite, OperationDelete, OperationImageSize, OperationReadExif,
            OperationCreate, OperationCRUD, OperationMeta {

        private Map<String, String> mExifAttributes;
        private Dimension mImageSizePhysical;
        private Dimension mImageSizeRotated;
        /**
         * Null until isImage first runs; mIsJpg holds a meaningful value only after that first
         * run.
         */
        private Boolean mIsImage;
        private boolean mIsJpg = false;

        protected VirtualDataObject_File(AbsDataFileSystem context, File file, VFSURI uri, String id, boolean isContainer) {
            super(VFS_Filesystem.this, context, file, uri, id, isContainer);
        }

        public <E> E getAbstraction(Class<E> jeClass) throws UnkownAbstractionException {
            if (!hasAbstraction(jeClass)) {
                throw new UnkownAbstractionException(this, jeClass);
            }
            return (E) this;
        }


        @Override
        public <E> boolean hasAbstraction(Class<E> e) {
            // On top of what the base class reports, image size is offered only for png, jpg and
            // jpeg paths and EXIF only for jpg and jpeg paths. The other operations listed are
            // offered for every node, containers included.
            return super.hasAbstraction(e)
                    || e == OperationImageSize.class && isImage()
                    || e == OperationCRUD.class
                    || e == OperationReadExif.class && isJpg()
                    || e == OperationLocalFile.class
                    || e == OperationStreamRead.class
                    || e == OperationStreamWrite.class
                    || e == OperationDelete.class;
        }

        private boolean isJpg() {
            // isImage runs first because it fills mIsJpg, which stays false until then.
            if (!isImage()) {
                return false;
            }

            return mIsJpg;
        }

        private boolean isImage() {
            if (mIsImage != null) {
                return mIsImage;
            }

            // Only the trailing letters of the lower-cased path are compared and no dot is
            // required, so "photo.JPG" counts as a JPEG.
            String path = getFile().getAbsolutePath().toLowerCase();
            mIsJpg = path.endsWith("jpg") || path.endsWith("jpeg");
            mIsImage = mIsJpg || path.endsWith("png");
            return mIsImage;
        }


        /**
         * Asks the bitmap factory once and caches the result. A failure is wrapped in
         * FileSystemException and nothing is cached, so the next call asks again.
         */
        public Dimension getImageSize() {
            try {
                if (mImageSizePhysical == null) {
                    mImageSizePhysical = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), false);
                }
                return mImageSizePhysical;
            } catch (Exception e) {
                throw new FileSystemException(e);
            }
        }

        /**
         * Same caching as getImageSize, but the flag is true and the result goes in its own field,
         * so both sizes can be cached side by side.
         */
        public Dimension getImageSizeRotated() {
            try {
                if (mImageSizeRotated == null) {
                    mImageSizeRotated = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(getAbsolutePath(), true);
                }
                return mImageSizeRotated;
            } catch (Exception e) {
                throw new FileSystemException(e);

            }
        }

        /**
         * An IOException is printed and replaced by an empty map, which is then cached, so a
         * failed read is not tried again.
         */
        public Map<String, String> getExifAttributes() {
            if (mExifAttributes == null) {
                try {
                    mExifAttributes = BitmapFactoryFactory.getInstance().getBitmapFactory().readExifAttributes(getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    mExifAttributes = new TreeMap<>();
                }
            }

            return mExifAttributes;
        }

    }

    /**
     * Sorts the array in place with whatever comparator setFileComparator last installed.
     */
    protected void sortFiles(File[] files) {
        Arrays.sort(files, mFileComparator);
    }

    public void setFileComparator(Comparator<File> fileComparator) {
        mFileComparator = fileComparator;
    }


    public String getUID() {
        return "local-fs";
    }
}

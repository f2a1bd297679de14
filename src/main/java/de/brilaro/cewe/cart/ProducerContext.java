/*
 * Holds the shared settings and working directory for one production run: resources, the project,
 * output hints, a text cache and a data source pool merged from the project's pool. It names new
 * files in the base directory using a counter that starts at the number of entries already there.
 * newFile(Id) and newSplitFile read a blob through the pool and write it to disk, the latter in
 * pieces of up to 1 MiB while reporting progress. Progress and interruption calls are all
 * forwarded to the delegate given at construction.
 */
package de.brilaro.cewe.cart;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.model.Split;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.lang.Interruptable;
import de.brilaro.core.lang.ProgressCallback;

import io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

public class ProducerContext implements Interruptable, ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>
{
    /**
     * Not set by the constructor, so this stays null until setProductionDensity is called.
     */
    private Scalar<Scalar.UnitDensity> mProductionDensity;
    private File                       mBase;
    /**
     * Shared by every newFile overload and newSplitFile; incrementAndGet gives each call its own
     * number, even across threads.
     */
    private AtomicInteger              mCounter;
    private float                      mHintOverscale;
    private FileType                   mHintFileType;
    private int                        mHintCompressionQuality;
    private CWResources                mCWResources;
    private CWProject<?>               mProject;
    private ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>
                                mProgressDelegate;
    private Map<String, TxTObject> mProductionCache;
    private boolean                mProduceTextAsPDF;
    private DataSourcePool         pool;

    public ProducerContext(CWResources pResources, Map<String, TxTObject> productionCache, CWProject<?> pProject,
                           File pBase, float pHintOverscale, FileType pHintType, int pHintQuality,
                           ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> pProgressDelegate,
                           boolean produceTextAsPDF)
    {
        mBase = pBase;
        // list() returns null when the base is not a readable directory, and numbering then starts
        // from 0. Example: a base holding 3 entries makes the first newFile(FileType.PNG) return
        // "4.png".
        int len = mBase.list() == null ? 0 : mBase.list().length;
        mCounter = new AtomicInteger(len);
        mHintOverscale = pHintOverscale;
        mHintFileType = pHintType;
        mHintCompressionQuality = pHintQuality;
        mCWResources = pResources;
        mProject = pProject;
        mProgressDelegate = pProgressDelegate;
        mProductionCache = productionCache;
        mProduceTextAsPDF = produceTextAsPDF;
        // Every read in this class goes through this merged pool, which is backed by the VFS
        // cache.
        pool = DataSourcePool.merge(pProject.getDSPool());
        pool.setCache(VFS.getCache());

    }

    public boolean isProduceTextAsPDF()
    {
        return mProduceTextAsPDF;
    }

    public CWResources getCWResources()
    {
        return mCWResources;
    }

    public DataSourcePool getVFSPool()
    {
        return pool;
    }

    public CWProject<?> getProject()
    {
        return mProject;
    }

    public Scalar<Scalar.UnitDensity> getProductionDensity()
    {
        return mProductionDensity;
    }

    public void setProductionDensity(Scalar<Scalar.UnitDensity> pProductionDensity)
    {
        mProductionDensity = pProductionDensity;
    }

    public Map<String, TxTObject> getProductionCache()
    {
        return mProductionCache;
    }

    @Override
    public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress pProgress)
    {
        // Forwarded as is, so a null delegate fails here and in both methods below.
        mProgressDelegate.notifyProgress(pProgress);
    }

    @Override
    public boolean isInterrupted()
    {
        return mProgressDelegate.isInterrupted();
    }

    @Override
    public void interrupt()
    {
        mProgressDelegate.interrupt();
    }

    public File newFile(Id uri) throws IOException
    {
        if (uri == null)
        {
            throw new IllegalArgumentException("cannot create a new file based on a null-uri");
        }
        // The type comes from the Id's last segment, not the display name. Since isType
        // lowercases, "photo.JPG" is detected as JPG.
        String name = uri.getLastSegment();
        FileType typ = FileType.detectType(name);
        if (typ == null)
        {
            throw new RuntimeException("cannot detect type " + name);
        }

        // The numbered target file is reserved first, then the blob's stream is copied into it;
        // the read's result is passed to UtilCheck.unwrap.
        File file = newFile(typ);

        UtilCheck.unwrap(DS.read(getVFSPool(), uri, ( pStream -> Streams.writeFile(file, out -> Result.ok(Streams.transfer(pStream, out))) )));


        return file;
    }

    public File newFile(FileType type)
    {
        // The number comes first, then the extension, for example "5.pdf".
        return new File(mBase, mCounter.incrementAndGet() + type.getExtension());
    }

    public File newFile(String pPrefix)
    {
        // The argument is appended after the number, so an argument of "_a.txt" yields a name like
        // "6_a.txt".
        return new File(mBase, mCounter.incrementAndGet() + pPrefix);
    }

    public Splits newSplitFile(Id uri, final XTCIFulfillmentProcessor.ProducerProgress progress) throws IOException
    {
        // Split files take their suffix from the display name if one is set, otherwise from the
        // Id's last segment.
        String name = getName(uri);
        final String type = UtilFile.getExt(name);
        DTO meta = UtilCheck.unwrap(DS.get(getVFSPool(), uri));
        final Splits s = new Splits();
        s.setSplits(new ArrayList<Split>());
        final long total;
        // total is used only as the denominator of the progress percentage, so without a progress
        // object it stays 1.
        if (progress != null)
        {
            // fall back to 1 if the blob size is unknown
            long t = (long) meta.get(DTBlobSize.class, -1L);
            if (t <= 0)
            {
                t = 1;
            }
            total = t;
        } else
        {
            total = 1L;
        }

        return UtilCheck.unwrap(DS.read(getVFSPool(), uri, ( pStream -> {

            // Each read becomes one split file, so a split holds at most 1 MiB and can be smaller
            // when the stream returns a short read.
            final int bufferSize = 1048576;
            byte[] buf = new byte[bufferSize];
            int no = 0;
            long done = 0;
            int r = 0;
            r = pStream.read(buf);
            while (r != -1)
            {
                // On interruption, the splits written so far are returned as a successful result
                // and the rest of the stream is not read.
                if (isInterrupted())
                {
                    return Result.ok(s);
                }
                done += r;
                // Named from the counter, "_", the split index, then the type suffix, so splits
                // sort by index within one call.
                final File file = new File(mBase, mCounter.incrementAndGet() + "_" + no + type);
                final FileOutputStream out = new FileOutputStream(file);
                try
                {
                    out.write(buf, 0, r);
                } finally
                {
                    out.close();
                }
                Split ss = new Split();
                ss.setFilename(file.getAbsolutePath());
                ss.setNo(no);
                // Records only the bytes from this read, not the buffer size.
                ss.setFilesize(r);
                s.getSplits().add(ss);
                if (progress != null)
                {
                    // done/total*100 is reported after each split. Example: a 1.5 MiB blob read as
                    // 1 MiB then 0.5 MiB reports about 66.7 and then 100.
                    notifyProgress(progress.setProgress((float) done / (float) total * 100));
                }
                r = pStream.read(buf);
                no++;
            }
            return Result.ok(s);
        } )));
    }

    public String getName(Id pUri) throws IOException
    {
        DTO meta = UtilCheck.unwrap(DS.get(getVFSPool(), pUri));
        // A display name in the metadata wins over the Id's last segment.
        String name = meta.get(DTDisplayName.class, null);
        if (name != null)
        {
            return name;
        }
        return pUri.getLastSegment();
    }

    /**
     * This is a heuristical approach which uses the name to identify the file in order to get reused.
     */
    public File reuseFile(String name, FileType typ)
    {
        // A null name becomes empty, so every null or empty name maps to the same file.
        if (name == null)
        {
            name = "";
        }
        // Equal names with the same type always map to the same path, which is what lets earlier
        // output be found and reused. getBytes uses the platform default charset.
        String hash = UtilHash.getSHA1(name.getBytes());
        return new File(mBase, hash + typ.getExtension());
    }

    /**
     * 1.0f means no overscale
     * <p>
     * 1.2f means 20% overscale
     */
    public float getHintOverscale()
    {
        return mHintOverscale;
    }

    public FileType getHintFileType()
    {
        return mHintFileType;
    }

    public int getHintCompressionQuality()
    {
        return mHintCompressionQuality;
    }

    /**
     * File kinds this context can name or detect, each with its lowercase, dot-prefixed extension.
     */
    public static enum FileType
    {
        PNG(".png"),
        JPG(".jpg"),
        PDF(".pdf"),
        SVG(".svg"),
        RCWX(".rcwx");
        private String ext;

        private FileType(String ext)
        {
            this.ext = ext;
        }

        public String getExtension()
        {
            return ext;
        }

        public boolean isType(String pURI)
        {
            if (pURI == null)
            {
                return false;
            }
            // Matching is a case-insensitive suffix test, because the stored extensions are
            // lowercase.
            return pURI.toLowerCase().endsWith(ext);
        }

        public static FileType detectType(String pUri)
        {
            // Returns the first match in declaration order, or null when no extension matches.
            for (FileType t : FileType.values())
            {
                if (t.isType(pUri))
                {
                    return t;
                }
            }
            return null;
        }
    }
}

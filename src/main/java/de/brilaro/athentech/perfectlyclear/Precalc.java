/*
 * Holds a native analysis of an image together with its width and height, and supplies it from a
 * key-value cache when it can. getPrecalc first tries a cache entry keyed by the source id, a
 * modification stamp and the output size. On a miss, or when loading throws IOException, it
 * decodes the source at the given scale, runs the native analysis and stores the result. destroy
 * frees the native buffer once, and getData fails after that.
 */
package de.brilaro.athentech.perfectlyclear;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.Pointer;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.SurrogatePointer;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterContext;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTRevision;

class Precalc {
	/**
	 * Set by destroy; stops a second free and any later getData.
	 */
	private boolean mDestroyed;
	private int mWidth;
	private int mHeight;
	private ByteBuffer mData;
	/**
	 * True when the buffer is registered with MemoryManager and must be freed through it; every
	 * creation in this code passes true.
	 */
	private boolean mNeedsNativeDeallocation;

	Precalc(int w, int h, ByteBuffer data, boolean needsNativeMem) {
		this.mWidth = w;
		this.mHeight = h;
		this.mData = data;
		this.mNeedsNativeDeallocation = needsNativeMem;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public ByteBuffer getData() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed");
		}
		return mData;
	}

	public static Precalc getPrecalc(String jkvcAlias, FilterContext<?>.Origin origin, Dimension dim, Scale scale) {
		Precalc p = null;
		try {
			p = loadFromCache(jkvcAlias, origin.getSourceDataObject(), dim, scale);
		} catch (IOException e) {
			// Only IOException is logged and treated as a miss; other exceptions from loading
			// propagate.
			LoggerFactory.getLogger(Precalc.class).warn("unexpected failure to load from cache", e);
		}

		if (p == null) {
			// cache miss, do the real calculation
			p = calculate(origin, scale);

			// Called even without an alias; saveToCache then returns at once.
			saveToCache(jkvcAlias, origin.getSourceDataObject(), dim, scale, p);

		}

		return p;
	}

	/**
	 * Synchronized and guarded by the flag because finalize may call it again on another thread.
	 */
	public synchronized void destroy() {
		if (mDestroyed) {
			return;
		}
		mDestroyed = true;
		if (mNeedsNativeDeallocation) {
			// The buffer is freed by its address and capacity, the same span registered at
			// allocation.
			long address = MemoryManager.getAddress(mData);
			Pointer p = new Pointer(address, mData.capacity());
			MemoryManager.free(p);
		} else {
			mData = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	private static Precalc calculate(FilterContext<?>.Origin origin, Scale scale) {
		IBitmap originBitmap = null;
		try {
			// The source is decoded already scaled. Any failure is wrapped in a RuntimeException,
			// and the decoded bitmap is destroyed in all cases because the analysis lives in its
			// own buffer.
			originBitmap = UtilBitmap
					.decodeBitmap(AndroidGraphics.getInstance(), origin.getSourceAccess(), origin
							.getSourceDataObject().get(DTId.class).get(), scale).get();
			return calculate(originBitmap);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} finally {
			if (originBitmap != null) {
				originBitmap.destroy();
			}
		}
	}

	private static Precalc calculate(IBitmap bitmap) {
		ByteBuffer bb = bitmap.lockData();
		try {
			int bytesPerPixel = bitmap.getPixelFormat().getBitsPerPixel() / 8;

			ByteBuffer data = com.athentech.imaging.PerfectlyClearPro.CalcImageParamDirectBuffer(bitmap.getWidth(),
					bitmap.getHeight(), bytesPerPixel, bitmap.getWidth() * bytesPerPixel,
					PerfectlyClearPro.PIXEL_FORMAT, bb);

			// Registers the native-returned buffer with MemoryManager so that destroy can free it
			// like cache-loaded buffers.
			MemoryManager.malloc(SurrogatePointer.create(data, data.capacity()));
			return new Precalc(bitmap.getWidth(), bitmap.getHeight(), data, true);
		} finally {
			bitmap.unlockData();
		}

	}

	/**
	 * Hashes the id's hashCode, the stamp, and the width and height of d after scaling, so another
	 * output size gives another key.
	 */
	private static String getKey(DTO dto, Dimension d, Scale scale) {
		Dimension out = scale.apply(d);
		HashCalculator hc = Objects.getHashCalculator();
		String id = dto.get(DTId.class).get().toString();
		
		// if no lastmod is present, fall back to the hash of the revision
		long lastmod = dto.get(DTLastMod.class).isOk() ? dto.get(DTLastMod.class).get():dto.get(DTRevision.class).get().hashCode();
		hc.update(id.hashCode());
		hc.update(lastmod);
		hc.update(out.getWidth());
		hc.update(out.getHeight());
		return hc.getHash();

	}

	private static Precalc loadFromCache(String jkvcAlias, DTO dto, Dimension dim, Scale scale)
			throws IOException {
		if (jkvcAlias == null) {
			return null;
		}

		Session session = SessionManager.createSession(jkvcAlias);
		try {
			String key = getKey(dto, dim, scale);
			de.brilaro.jkvc.Result r = session.get(key);
			if (r == null) {
				return null;
			}

			int width = r.getInteger("w");
			int height = r.getInteger("h");
			int len = r.getInteger("l");
			// Allocates exactly the stored length; reading the bytes should advance the position
			// to the capacity.
			ByteBuffer bb = MemoryManager.malloc(len).asByteBuffer();
			r.getBytes("d", bb);

			// A short read leaves position below capacity. The buffer is freed and an IOException
			// is thrown, so getPrecalc recomputes.
			if (bb.capacity() != bb.position()) {
				MemoryManager.free(new Pointer(MemoryManager.getAddress(bb), bb.capacity()));
				throw new IOException("data buffer inconsistent");
			}

			return new Precalc(width, height, bb, true);

		} finally {
			// The session is closed on every path, including misses and failures.
			session.close();
		}
	}

	private static void saveToCache(String jkvcAlias, DTO dto, Dimension dim, Scale scale, Precalc p) {
		if (jkvcAlias == null) {
			return;
		}

		String key = getKey(dto, dim, scale);

		Session session = SessionManager.createSession(jkvcAlias);
		try {
			((Buffer) p.mData).clear();
			Entry e = new Entry();
			e.setInt("w", p.mWidth);
			e.setInt("h", p.mHeight);
			e.setInt("l", p.mData.capacity());
			e.setByteBuffer("d", p.mData);

			session.put(key, e);
		} finally {
			session.close();
		}
	}
}

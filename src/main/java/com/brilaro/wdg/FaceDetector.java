package com.brilaro.wdg;

import com.brilaro.wdg.internal.Native;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilIO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FaceDetector can detect faces in a greyscale-bitmap.
 */
public class FaceDetector {

	/**
	 * The quality specifier can be used to tell the {@link FaceDetector}, whether it
	 * should do some fast or a precise detection run.
	 */
	public enum QualitySpecifier {
		QUALITY_FAST("RFFspeed_501.bmd"), QUALITY_STANDARD("RFFstd_501.bmd"), QUALITY_PRECISE("RFFprec_501.bmd");

		private String dataFile;

		QualitySpecifier(String dataFile) {
			this.dataFile = dataFile;
		}

		String getDataFileName() {
			return dataFile;
		}
	}

	/**
	 * Interface for a single face, that a {@link FaceDetector} has recognized.
	 */
	public interface Face {

		boolean approved();

		float confidence();

		int height();

		int width();

		int x();

		int x2();

		int y();

		int y2();
	}

	private int mMaxFaces;

	private byte[] mBWBuffer;
	private int mWidth;
	private int mHeight;

	private long mSDK;
	private long mDCR;
	private long mFD;
	private float[] mFaceParams;
	private int mNumFaces;
	private final long ptrBmd;
	private final int bmdLength;
	/**
	 * Holds the direct buffer for the detector's lifetime, so the memory behind ptrBmd stays
	 * reachable while native code reads it.
	 */
	private ByteBuffer bmdBuffer;

	/**
	 * Creates a new FaceDetector using a {@link QualitySpecifier#QUALITY_STANDARD}
	 * quality.
	 * 
	 * @throws IOException
	 *             Is thrown if the necessary data file cannot be read or transfered.
	 */
	public FaceDetector() throws IOException {
		this(QualitySpecifier.QUALITY_STANDARD);
	}

	/**
	 * Creates a new FaceDetector using the given quality.
	 * 
	 * @param quality
	 *            The quality to be used.
	 * @throws IOException
	 *             Is thrown if the necessary data file cannot be read or transfered.
	 */
	public FaceDetector(QualitySpecifier quality) throws IOException {
		String name = quality.getDataFileName();
		// Every instance reads its own copy of the data file for the chosen quality.
		InputStream istr = FaceDetector.class.getResourceAsStream("/com/brilaro/wdg2api/" + name);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			UtilIO.transfer(istr, baos);
			// A direct buffer is used so its address can be handed to native code. Its capacity
			// equals the file size, so bmdLength is the file length.
			bmdBuffer = ByteBuffer.allocateDirect(baos.getSize());
			bmdBuffer.put(baos.getBackingBuffer(), 0, baos.getSize());
			ptrBmd = MemoryManager.getAddress(bmdBuffer);
			bmdLength = bmdBuffer.capacity();
		} finally {
			istr.close();
		}
	}

	/**
	 * Detect faces and return the number of detected faces. If there are any, they
	 * can be queried with {@link #getFace(int)}.
	 * 
	 * @param bitmap
	 *            Bitmap to search faces in.
	 * @return The number of detected faces.
	 */
	public int detect(IBitmap bitmap) {
		if (bitmap.getPixelFormat() != PixelFormat.N8) {
			throw new IllegalArgumentException("just 8bit grayscale is supported");
		}
		if ((bitmap.getWidth() & 0x01) != 0) {
			throw new IllegalArgumentException("the width of the input-bitmap MUST be EVEN");
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each lock is paired with the unlockData call in the finally block, even when detection
		// throws.
		long ptrBuffer = MemoryManager.getAddress(bitmap.lockData());
		// Results are reset first, so a failed run never leaves the previous run's faces visible.
		mNumFaces = 0;
		mFaceParams = null;
		// Handles start at 0, so the finally block destroys only the handles that were actually
		// created.
		long sdk = 0;
		long drc = 0;
		long fd = 0;
		try {
			sdk = nativeCreateSDK(width, height);
			drc = nativeCreateDCR(sdk);
			// The argument 5 is maxNumberOfFaces, which caps the faces reported by a single run.
			fd = nativeCreateFD(width, height, 5, ptrBmd, bmdLength, sdk);

			Logger log = LoggerFactory.getLogger(getClass());
			log.debug("pointer buffer: {}", ptrBuffer);
			log.debug("pointer sdk: {}", sdk);
			log.debug("pointer bmd: {}", ptrBmd);
			log.debug("bmd length: {}", bmdLength);
			log.debug("drc: {}", drc);
			log.debug("fd: {}", fd);

			mNumFaces = nativeDetect(ptrBuffer, sdk, drc, fd, width, height);
			if (mNumFaces > 0) {
				mFaceParams = allocateFaceParams(mNumFaces);
				int transferedFaces = nativeGetDetectedFacesParams(drc, fd, mFaceParams);
				// A short transfer is only logged. The count keeps the native value, and getFace
				// still offers that many faces.
				if (transferedFaces != mNumFaces) {
					log.error("FaceDetector recognized " + mNumFaces + " faces, but we could only transfer " + transferedFaces
							+ " to java...");
				}
			} else {
				mFaceParams = null;
			}
			log.debug("num of faces: {}", mNumFaces);
		} finally {
			bitmap.unlockData();
			// Handles are destroyed in the reverse order of their creation.
			if (fd != 0) {
				nativeDestroyFD(fd);
			}
			if (drc != 0) {
				nativeDestroyDCR(drc);
			}
			if (sdk != 0) {
				nativeDestroySDK(sdk);
			}
		}
		return mNumFaces;
	}

	/**
	 * Returns the number of detected faces.
	 * 
	 * @return Number of detected faces.
	 */
	public int getFaceCount() {
		return mNumFaces;
	}

	/**
	 * Returns the {@link Face} at the given index.
	 * 
	 * @param index
	 *            The index to query the {@link Face} for.
	 * @return A {@link Face} instance at the given index or null if the given index
	 *         is not below the number of detected faces.
	 */
	public Face getFace(int index) {
		// Indices refer to the most recent detect call. An index equal to or above the count
		// returns null.
		if (index < mNumFaces) {
			return new FaceImpl(index, mFaceParams);
		} else {
			return null;
		}

	}

	private float[] allocateFaceParams(int count) {
		// six values per face: confidence, approved, x, y, x2, y2
		return new float[6 * count];
	}

	private static class FaceImpl extends FaceBase {

		int mOffset;
		float[] mFaceParams;

		FaceImpl(int face, float[] faceParams) {
			super();
			// Six floats per face. For example, face 2 reads slots 12 to 17.
			mOffset = face * 6;
			mFaceParams = faceParams;
		}

		@Override
		public float confidence() {
			return mFaceParams[mOffset + 0];
		}

		@Override
		public boolean approved() {
			// Any non-zero value counts as approved.
			return mFaceParams[mOffset + 1] != 0;
		}

		@Override
		public int x() {
			// The cast truncates toward zero, so 10.9 becomes 10.
			return (int) mFaceParams[mOffset + 2];
		}

		@Override
		public int y() {
			return (int) mFaceParams[mOffset + 3];
		}

		@Override
		public int x2() {
			return (int) mFaceParams[mOffset + 4];
		}

		@Override
		public int y2() {
			return (int) mFaceParams[mOffset + 5];
		}

	}

	private static abstract class FaceBase implements Face {

		@Override
		public int height() {
			// The result is derived from the corners. For example, y=40 and y2=100 give a height
			// of 60.
			return y2() - y();
		}

		@Override
		public int width() {
			return x2() - x();
		}
	}
	
	static{
		// Runs once during class initialization, before any native method here can be called.
		Native.ensure();
	}

	private static long nativeCreateSDK(int width, int height) { return com.brilaro.wdg.internal.NativeFaceDetector.createSDK(width, height); }

	private static long nativeCreateDCR(long sdk) { return com.brilaro.wdg.internal.NativeFaceDetector.createDCR(sdk); }

	private static long nativeCreateFD(int width, int height, int maxNumberOfFaces, long bmdBuffer, int bmdLen, long sdk) { return com.brilaro.wdg.internal.NativeFaceDetector.createFD(width, height, maxNumberOfFaces, bmdBuffer, bmdLen, sdk); }

	private static int nativeDetect(long buffer, long sdk, long drc, long fd, int width, int height) { return com.brilaro.wdg.internal.NativeFaceDetector.detect(buffer, sdk, drc, fd, width, height); }

	private static void nativeDestroySDK(long sdk) { com.brilaro.wdg.internal.NativeFaceDetector.destroySDK(sdk); }

	private static void nativeDestroyDCR(long drc) { com.brilaro.wdg.internal.NativeFaceDetector.destroyDCR(drc); }

	private static void nativeDestroyFD(long fd) { com.brilaro.wdg.internal.NativeFaceDetector.destroyFD(fd); }

	private static int nativeDetectedFacesCount(long drc) { return com.brilaro.wdg.internal.NativeFaceDetector.detectedFacesCount(drc); }

	private static int nativeGetDetectedFacesParams(long drc, long fd, float[] result) { return com.brilaro.wdg.internal.NativeFaceDetector.getDetectedFacesParams(drc, fd, result); }

}

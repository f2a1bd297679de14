/*
 * Encodes and decodes bitmaps in the raw format described below. Pixel bytes move between the
 * bitmap's locked buffer and the stream either unchanged or through a deflate stream whose level
 * equals the mode. Both decode methods start with Header.parse, and the pixel copy depends on that
 * parse consuming exactly the header bytes from the same stream. Decoding returns null for a bad
 * header, an unknown mode or an IO failure, while encoding raises EncodingException.
 */
package com.brilaro.wdg.codec;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.LoggerFactory;

/**
 * Raw bitmap codec.
 * Header looks like
 * [00]4       MAGIC 'wdyr'
 * [04]4       VERSION
 * [08]4       WIDTH
 * [0C]4       HEIGHT
 * [10]4       PIXELFORMAT
 * [14]4       MODE (0: no compression, 1-9: deflater with that level)
 * [18]*       data stream
 */
public class CodecWDYR implements ImageCodec {
    public static final int MODE_NOCOMPRESSION = 0;
    /**
     * Packs the four bytes big-endian, the same order DataInputStream.readInt uses, so 'w' must be
     * the first byte in the stream.
     */
    private static final int MAGIC = getInt((byte) 'w', (byte) 'd', (byte) 'y', (byte) 'r');

    @Override
    public IBitmap decode(IGraphics graphics, InputStream inputStream) {
        // Kept outside the try so the catch can destroy a partly filled bitmap.
        IBitmap ret = null;
        try {
            final Header hdr = Header.parse(inputStream);
            if (hdr == null) {
                return null;
            }

            // The header's version and pixelFormat are not consulted here; the size of the buffer
            // that createBitmap returns decides how many bytes are read.
            ret = graphics.createBitmap(hdr.width, hdr.height);
            // Levels 1 to 9 all decode with the same Inflater, since the level only affects how
            // the stream was written.
            switch (hdr.encoding) {
                case MODE_NOCOMPRESSION:
                    read(ret, inputStream);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: // Deflater
                    decompressWithDeflater(ret, inputStream);
                    break;
                default:
                    return null;
            }

            return ret;
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to decode bitmap", e);
            if (ret != null) {
                ret.destroy();
            }
        }

        return null;
    }

    @Override
    public ImageInfo decode(InputStream inputStream) {
        Header hdr = Header.parse(inputStream);
        if (hdr == null) {
            return null;
        }

        return new ImageInfo(new Dimension(hdr.width, hdr.height));
    }


    @Override
    public void encode(IBitmap bitmap, OutputStream outputStream, int mode) throws EncodingException {
        Header hdr = new Header();
        hdr.width = bitmap.getWidth();
        hdr.height = bitmap.getHeight();
        hdr.encoding = mode;
        hdr.pixelFormat = bitmap.getPixelFormat().getId();
        // The version is fixed at 1, and the mode doubles as both the header's encoding value and
        // the deflater level.
        hdr.version = 1;
        try {
            hdr.write(outputStream);
            switch (mode) {
                case MODE_NOCOMPRESSION:
                    write(bitmap, outputStream);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    compressWithDeflater(bitmap, outputStream, mode);
                    break;
                default:
                    throw new EncodingException("unssupported mode " + mode);
            }

        } catch (IOException e) {
            throw new EncodingException(e);
        }

    }

    /**
     * Feeds the locked buffer through tmp in chunks. With 10000 bytes left and a 4096-byte tmp,
     * the chunks are 4096, 4096 and 1808. finish writes the deflate trailer but leaves
     * outputStream open for the caller. end releases the Deflater's native memory, which closing
     * the stream would not do for a Deflater passed in from outside.
     */
    private void compressWithDeflater(IBitmap bitmap, OutputStream outputStream, int mode) throws IOException {
        final Deflater deflater = new Deflater(mode);
        final DeflaterOutputStream dos = new DeflaterOutputStream(outputStream, deflater);

        final ByteBuffer data = bitmap.lockData();
        try {
            final byte[] tmp = new ImageDecoderOptions().getTmpStorage();
            while (data.hasRemaining()) {
                int numRead = Math.min(data.remaining(), tmp.length);
                data.get(tmp, 0, numRead);
                dos.write(tmp, 0, numRead);
            }
            dos.flush();
            dos.finish();
        } finally {
            bitmap.unlockData();
            deflater.end();
        }
    }

    private void decompressWithDeflater(IBitmap ret, InputStream inputStream) throws IOException {
        final Inflater inflater = new Inflater();
        final InflaterInputStream dis = new InflaterInputStream(inputStream, inflater);
        final ByteBuffer data = ret.lockData();
        try {
            final byte[] tmp = new ImageDecoderOptions().getTmpStorage();
            // The loop stops early when the inflater reaches end of stream. The remaining check
            // below then turns a short stream into an IOException, and decode destroys the bitmap.
            while (data.hasRemaining()) {
                int numWanted = Math.min(data.remaining(), tmp.length);
                int numRead = dis.read(tmp, 0, numWanted);
                if (numRead == -1) {
                    break;
                }
                data.put(tmp, 0, numRead);

            }
            if (data.hasRemaining()) {
                throw new IOException("image is truncated");
            }
        } finally {
            ret.unlockData();
            inflater.end();
        }
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending. For example, getInt(0x12, 0x34,
     * 0x56, 0x78) gives 0x12345678.
     */
    private static int getInt(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 0);
    }

    private void read(IBitmap ret, InputStream inputStream) throws IOException {


        // A file channel shares its position with its FileInputStream, so it reads on directly
        // after the header into the locked buffer without copying through tmp.
        if (inputStream instanceof FileInputStream) {
            final FileChannel channel = ((FileInputStream) inputStream).getChannel();
            final ByteBuffer data = ret.lockData();
            try {
                while (data.hasRemaining()) {
                    // A single channel read may fill only part of the buffer, so the loop repeats
                    // until the buffer is full or the file ends.
                    if (channel.read(data) == -1) {
                        break;
                    }
                }
                if (data.hasRemaining()) {
                    throw new IOException("image is truncated");
                }
            } finally {
                ret.unlockData();
            }
        } else { // slow path
            final ByteBuffer data = ret.lockData();
            try {
                final byte[] tmp = new ImageDecoderOptions().getTmpStorage();
                while (data.hasRemaining()) {
                    int numWanted = Math.min(data.remaining(), tmp.length);
                    int numRead = inputStream.read(tmp, 0, numWanted);
                    if (numRead == -1) {
                        break;
                    }
                    data.put(tmp, 0, numRead);

                }
                if (data.hasRemaining()) {
                    throw new IOException("image is truncated");
                }
            } finally {
                ret.unlockData();
            }
        }
    }

    private void write(IBitmap ret, OutputStream outputStream) throws IOException {


        // The channel writes straight from the locked buffer at the stream's current position,
        // which is right after the header.
        if (outputStream instanceof FileOutputStream) {
            final FileChannel channel = ((FileOutputStream) outputStream).getChannel();
            final ByteBuffer data = ret.lockData();
            try {
                channel.write(data);
            } finally {
                ret.unlockData();
            }
        } else { // slow path
            final ByteBuffer data = ret.lockData();
            try {
                final byte[] tmp = new ImageDecoderOptions().getTmpStorage();
                while (data.hasRemaining()) {
                    int numWanted = Math.min(data.remaining(), tmp.length);
                    data.get(tmp, 0, numWanted);
                    outputStream.write(tmp, 0, numWanted);
                }

            } finally {
                ret.unlockData();
            }
        }
    }


    private static class Header {
        int version;
        int width;
        int height;
        int pixelFormat;
        int encoding;

        /**
         * Returns null for a wrong magic value, a stream shorter than the header (the IOException
         * is swallowed), or a non-positive width or height. It also returns null when width times
         * height exceeds Integer.MAX_VALUE: the product is computed in long so that, for example,
         * 65536 by 65536 gives 2^32 and is rejected instead of overflowing. The encoding value is
         * not range-checked here; decode handles it.
         */
        static Header parse(InputStream inputStream) {
            final DataInputStream dis = new DataInputStream(inputStream);
            try {
                final int magic = dis.readInt();
                if (magic != MAGIC) {
                    return null;
                }

                final Header ret = new Header();
                ret.version = dis.readInt();
                ret.width = dis.readInt();
                ret.height = dis.readInt();
                ret.pixelFormat = dis.readInt();
                ret.encoding = dis.readInt();
                if (ret.width <= 0 || ret.height <= 0 || (long) ret.width * (long) ret.height > Integer.MAX_VALUE) {
                    return null;
                }
                return ret;
            } catch (IOException e) {
                // ignore
            }

            return null;
        }

        /**
         * Writes the fields in the same order parse reads them. The DataOutputStream is neither
         * closed nor flushed, so outputStream stays open for the pixel data that follows.
         */
        void write(OutputStream outputStream) throws IOException {
            final DataOutputStream dos = new DataOutputStream(outputStream);
            dos.writeInt(MAGIC);
            dos.writeInt(version);
            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeInt(pixelFormat);
            dos.writeInt(encoding);

        }
    }
}

package com.brilaro.wdg.codec;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An image file format: decodes pixels or only the info, and encodes pixels.
 */
public interface ImageCodec {
   /** The decoded bitmap in the graphics, or null if the data is not of this format. */
   IBitmap decode(IGraphics graphics, InputStream inputStream);

   /** The info of the image, or null if the data is not of this format. */
   ImageInfo decode(InputStream inputStream);

   /** Encodes the bitmap with the codec specific mode. */
   void encode(IBitmap bitmap, OutputStream outputStream, int mode) throws EncodingException;
}

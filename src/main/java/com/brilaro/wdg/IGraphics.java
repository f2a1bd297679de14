package com.brilaro.wdg;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A graphics back end: it creates bitmaps, canvases, paints and matrices that work together, and
 * decodes and encodes images. Decoding failures throw {@link DecodingException}; I/O failures
 * while encoding throw {@link java.io.UncheckedIOException}.
 */
public interface IGraphics {
   enum IImageFormat {
      JPEG, PNG, WEBP
   }

   IBitmap createBitmap(int width, int height);

   IBitmap createBitmap(int width, int height, PixelFormat format);

   ICanvas createCanvas(IBitmap bitmap);

   IPaint createPaint();

   IMatrix createMatrix();

   IPath createPath();

   IXfermode createXfermode(IXfermode.Mode mode);

   IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileX, IShader.TileMode tileY);

   IBitmap decodeStream(InputStream in);

   IBitmap decodeStream(InputStream in, ImageDecoderOptions options);

   IBitmap decodeFile(File file);

   IBitmap decodeFile(File file, ImageDecoderOptions options);

   void encodeStream(IBitmap bitmap, OutputStream out, IImageFormat format, int quality);

   void encodeFile(IBitmap bitmap, File file, IImageFormat format, int quality);

   FontManager getFontManager();
}

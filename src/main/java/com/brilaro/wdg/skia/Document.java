package com.brilaro.wdg.skia;

import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the PDF document of the maker's Skia binding, over android.graphics.pdf.PdfDocument.
 * Page sizes are in PDF points (1/72 inch); close writes the file.
 */
public class Document {
   private final File mFile;
   private final float mDpi;
   private PdfDocument mPdf = new PdfDocument();
   private PdfDocument.Page mPage;
   private int mPages;

   private Document(File file, float dpi) {
      mFile = file;
      mDpi = dpi;
   }

   /** A document written to file; dpi is the resolution raster content is meant for. */
   public static Document createPDF(File file, float dpi) {
      return new Document(file, dpi);
   }

   public float getDpi() {
      return mDpi;
   }

   /** Starts a page of width x height points and returns its canvas. */
   public Canvas beginPage(float width, float height) {
      if (mPage != null) {
         throw new IllegalStateException("page not ended");
      }
      PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(Math.max(1, Math.round(width)),
            Math.max(1, Math.round(height)), ++mPages).create();
      mPage = mPdf.startPage(info);
      return new Canvas(SkiaGraphics.getInstance(), mPage.getCanvas());
   }

   public void endPage() {
      mPdf.finishPage(mPage);
      mPage = null;
   }

   /** Writes the document. */
   public void close() throws IOException {
      try (OutputStream out = new FileOutputStream(mFile)) {
         mPdf.writeTo(out);
      }
   }

   /** Releases the document. */
   public void destroy() {
      if (mPdf != null) {
         mPdf.close();
         mPdf = null;
      }
   }
}

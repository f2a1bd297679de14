package com.brilaro.wdg.skia;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PDF document of the maker's Skia binding. Each page is drawn into a bitmap at
 * the document's resolution and stored as a JPEG image filling the page; close writes the PDF.
 * Page sizes are in PDF points (1/72 inch).
 */
public class Document {
   private final File mFile;
   private final float mDpi;
   private final List<Page> mPages = new ArrayList<>();
   private ImageBitmap mCurrent;
   private float mCurrentWidth;
   private float mCurrentHeight;

   private static final class Page {
      final float width;
      final float height;
      final int pixelWidth;
      final int pixelHeight;
      final byte[] jpeg;

      Page(float width, float height, int pixelWidth, int pixelHeight, byte[] jpeg) {
         this.width = width;
         this.height = height;
         this.pixelWidth = pixelWidth;
         this.pixelHeight = pixelHeight;
         this.jpeg = jpeg;
      }
   }

   private Document(File file, float dpi) {
      mFile = file;
      mDpi = dpi;
   }

   /** A document written to file; dpi is the resolution the pages are rastered at. */
   public static Document createPDF(File file, float dpi) {
      return new Document(file, dpi);
   }

   /** Starts a white page of width x height points and returns its canvas (in points). */
   public Canvas beginPage(float width, float height) {
      if (mCurrent != null) {
         throw new IllegalStateException("page not ended");
      }
      float scale = mDpi / 72f;
      mCurrentWidth = width;
      mCurrentHeight = height;
      mCurrent = ImageBitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
      mCurrent.eraseColor(0xFFFFFFFF);
      Canvas c = new Canvas(mCurrent);
      c.scale(scale, scale);
      return c;
   }

   public void endPage() {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      mCurrent.unwrap().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
      mPages.add(new Page(mCurrentWidth, mCurrentHeight, mCurrent.getWidth(), mCurrent.getHeight(), jpeg.toByteArray()));
      mCurrent.destroy();
      mCurrent = null;
   }

   /** Writes the document. */
   public void close() throws IOException {
      try (OutputStream out = new FileOutputStream(mFile)) {
         out.write(toPdf());
      }
   }

   /** Releases the pages. */
   public void destroy() {
      mPages.clear();
      if (mCurrent != null) {
         mCurrent.destroy();
         mCurrent = null;
      }
   }

   private byte[] toPdf() throws IOException {
      ByteArrayOutputStream pdf = new ByteArrayOutputStream();
      List<Integer> offsets = new ArrayList<>();
      ascii(pdf, "%PDF-1.4\n");
      int n = mPages.size();
      // objects: 1 catalog, 2 pages, then per page: page, content, image
      offsets.add(pdf.size());
      ascii(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
      StringBuilder kids = new StringBuilder();
      for (int i = 0; i < n; i++) {
         kids.append(3 + i * 3).append(" 0 R ");
      }
      offsets.add(pdf.size());
      ascii(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
      for (int i = 0; i < n; i++) {
         Page p = mPages.get(i);
         int page = 3 + i * 3;
         String w = num(p.width);
         String h = num(p.height);
         offsets.add(pdf.size());
         ascii(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
               + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>\nendobj\n");
         String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n";
         offsets.add(pdf.size());
         ascii(pdf, (page + 1) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "endstream\nendobj\n");
         offsets.add(pdf.size());
         ascii(pdf, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + p.pixelWidth + " /Height " + p.pixelHeight
               + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + p.jpeg.length + " >>\nstream\n");
         pdf.write(p.jpeg);
         ascii(pdf, "\nendstream\nendobj\n");
      }
      int xref = pdf.size();
      ascii(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
      for (int off : offsets) {
         ascii(pdf, String.format("%010d 00000 n \n", off));
      }
      ascii(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
      return pdf.toByteArray();
   }

   private static String num(float v) {
      return String.format(java.util.Locale.ROOT, "%.2f", v);
   }

   private static void ascii(ByteArrayOutputStream out, String s) {
      byte[] b = s.getBytes(StandardCharsets.US_ASCII);
      out.write(b, 0, b.length);
   }
}

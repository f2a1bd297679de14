package com.brilaro.wdg.skia;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocScratchTest {
   @Test
   public void pdf() throws Exception {
      File f = File.createTempFile("doc", ".pdf");
      Document d = Document.createPDF(f, 300);
      Canvas c = d.beginPage(200, 100);
      Paint p = new Paint();
      p.setColor(0xFFFF0000);
      c.drawRect(10, 10, 50, 50, p);
      d.endPage();
      d.close();
      d.destroy();
      System.out.println("PDFLEN " + f.length() + " " + new String(java.nio.file.Files.readAllBytes(f.toPath()), 0, 8));
   }
}

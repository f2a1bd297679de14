package com.brilaro.wdg;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MipmapCalculatorTest {

   @Test
   public void levelsHalveUntilOneSideIsBelowOnePixel() {
      List<MipmapCalculator.MipLevel> levels = new MipmapCalculator().createMipLevels(new Dimension(100, 40));
      // 100x40, 50x20, 25x10, 12x5, 6x2, 3x1
      assertEquals(6, levels.size());
      assertEquals(new Dimension(100, 40), levels.get(0).getDimension());
      assertEquals(new Dimension(12, 5), levels.get(3).getDimension());
      assertEquals(new MipmapCalculator.MipLevel(5, new Dimension(3, 1)), levels.get(5));
   }

   @Test
   public void nearestLevelIsTheSmallestStillCoveringTheTarget() {
      MipmapCalculator c = new MipmapCalculator();
      assertEquals(2, c.getNearestLevel(new Dimension(100, 40), new Dimension(20, 8)).getLevel());
      assertEquals(0, c.getNearestLevel(new Dimension(100, 40), new Dimension(90, 40)).getLevel());
   }
}

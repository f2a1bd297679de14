package com.brilaro.wdg;

import java.util.Locale;

/**
 * Colours as ints 0xAARRGGBB.
 */
public final class Color {
   public static final int BLACK = 0xFF000000;
   public static final int DKGRAY = 0xFF444444;
   public static final int GRAY = 0xFF888888;
   public static final int LTGRAY = 0xFFCCCCCC;
   public static final int WHITE = 0xFFFFFFFF;
   public static final int TRANSPARENT = 0;

   private Color() {
   }

   public static int alpha(int color) {
      return color >>> 24;
   }

   public static int red(int color) {
      return (color >> 16) & 0xFF;
   }

   public static int green(int color) {
      return (color >> 8) & 0xFF;
   }

   public static int blue(int color) {
      return color & 0xFF;
   }

   public static int rgb(int red, int green, int blue) {
      return argb(0xFF, red, green, blue);
   }

   public static int argb(int alpha, int red, int green, int blue) {
      return (alpha << 24) | (red << 16) | (green << 8) | blue;
   }

   /**
    * Parses "#RRGGBB", "#AARRGGBB" or a colour name (black, white, gray, red, green, blue ...).
    *
    * @throws IllegalArgumentException for unknown text
    */
   public static int parseColor(String text) {
      if (text.startsWith("#")) {
         long v = Long.parseLong(text.substring(1), 16);
         if (text.length() == 7) {
            return (int) (v | 0xFF000000L);
         }
         if (text.length() == 9) {
            return (int) v;
         }
         throw new IllegalArgumentException("unknown color " + text);
      }
      switch (text.toLowerCase(Locale.ROOT)) {
         case "black":
            return BLACK;
         case "darkgray":
            return DKGRAY;
         case "gray":
         case "grey":
            return GRAY;
         case "lightgray":
            return LTGRAY;
         case "white":
            return WHITE;
         case "red":
            return 0xFFFF0000;
         case "green":
            return 0xFF00FF00;
         case "blue":
            return 0xFF0000FF;
         case "yellow":
            return 0xFFFFFF00;
         case "transparent":
            return TRANSPARENT;
         default:
            throw new IllegalArgumentException("unknown color " + text);
      }
   }

   /**
    * Parses the colour form of the XML files: "#RRGGBB" with an optional ",alpha" (0..255), e.g.
    * "#ffffff,0". Null or empty text parses dflt.
    */
   public static int fromXML(String text, String dflt) {
      String t = text == null || text.trim().isEmpty() ? dflt : text.trim();
      int comma = t.indexOf(',');
      if (comma < 0) {
         return parseColor(t);
      }
      int rgb = parseColor(t.substring(0, comma).trim());
      int a = Integer.parseInt(t.substring(comma + 1).trim());
      return (rgb & 0xFFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
   }
}

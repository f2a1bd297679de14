package com.brilaro.wdg;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The EXIF tags of an image, read and written through android.media.ExifInterface.
 */
public class MetaTags {
   /** Date patterns met in EXIF and in cached values, tried in this order. */
   public static final String[] DATE_FORMATS = { "yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
         "yyyy:MM:dd" };

   private static final String[] TAG_NAMES = tagNames();

   private final Map<String, String> mEntries;

   private MetaTags(Map<String, String> entries) {
      mEntries = entries;
   }

   private static String[] tagNames() {
      java.util.List<String> names = new java.util.ArrayList<>();
      for (Field f : ExifInterface.class.getFields()) {
         if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && f.getName().startsWith("TAG_")) {
            try {
               names.add((String) f.get(null));
            } catch (IllegalAccessException e) {
               // not readable, left out
            }
         }
      }
      return names.toArray(new String[0]);
   }

   private static MetaTags of(ExifInterface exif) {
      Map<String, String> entries = new LinkedHashMap<>();
      for (String name : TAG_NAMES) {
         String v = exif.getAttribute(name);
         if (v != null) {
            entries.put(name, v);
         }
      }
      return new MetaTags(entries);
   }

   public static MetaTags loadFromStream(InputStream in) throws IOException {
      return of(new ExifInterface(in));
   }

   /** The tags of the file; an unreadable file gives no tags. */
   public static MetaTags loadFromFile(String path) {
      try {
         return of(new ExifInterface(path));
      } catch (IOException e) {
         return new MetaTags(new LinkedHashMap<>());
      }
   }

   /**
    * Copies the named tags from the image in src into the JPEG file target. Returns false if
    * either can not be read or written.
    */
   public static boolean transferTags(InputStream src, File target, String... tags) {
      try {
         ExifInterface from = new ExifInterface(src);
         ExifInterface to = new ExifInterface(target.getAbsolutePath());
         for (String tag : tags) {
            String v = from.getAttribute(tag);
            if (v != null) {
               to.setAttribute(tag, v);
            }
         }
         to.saveAttributes();
         return true;
      } catch (IOException | RuntimeException e) {
         return false;
      }
   }

   public Map<String, String> getEntries() {
      return Collections.unmodifiableMap(mEntries);
   }

   @Nullable
   public String get(String name) {
      return mEntries.get(name);
   }

   /** The typed view of these tags. */
   public IExifRead toExifRead() {
      Exif e = new Exif();
      e.setImageWidth(parseInt(get(ExifInterface.TAG_IMAGE_WIDTH)));
      e.setImageHeight(parseInt(get(ExifInterface.TAG_IMAGE_LENGTH)));
      Integer o = parseInt(get(ExifInterface.TAG_ORIENTATION));
      e.setOrientation(o == null ? null : ImageOrientation.fromExif(o));
      String date = get(ExifInterface.TAG_DATETIME_ORIGINAL);
      e.setDateTimeOriginal(parseDate(date == null ? get(ExifInterface.TAG_DATETIME) : date));
      e.setMake(get(ExifInterface.TAG_MAKE));
      e.setModel(get(ExifInterface.TAG_MODEL));
      e.setSoftware(get(ExifInterface.TAG_SOFTWARE));
      e.setImageDescription(get(ExifInterface.TAG_IMAGE_DESCRIPTION));
      e.setUserComment(get(ExifInterface.TAG_USER_COMMENT));
      e.setIso(parseInt(get(ExifInterface.TAG_ISO_SPEED_RATINGS)));
      e.setFocalLength(RationalNumber.optParse(get(ExifInterface.TAG_FOCAL_LENGTH), null));
      e.setExposureTime(RationalNumber.optParse(get(ExifInterface.TAG_EXPOSURE_TIME), null));
      e.setAperture(RationalNumber.optParse(get(ExifInterface.TAG_F_NUMBER), null));
      e.setFlash(Flash.parse(get(ExifInterface.TAG_FLASH)));
      e.setColorSpace(ColorSpace.parse(get(ExifInterface.TAG_COLOR_SPACE)));
      e.setLightSource(LightSource.parse(get(ExifInterface.TAG_LIGHT_SOURCE)));
      return e;
   }

   @Nullable
   private static Integer parseInt(@Nullable String s) {
      if (s == null) {
         return null;
      }
      try {
         return Integer.valueOf(s.trim());
      } catch (NumberFormatException e) {
         return null;
      }
   }

   @Nullable
   private static Long parseDate(@Nullable String s) {
      if (s == null) {
         return null;
      }
      for (String f : DATE_FORMATS) {
         try {
            return new SimpleDateFormat(f).parse(s).getTime();
         } catch (ParseException e) {
            // next pattern
         }
      }
      return null;
   }

   /** EXIF flash values. */
   public enum Flash {
      NoFlash(0), Fired(1), FiredReturnNotDetected(5), FiredReturnDetected(7), OnNotFired(8), OnFired(9), OffNotFired(16),
      AutoNotFired(24), AutoFired(25), NoFlashFunction(32), Unknown(-1);

      private final int mValue;

      Flash(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }

      /** By number or by name; null or unknown text gives null. */
      @Nullable
      public static Flash parse(@Nullable String s) {
         return parseEnum(Flash.class, s);
      }
   }

   /** EXIF colour spaces. */
   public enum ColorSpace {
      sRGB(1), AdobeRGB(2), Uncalibrated(0xFFFF);

      private final int mValue;

      ColorSpace(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }

      @Nullable
      public static ColorSpace parse(@Nullable String s) {
         return parseEnum(ColorSpace.class, s);
      }
   }

   /** EXIF light sources. */
   public enum LightSource {
      Unknown(0), Daylight(1), Fluorescent(2), Tungsten(3), Flash(4), FineWeather(9), CloudyWeather(10), Shade(11),
      Other(255);

      private final int mValue;

      LightSource(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }

      @Nullable
      public static LightSource parse(@Nullable String s) {
         return parseEnum(LightSource.class, s);
      }
   }

   @Nullable
   private static <E extends Enum<E>> E parseEnum(Class<E> cls, @Nullable String s) {
      if (s == null || s.trim().isEmpty()) {
         return null;
      }
      String t = s.trim();
      for (E e : cls.getEnumConstants()) {
         if (e.name().equalsIgnoreCase(t)) {
            return e;
         }
      }
      Integer v = parseInt(t);
      if (v != null) {
         for (E e : cls.getEnumConstants()) {
            try {
               if (((Integer) cls.getMethod("getValue").invoke(e)) == v.intValue()) {
                  return e;
               }
            } catch (ReflectiveOperationException x) {
               return null;
            }
         }
      }
      return null;
   }

   /** Read access to typed EXIF values; absent values are null. */
   public interface IExifRead {
      @Nullable Integer getImageWidth();

      @Nullable Integer getImageHeight();

      @Nullable ImageOrientation getOrientation();

      /** Capture time in ms since the epoch. */
      @Nullable Long getDateTimeOriginal();

      @Nullable String getMake();

      @Nullable String getModel();

      @Nullable String getSoftware();

      @Nullable String getImageDescription();

      @Nullable String getUserComment();

      @Nullable Integer getIso();

      @Nullable RationalNumber getFocalLength();

      @Nullable RationalNumber getExposureTime();

      @Nullable RationalNumber getAperture();

      @Nullable Flash getFlash();

      @Nullable ColorSpace getColorSpace();

      @Nullable LightSource getLightSource();
   }

   /** Mutable typed EXIF values. */
   public static class Exif implements IExifRead {
      Integer mImageWidth;
      Integer mImageHeight;
      ImageOrientation mOrientation;
      Long mDateTimeOriginal;
      String mMake;
      String mModel;
      String mSoftware;
      String mImageDescription;
      String mUserComment;
      Integer mIso;
      RationalNumber mFocalLength;
      RationalNumber mExposureTime;
      RationalNumber mAperture;
      Flash mFlash;
      ColorSpace mColorSpace;
      LightSource mLightSource;

      public Exif() {
      }

      public Exif(IExifRead src) {
         mImageWidth = src.getImageWidth();
         mImageHeight = src.getImageHeight();
         mOrientation = src.getOrientation();
         mDateTimeOriginal = src.getDateTimeOriginal();
         mMake = src.getMake();
         mModel = src.getModel();
         mSoftware = src.getSoftware();
         mImageDescription = src.getImageDescription();
         mUserComment = src.getUserComment();
         mIso = src.getIso();
         mFocalLength = src.getFocalLength();
         mExposureTime = src.getExposureTime();
         mAperture = src.getAperture();
         mFlash = src.getFlash();
         mColorSpace = src.getColorSpace();
         mLightSource = src.getLightSource();
      }

      @Override public Integer getImageWidth() { return mImageWidth; }
      @Override public Integer getImageHeight() { return mImageHeight; }
      @Override public ImageOrientation getOrientation() { return mOrientation; }
      @Override public Long getDateTimeOriginal() { return mDateTimeOriginal; }
      @Override public String getMake() { return mMake; }
      @Override public String getModel() { return mModel; }
      @Override public String getSoftware() { return mSoftware; }
      @Override public String getImageDescription() { return mImageDescription; }
      @Override public String getUserComment() { return mUserComment; }
      @Override public Integer getIso() { return mIso; }
      @Override public RationalNumber getFocalLength() { return mFocalLength; }
      @Override public RationalNumber getExposureTime() { return mExposureTime; }
      @Override public RationalNumber getAperture() { return mAperture; }
      @Override public Flash getFlash() { return mFlash; }
      @Override public ColorSpace getColorSpace() { return mColorSpace; }
      @Override public LightSource getLightSource() { return mLightSource; }

      public void setImageWidth(Integer v) { mImageWidth = v; }
      public void setImageHeight(Integer v) { mImageHeight = v; }
      public void setOrientation(ImageOrientation v) { mOrientation = v; }
      public void setDateTimeOriginal(Long v) { mDateTimeOriginal = v; }
      public void setMake(String v) { mMake = v; }
      public void setModel(String v) { mModel = v; }
      public void setSoftware(String v) { mSoftware = v; }
      public void setImageDescription(String v) { mImageDescription = v; }
      public void setUserComment(String v) { mUserComment = v; }
      public void setIso(Integer v) { mIso = v; }
      public void setFocalLength(RationalNumber v) { mFocalLength = v; }
      public void setExposureTime(RationalNumber v) { mExposureTime = v; }
      public void setAperture(RationalNumber v) { mAperture = v; }
      public void setFlash(Flash v) { mFlash = v; }
      public void setColorSpace(ColorSpace v) { mColorSpace = v; }
      public void setLightSource(LightSource v) { mLightSource = v; }
   }

   /** A fixed copy of typed EXIF values that can be written into a JPEG file. */
   public static class TypedExif extends Exif {
      public enum WriteMode {
         /** Only tags present here are written; others in the file stay. */
         UPDATE_EXISTING
      }

      public TypedExif(IExifRead src) {
         super(src);
      }

      public void writeTags(File target, WriteMode mode) throws IOException {
         ExifInterface to = new ExifInterface(target.getAbsolutePath());
         put(to, ExifInterface.TAG_ORIENTATION, mOrientation == null ? null : String.valueOf(mOrientation.getExifValue()));
         put(to, ExifInterface.TAG_DATETIME_ORIGINAL,
               mDateTimeOriginal == null ? null : new SimpleDateFormat(DATE_FORMATS[0]).format(new Date(mDateTimeOriginal)));
         put(to, ExifInterface.TAG_MAKE, mMake);
         put(to, ExifInterface.TAG_MODEL, mModel);
         put(to, ExifInterface.TAG_SOFTWARE, mSoftware);
         put(to, ExifInterface.TAG_IMAGE_DESCRIPTION, mImageDescription);
         put(to, ExifInterface.TAG_USER_COMMENT, mUserComment);
         put(to, ExifInterface.TAG_ISO_SPEED_RATINGS, mIso == null ? null : String.valueOf(mIso));
         put(to, ExifInterface.TAG_FOCAL_LENGTH, mFocalLength == null ? null : mFocalLength.toString());
         put(to, ExifInterface.TAG_EXPOSURE_TIME, mExposureTime == null ? null : String.valueOf(mExposureTime.doubleValue()));
         put(to, ExifInterface.TAG_F_NUMBER, mAperture == null ? null : String.valueOf(mAperture.doubleValue()));
         put(to, ExifInterface.TAG_FLASH, mFlash == null ? null : String.valueOf(mFlash.getValue()));
         put(to, ExifInterface.TAG_COLOR_SPACE, mColorSpace == null ? null : String.valueOf(mColorSpace.getValue()));
         put(to, ExifInterface.TAG_LIGHT_SOURCE, mLightSource == null ? null : String.valueOf(mLightSource.getValue()));
         to.saveAttributes();
      }

      private static void put(ExifInterface to, String tag, @Nullable String value) {
         if (value != null) {
            to.setAttribute(tag, value);
         }
      }
   }
}

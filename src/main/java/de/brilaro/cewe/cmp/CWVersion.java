/*
 * Parses and prints versions of the form number-date-buildId-category, where the number is dotted,
 * the date is eight digits (year, month, day), and the category is "tablet" or "phone". parse
 * splits on '-' and hands each part to the parse method of the matching nested type, and any
 * malformed part surfaces as IllegalArgumentException. toString joins the parts again in the same
 * order, printing each part in its canonical form.
 */
package de.brilaro.cewe.cmp;

import de.brilaro.core.text.UtilText;

import java.text.DecimalFormat;

/**
 * Represents a version of the form number-date-buildId-deviceCategory.
 */
public class CWVersion
{

   private final VersionNumber   mNumber;
   private final VersionDate     mDate;
   private final String          mBuildId;

   private final DeviceCategory  mDeviceCategory;

   public CWVersion(VersionNumber number, VersionDate date, String buildId, DeviceCategory deviceCategory)
   {
      mNumber = number;
      mDate = date;
      mBuildId = buildId;
      mDeviceCategory = deviceCategory;
   }

   public VersionNumber getNumber()
   {
      return mNumber;
   }

   public VersionDate getDate()
   {
      return mDate;
   }

   public String getBuildId()
   {
      return mBuildId;
   }

   public DeviceCategory getDeviceCategory()
   {
      return mDeviceCategory;
   }

   /**
    * Fixed version for tests: number 3.3.1, year, month and day all 1, build id "unitTest",
    * tablet.
    */
   public static CWVersion createTest(){
      return new CWVersion(new VersionNumber(3,3,1), new VersionDate(1,1,1),"unitTest", DeviceCategory.TABLET);
   }

   public static CWVersion parse(String versionName) throws IllegalArgumentException
   {
      if (versionName == null)
      {
         throw new IllegalArgumentException("version may not be null");
      }

      // The 32-character limit applies to the whole string before splitting.
      if (versionName.length() > 32)
      {
         throw new IllegalArgumentException("the version is too long, max 32 chars are allowed: " + versionName);
      }

      String[] s = UtilText.split(versionName, '-');
      // Parts after the fourth are ignored, so a build id containing '-' is truncated at its first
      // dash.
      if (s.length < 4)
      {
         throw new IllegalArgumentException("expected at least 4 parts separated by -: " + versionName);
      }

      VersionNumber vn = VersionNumber.parse(s[0]);
      VersionDate vd = VersionDate.parse(s[1]);
      String buildId = s[2];

      // Matching is exact and case-sensitive, so "Phone" yields null and is rejected.
      DeviceCategory category = DeviceCategory.fromString(s[3]);
      if (category == null)
      {
         throw new IllegalArgumentException("cannot assign category " + s[3]);
      }

      return new CWVersion(vn, vd, buildId, category);
   }

   public static class VersionNumber
   {

      private final int mMajor;
      private final int mMinor;
      private final int mMicro;

      public VersionNumber(int major, int minor, int micro)
      {
         mMajor = major;
         mMinor = minor;
         mMicro = micro;
      }

      public int getMajor()
      {
         return mMajor;
      }

      public int getMinor()
      {
         return mMinor;
      }

      public int getMicro()
      {
         return mMicro;
      }

      /**
       * Reads up to three dot-separated integers and defaults the missing ones to 0: "3" gives
       * 3.0.0 and "3.4" gives 3.4.0; parts beyond the third are ignored.
       */
      public static VersionNumber parse(String s) throws IllegalArgumentException
      {
         if (s == null || s.length() == 0)
         {
            throw new IllegalArgumentException("string may not be empty: " + s);
         }

         try
         {
            String[] parts = UtilText.split(s, '.');
            int major = 0;
            int minor = 0;
            int micro = 0;

            if (parts.length >= 1)
            {
               major = Integer.parseInt(parts[0]);
            }

            if (parts.length >= 2)
            {
               minor = Integer.parseInt(parts[1]);
            }

            if (parts.length >= 3)
            {
               micro = Integer.parseInt(parts[2]);
            }

            return new VersionNumber(major, minor, micro);
         }
         catch (NumberFormatException nf)
         {
            // Non-numeric parts are reported as IllegalArgumentException, with the
            // NumberFormatException kept as the cause.
            throw new IllegalArgumentException("failed to parse " + s, nf);
         }

      }

      @Override
      public String toString()
      {
         // Always prints three parts, so a parsed "3" prints as "3.0.0".
         return mMajor + "." + mMinor + "." + mMicro;
      }
   }

   public static class VersionDate
   {

      private final int mYear;
      private final int mMonth;
      private final int mDay;

      public VersionDate(int year, int month, int day)
      {
         mYear = year;
         mMonth = month;
         mDay = day;
      }

      public int getYear()
      {
         return mYear;
      }

      public int getMonth()
      {
         return mMonth;
      }

      public int getDay()
      {
         return mDay;
      }

      /**
       * Requires exactly eight characters and slices them as 4+2+2; only the digits are checked,
       * not calendar ranges.
       */
      public static VersionDate parse(String date) throws IllegalArgumentException
      {
         if (date == null || date.length() != 8)
         {
            throw new IllegalArgumentException("date string is invalid " + date);
         }

         try
         {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int day = Integer.parseInt(date.substring(6, 8));
            return new VersionDate(year, month, day);
         }
         catch (NumberFormatException nf)
         {
            throw new IllegalArgumentException("failed to parse date: " + date, nf);
         }
      }

      @Override
      public String toString()
      {
         // Zero-padding restores the fixed 4+2+2 width that parse expects, e.g. year 1 prints as
         // "0001".
         DecimalFormat fdf4 = new DecimalFormat("0000");
         DecimalFormat fdf2 = new DecimalFormat("00");
         return fdf4.format(mYear) + fdf2.format(mMonth) + fdf2.format(mDay);
      }
   }

   public static enum DeviceCategory
   {
      TABLET("tablet"), PHONE("phone");

      private final String mType;

      DeviceCategory(String type)
      {
         mType = type;
      }

      /**
       * Exact, case-sensitive match on the lower-case names; unknown text or null returns null.
       */
      public static DeviceCategory fromString(String type)
      {
         for (DeviceCategory ups : DeviceCategory.values())
         {
            if (ups.mType.equals(type))
            {
               return ups;
            }
         }
         return null;
      }

      @Override
      public String toString()
      {
         return mType;
      }
   }

   @Override
   public String toString()
   {
      // Prints the parts in parse order, so parsing the result gives an equal version.
      return mNumber + "-" + mDate + "-" + mBuildId + "-" + getDeviceCategory();
   }
}

/*
 * Describes the calling application to the CMP service: access key, localized name, CWVersion,
 * device name and trading partner id, all final and set once in the constructor.
 */
package de.brilaro.cewe.cmp;

/**
 * A client of the cmp service, identified by its api access key.
 */
public class Client
{

   private final String      mApiAccessKey;
   private final CWVersion   mVersion;
   private final String      mLocalizedClientName;
   private final String      mDeviceName;
   private final int         mTradingPartnerId;

   /**
    * The parameter order differs from the field order (name before version), and the first two
    * parameters are both Strings, so swapping them still compiles.
    */
   public Client(String apiAccessKey, String localizedClientName, CWVersion version, String deviceName,
         int tradingPartnerId)
   {
      mApiAccessKey = apiAccessKey;
      mVersion = version;
      mLocalizedClientName = localizedClientName;
      mDeviceName = deviceName;
      mTradingPartnerId = tradingPartnerId;
   }

   public String getApiAccessKey()
   {
      return mApiAccessKey;
   }

   public CWVersion getVersion()
   {
      return mVersion;
   }

   public String getLocalizedClientName()
   {
      return mLocalizedClientName;
   }

   public String getDeviceName()
   {
      return mDeviceName;
   }

   public int getTradingPartnerId()
   {
      return mTradingPartnerId;
   }

}

/*
 * Reads and writes the XTCI server and client settings kept in a shared typed map, using the
 * string constants below as keys and entries obtained through the parent class. getXTCIServerData
 * parses two URLs and falls back to the default server data when that fails. getXTCIClientData
 * returns null unless a key account and a client id are present, and otherwise builds the client
 * data together with the statistics from getXTCIClientStatistics. The setters write the same keys
 * back, and setXTCIClientData writes the identity fields first and then the statistics.
 * getDeclaredFields lists default values for a subset of the keys.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.UtilI8N;

import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * Abstraction wrapper for persisted XTCI information
 */
public class CWCXTCIService extends AbsCWConfigAbstraction
{
   /**
    * Keys into the typed map. The string value is what gets stored, not the constant name:
    * XTCI_CLIENT_STAT_SOFTWARESOURCE, for example, maps to "XTCI_CLIENT_SOFTWARESOURCE". If a
    * value is changed, entries already stored under the old string are no longer read by these
    * methods.
    */
   public static String XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL = "XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL";
   public static String XTCI_CLIENT_STAT_SOFTWARESOURCE       = "XTCI_CLIENT_SOFTWARESOURCE";
   public static String XTCI_CLIENT_STAT_DEVICEINFORMATION    = "XTCI_CLIENT_DEVICEINFORMATION";
   public static String XTCI_CLIENT_STAT_INSTALLDATE          = "XTCI_CLIENT_INSTALLDATE";
   public static String XTCI_CLIENT_STAT_LASTUPDATE           = "XTCI_CLIENT_LASTUPDATE";
   public static String XTCI_CLIENT_VERSION                   = "XTCI_CLIENT_VERSION";
   public static String XTCI_CLIENT_NAME                      = "XTCI_CLIENT_NAME";
   public static String XTCI_CLIENT_ID                        = "XTCI_CLIENT_ID";
   public static String XTCI_KEYACCOUNT_ID                    = "XTCI_KEYACCOUNT_ID";
   public static String XTCI_SERVER_URL                       = "XTCI_SERVER_URL";
   public static String XTCI_SERVER_DTD                       = "XTCI_SERVER_DTD";
   public static String XTCI_CLIENT_STAT_CAMPAIGN             = "XTCI_CLIENT_CAMPAIGN";
   public static String XTCI_CLIENT_INPUTSOURCE               = "XTCI_CLIENT_INPUTSOURCE";
   public static String XTCI_CLIENT_LOCALE                    = "XTCI_CLIENT_LOCALE";
   /**
    * generic group for multicustomer feature
    */
   public static String XTCI_CLIENT_MC_GENERIC_GROUP          = "XTCI_CLIENT_MC_GENERIC_GROUP";

   /**
    * Statistics keys from here on have no entry in getDeclaredFields, unlike install date, last
    * update, software source, device information and campaign.
    */
   public static String XTCI_CLIENT_STAT_OS                   = "XTCI_CLIENT_STAT_OS";
   public static String XTCI_CLIENT_STAT_OS_VERSION           = "XTCI_CLIENT_STAT_OS_VERSION";
   public static String XTCI_CLIENT_STAT_OS_ARCH              = "XTCI_CLIENT_STAT_OS_ARCH";
   public static String XTCI_CLIENT_STAT_CLIENT_ARCH          = "XTCI_CLIENT_STAT_CLIENT_ARCH";
   public static String XTCI_CLIENT_STAT_SCREEN_RES           = "XTCI_CLIENT_STAT_SCREEN_RES";
   public static String XTCI_CLIENT_STAT_CPU_NAME             = "XTCI_CLIENT_STAT_CPU_NAME";
   public static String XTCI_CLIENT_STAT_CPU_CORES            = "XTCI_CLIENT_STAT_CPU_CORES";
   public static String XTCI_CLIENT_STAT_CPU_SPEED            = "XTCI_CLIENT_STAT_CPU_SPEED";
   public static String XTCI_CLIENT_STAT_RAM                  = "XTCI_CLIENT_STAT_RAM";
   public static String XTCI_CLIENT_STAT_FREE_DISKSPACE       = "XTCI_CLIENT_STAT_FREE_DISKSPACE";
   public static String XTCI_CLIENT_STAT_STARTUP_COUNTER      = "XTCI_CLIENT_STAT_STARTUP_COUNTER";
   public static String XTCI_CLIENT_STAT_SHUTDOWN_COUNTER     = "XTCI_CLIENT_STAT_SHUTDOWN_COUNTER";
   public static String XTCI_CLIENT_STAT_SCREEN_POINTS        = "XTCI_CLIENT_STAT_SCREEN_POINTS";
   public static String XTCI_CLIENT_STAT_SCREEN_DPI           = "XTCI_CLIENT_STAT_SCREEN_DPI";

   /**
    * The typed map is handed to the parent, and every getEntry call in this class works against
    * it.
    */
   public CWCXTCIService(TypedMap abstTypedMap)
   {
      super(abstTypedMap);
   }

   /**
    * The DTD URL is parsed before the server URL. Any exception from either parse or lookup is
    * logged, and the default server data is returned, so callers never see the exception.
    */
   public XTCIServerData getXTCIServerData()
   {

      try
      {
         URL dtd = new URL(getEntry(XTCI_SERVER_DTD).getDerivedValue());
         return XTCIServerData.create(new URL(getEntry(XTCI_SERVER_URL).getDerivedValue()), dtd);
      }
      catch(Exception e)
      {
         LoggerFactory.getLogger(getClass()).warn("not able to fill server data", e);
         return XTCIServerData.createDefault();
      }
   }

   /**
    * serverData and both of its URLs must be non-null, because toString is called on each. The
    * stored form is the URL text, which getXTCIServerData parses again.
    */
   public void setXTCIServerData(XTCIServerData serverData)
   {
      getEntry(XTCI_SERVER_URL).setValue(serverData.getUrl().toString());
      getEntry(XTCI_SERVER_DTD).setValue(serverData.getDtdUrl().toString());
   }

   /**
    * Stored as an integer. getXTCIClientData reads it back with getInteger.
    */
   public void setKeyaccount(int number)
   {
      getEntry(XTCI_KEYACCOUNT_ID).setInteger(number);
   }

   /**
    * Keeps the country of the stored locale and replaces only the language. For example, a stored
    * "de_DE" with language "fr" becomes "fr_DE". The Locale constructor lowercases the language.
    */
   public void setLanguage(String language)
   {
      Locale tmp = UtilI8N.getLocaleFromString(getEntry(XTCI_CLIENT_LOCALE).getDerivedValue());
      tmp = new Locale(language, tmp.getCountry());
      getEntry(XTCI_CLIENT_LOCALE).setValue(tmp.toString());
   }

   /**
    * Keeps the language of the stored locale and replaces only the country. For example, a stored
    * "de_DE" with country "at" becomes "de_AT", because the Locale constructor uppercases the
    * country.
    */
   public void setCountry(String country)
   {
      Locale tmp = UtilI8N.getLocaleFromString(getEntry(XTCI_CLIENT_LOCALE).getDerivedValue());
      tmp = new Locale(tmp.getLanguage(), country);
      getEntry(XTCI_CLIENT_LOCALE).setValue(tmp.toString());
   }

   public void setClientId(int number)
   {
      getEntry(XTCI_CLIENT_ID).setInteger(number);
   }

   public void setClientName(String value)
   {
      getEntry(XTCI_CLIENT_NAME).setValue(value);
   }

   public void setClientVersion(String version)
   {
      getEntry(XTCI_CLIENT_VERSION).setValue(version);
   }

   public void setSoftwareSource(final String softwareSource)
   {
      getEntry(XTCI_CLIENT_STAT_SOFTWARESOURCE).setValue(softwareSource);
   }

   public void setDeviceInformation(String deviceInformation)
   {
      getEntry(XTCI_CLIENT_STAT_DEVICEINFORMATION).setValue(deviceInformation);
   }

   public void setInstallDate(Date installDate)
   {
      getEntry(XTCI_CLIENT_STAT_INSTALLDATE).setDate(installDate);
   }

   public void setLastUpdate(Date lastUpdate)
   {
      getEntry(XTCI_CLIENT_STAT_LASTUPDATE).setDate(lastUpdate);
   }

   public void setCampaign(String stat_affiliate)
   {
      getEntry(XTCI_CLIENT_STAT_CAMPAIGN).setValue(stat_affiliate);
   }

   /**
    * The id is stored as decimal text, which getXTCIClientData reads back with getInteger and maps
    * through InputSource.fromId. source must be non-null.
    */
   public void setInputSource(InputSource source)
   {
      getEntry(XTCI_CLIENT_INPUTSOURCE).setValue("" + source.getId());
   }

   /**
    * getDeclaredFields lists "5" for this key.
    */
   public int getMulticustomerShippingGroup()
   {
      return getEntry(XTCI_CLIENT_MC_GENERIC_GROUP).getInteger();
   }

   public void setMulticustomerShippingGroup(int groupNumber)
   {
      getEntry(XTCI_CLIENT_MC_GENERIC_GROUP).setInteger(groupNumber);
   }

   /**
    * Returns null in two cases: when the raw key account value or the derived client id is null,
    * or when any step throws, such as a failing integer read or input source lookup. The exception
    * is logged as a warning. Callers must therefore handle a null result.
    */
   public XTCIClientData getXTCIClientData()
   {
      try
      {
         // The key account is tested with getValue, while the client id is tested with
         // getDerivedValue.
         if(getEntry(XTCI_KEYACCOUNT_ID).getValue() != null && getEntry(XTCI_CLIENT_ID).getDerivedValue() != null)
         {
            return XTCIClientData.createFully(getEntry(XTCI_KEYACCOUNT_ID).getInteger(),
                  getEntry(XTCI_CLIENT_ID).getInteger(),
                  getEntry(XTCI_CLIENT_NAME).getDerivedValue(),
                  getEntry(XTCI_CLIENT_VERSION).getDerivedValue(),
                  UtilI8N.getLocaleFromString(getEntry(XTCI_CLIENT_LOCALE).getDerivedValue()),
                  InputSource.fromId(getEntry(XTCI_CLIENT_INPUTSOURCE).getInteger()),
                  getXTCIClientStatistics());
         }
         else
         {
            return null;
         }
      }
      catch(Exception e)
      {
         LoggerFactory.getLogger(getClass()).warn("not able to fill client data", e);
         return null;
      }
   }


   /**
    * Reads the derived value of each of the 20 statistics keys as a plain string and passes all of
    * them to the Statistics constructor. Every argument is a String, so the order must match the
    * constructor's parameter order exactly. A swapped pair still compiles and silently mixes
    * fields. The affiliate id, read from the campaign key, goes first.
    */
   public XTCIClientData.Statistics getXTCIClientStatistics()
   {
      String softwareSource = get(XTCI_CLIENT_STAT_SOFTWARESOURCE);
      String distributionChannel = get(XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL);
      String device = get(XTCI_CLIENT_STAT_DEVICEINFORMATION);
      String os = get(XTCI_CLIENT_STAT_OS);
      String osVersion = get(XTCI_CLIENT_STAT_OS_VERSION);
      String osArch = get(XTCI_CLIENT_STAT_OS_ARCH);
      String clientArch = get(XTCI_CLIENT_STAT_CLIENT_ARCH);
      String screenRes = get(XTCI_CLIENT_STAT_SCREEN_RES);
      String cpuName = get(XTCI_CLIENT_STAT_CPU_NAME);
      String cpuCores = get(XTCI_CLIENT_STAT_CPU_CORES);
      String cpuSpeed = get(XTCI_CLIENT_STAT_CPU_SPEED);
      String ram = get(XTCI_CLIENT_STAT_RAM);
      String freeDiskspace = get(XTCI_CLIENT_STAT_FREE_DISKSPACE);
      String startupCounter = get(XTCI_CLIENT_STAT_STARTUP_COUNTER);
      String shutdownCounter = get(XTCI_CLIENT_STAT_SHUTDOWN_COUNTER);
      String installDate = get(XTCI_CLIENT_STAT_INSTALLDATE);
      String lastUpdate = get(XTCI_CLIENT_STAT_LASTUPDATE);
      String screenpoints = get(XTCI_CLIENT_STAT_SCREEN_POINTS);
      String screen_dpi = get(XTCI_CLIENT_STAT_SCREEN_DPI);
      String affiliate_id = get(XTCI_CLIENT_STAT_CAMPAIGN);

      return new XTCIClientData.Statistics(affiliate_id,
            softwareSource,
            distributionChannel,
            device,
            os,
            osVersion,
            osArch,
            clientArch,
            screenRes,
            cpuName,
            cpuCores,
            cpuSpeed,
            ram,
            freeDiskspace,
            startupCounter,
            shutdownCounter,
            installDate,
            lastUpdate,
            screenpoints,
            screen_dpi);
   }

   /**
    * Shorthand that returns the derived value of one key.
    */
   private String get(String key)
   {
      return getEntry(key).getDerivedValue();
   }

   /**
    * Writes every statistics getter back to its key with setString, so statistics must be
    * non-null. Install date and last update are written as strings here, while setInstallDate and
    * setLastUpdate write the same keys with setDate.
    */
   public void setXTCIClientStatistics(XTCIClientData.Statistics statistics)
   {
      getEntry(XTCI_CLIENT_STAT_SOFTWARESOURCE).setString(statistics.getSoftwareSource());
      getEntry(XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL).setString(statistics.getDistributionChannel());
      getEntry(XTCI_CLIENT_STAT_DEVICEINFORMATION).setString(statistics.getDevice());
      getEntry(XTCI_CLIENT_STAT_OS).setString(statistics.getOs());
      getEntry(XTCI_CLIENT_STAT_OS_VERSION).setString(statistics.getOsVersion());
      getEntry(XTCI_CLIENT_STAT_OS_ARCH).setString(statistics.getOsArch());
      getEntry(XTCI_CLIENT_STAT_CLIENT_ARCH).setString(statistics.getClientArch());
      getEntry(XTCI_CLIENT_STAT_SCREEN_RES).setString(statistics.getScreenResolution());
      getEntry(XTCI_CLIENT_STAT_CPU_NAME).setString(statistics.getCpuName());
      getEntry(XTCI_CLIENT_STAT_CPU_CORES).setString(statistics.getCpuCores());
      getEntry(XTCI_CLIENT_STAT_CPU_SPEED).setString(statistics.getCpuSpeed());
      getEntry(XTCI_CLIENT_STAT_RAM).setString(statistics.getRam());
      getEntry(XTCI_CLIENT_STAT_FREE_DISKSPACE).setString(statistics.getFreeDiskspace());
      getEntry(XTCI_CLIENT_STAT_STARTUP_COUNTER).setString(statistics.getStartupCounter());
      getEntry(XTCI_CLIENT_STAT_SHUTDOWN_COUNTER).setString(statistics.getShutdownCounter());
      getEntry(XTCI_CLIENT_STAT_INSTALLDATE).setString(statistics.getInstallDate());
      getEntry(XTCI_CLIENT_STAT_LASTUPDATE).setString(statistics.getLastUpdate());
      getEntry(XTCI_CLIENT_STAT_SCREEN_POINTS).setString(statistics.getScreenPoints());
      getEntry(XTCI_CLIENT_STAT_SCREEN_DPI).setString(statistics.getScreenDpi());
      getEntry(XTCI_CLIENT_STAT_CAMPAIGN).setString(statistics.getAffiliateId());
   }

   /**
    * clientData, its locale and its input source must be non-null. The statistics are written
    * last, through setXTCIClientStatistics. The locale is stored as its toString form, for example
    * "de_DE", which getXTCIClientData parses back through UtilI8N.
    */
   public void setXTCIClientData(XTCIClientData clientData)
   {
      getEntry(XTCI_KEYACCOUNT_ID).setInteger(clientData.getKeyaccountId());
      getEntry(XTCI_CLIENT_ID).setInteger(clientData.getClientId());
      getEntry(XTCI_CLIENT_NAME).setString(clientData.getClientName());
      getEntry(XTCI_CLIENT_VERSION).setString(clientData.getClientVersion());
      getEntry(XTCI_CLIENT_LOCALE).setString(clientData.getLocale().toString());
      getEntry(XTCI_CLIENT_INPUTSOURCE).setInteger(clientData.getInputSource().getId());
      setXTCIClientStatistics(clientData.getStatistics());
   }

   /**
    * Removes every key reported by getKeys directly from the underlying typed map.
    */
   public void clear()
   {

      for(String key : getKeys())
      {
         getTypedMap().remove(key);
      }
   }

   /**
    * Builds a new array on every call with 14 fields. Each field holds a key, a value string, a
    * type and an optional description. The server values come from XTCIServerData.createDefault,
    * and the locale value is the JVM default locale at the time of the call. The input source
    * value is the id of InputSource.INTERNET as text.
    */
   @Override
   protected Field[] getDeclaredFields()
   {
      return new Field[]{
            new Field(XTCI_SERVER_DTD, XTCIServerData.createDefault().getDtdUrl().toString(), URL.class, "The URL for the XTCI-DTD"),
            new Field(XTCI_SERVER_URL, XTCIServerData.createDefault().getUrl().toString(), URL.class, "The base URL for XTCI"),
            new Field(XTCI_KEYACCOUNT_ID, null, int.class, null),
            new Field(XTCI_CLIENT_ID, null, int.class, null),
            new Field(XTCI_CLIENT_NAME, null, String.class, null),
            new Field(XTCI_CLIENT_VERSION, null, String.class, null),
            new Field(XTCI_CLIENT_LOCALE, Locale.getDefault().toString(), Locale.class, null),
            new Field(XTCI_CLIENT_STAT_SOFTWARESOURCE, null, String.class, null),
            new Field(XTCI_CLIENT_STAT_DEVICEINFORMATION, null, String.class, null),
            new Field(XTCI_CLIENT_STAT_INSTALLDATE, "0", Date.class, null),
            new Field(XTCI_CLIENT_STAT_LASTUPDATE, "0", Date.class, null),
            new Field(XTCI_CLIENT_STAT_CAMPAIGN, null, String.class, null),
            new Field(XTCI_CLIENT_INPUTSOURCE, Integer.toString(InputSource.INTERNET.getId()), String.class, null),
            new Field(XTCI_CLIENT_MC_GENERIC_GROUP, "5", int.class, null)
      };
   }


   /**
    * The fixed name this abstraction reports for itself.
    */
   @Override
   public String getAbstractionName()
   {
      return "XTCIService";
   }
}

/*
 * Pairs a salutation's configuration key with its text resource name; both are set in the
 * constructor and, with no setters, are only read afterwards.
 */
package de.brilaro.cewe.cmp;

public class CMPSalutation
{
   private String            configKey;
   private String            textResource;

   public CMPSalutation(String key, String textResource)
   {
      this.configKey = key;
      this.textResource = textResource;
   }

   public String getConfigKey()
   {
      return configKey;
   }

   public String getTextResource()
   {
      return textResource;
   }
}

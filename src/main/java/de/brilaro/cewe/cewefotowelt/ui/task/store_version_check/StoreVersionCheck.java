/*
 * Decides whether the store offers a newer build than the installed one by fetching a JSON rule
 * document over HTTP and comparing its target version with the package version code.
 * checkForNewVersion runs the whole check on a background executor. getCheckJSON downloads the
 * document and checks its status, getVersion picks the target version whose rules match this
 * device, and isNewVersionAvailable compares that target with the installed code. Download and
 * status failures come back as a DSErr result, while parse or lookup failures are logged and fall
 * back to version 0, which reports no update.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.store_version_check;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class StoreVersionCheck
{
   /**
    * Schema version the rule document must declare in its "version" field; any other value makes
    * getVersion return 0, so no update is reported.
    */
   final   static  int        API_VERSION   = 1;

   private static  StoreVersionCheck mInstance = null;


   public static StoreVersionCheck getInstance()
   {
      if (mInstance == null)
      {
         mInstance = new StoreVersionCheck();
      }

      return mInstance;
   }

   public static Task<Boolean> checkForNewVersion(final Activity context, final String jsonUrl)
   {
      return Task.create(Exec.inBackground(), () ->
      {
         Result<JSONObject, DSErr> result =
               getInstance().getCheckJSON(jsonUrl);

         if (result.hasErr())
         {
            return Result.err(result.getErr());
         }

         // Stays 0 if the package lookup fails, so any positive target version from the server
         // then counts as newer.
         int versionCode = 0;

         try
         {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pInfo.versionCode;
         }
         catch (Exception e)
         {
            LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting package info!", e);
         }

         // From here the result is always ok; its boolean is true only when the matched target
         // exceeds versionCode.
         return getInstance().isNewVersionAvailable(result.get(), context, versionCode);
      });
   }

   /**
    * Get data from server
    *
    * @param checkUrl the url used for check
    *
    * @return the parsed response object or an error
    */
   Result<JSONObject, DSErr> getCheckJSON(String checkUrl)
   {
      return handleJSONObject(new HTTPRequestBuilder()
            .setURL(checkUrl)
            .setMethod("GET")
            .prepare());
   }


   Result<Boolean, DSErr> isNewVersionAvailable(JSONObject checkJObj, Activity context, int versionCode)
   {

      boolean newVersion = false;

      int targetVersion = 0;

      try
      {
         // Any exception thrown while reading the rules is logged and leaves the target at 0,
         // which yields false.
         targetVersion = getVersion(checkJObj, context);
      }
      catch (Exception e)
      {
         LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting version!", e);
      }

      // Strictly greater: target 120 against installed 120 gives false, while 121 gives true.
      if (targetVersion > versionCode)
      {
         newVersion = true;
      }

      return Result.ok(newVersion);
   }

   /**
    * Walks the "rules" array in order. For each rule whose "using" object matches the device, it
    * scans the rule's "selector" entries and returns the minVersion of the first entry that
    * matches. A rule whose "using" matches but has no matching selector does not end the search;
    * the next rule is tried. With no match at all, or a wrong schema version, the result is 0.
    */
   protected int getVersion(JSONObject checkJObj, Activity context)
   {
      int targetevernr = 0;

      if (API_VERSION != checkJObj.optInt("version"))
      {
         return 0;
      }

      Map<String, String> systemProps = this.collectSystemProperties(context);

      JSONArray    versions = checkJObj.getJSONArray("rules");

      for (int i = 0; i < versions.length(); i++)
      {
         JSONObject version  = versions.getJSONObject(i);
         JSONObject usingObj = version.getJSONObject("using");
         JSONArray  selector = version.getJSONArray("selector");

         if (applies(systemProps, usingObj))
         {
            for (int j = 0; j < selector.length(); j++)
            {
               JSONObject entry = selector.getJSONObject(j);

               if (applies(systemProps, entry))
               {
                  LoggerFactory.getLogger(StoreVersionCheck.class).info("Target-Version: " + getTargetVersionFromSelector(entry));

                  return getTargetVersionFromSelector(entry);
               }
            }
         }
      }

      return targetevernr;
   }


   /**
    * Parses the selector's "minVersion" string as an integer; a non-numeric value is logged and
    * gives 0.
    */
   private int getTargetVersionFromSelector(JSONObject entry)
   {
      int targetVersion = 0;

      try
      {
         String code = entry.optString("minVersion");

         if (code != null)
         {
            targetVersion = Integer.valueOf(code);
         }
      }
      catch (NumberFormatException e)
      {
         LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting selector version!", e);
      }

      return targetVersion;
   }


   /**
    * Every value is a string, so apiVersion is the SDK level as text, for example "28", and rule
    * objects must quote it the same way to match.
    */
   protected Map<String, String> collectSystemProperties(Activity context)
   {
      Map<String, String> map = new HashMap<>();

      map.put("os", "android");
      map.put("id", context.getPackageName());
      map.put("device", android.os.Build.MODEL);
      map.put("apiVersion", android.os.Build.VERSION.SDK_INT + "");
      map.put("cpuAbi", android.os.Build.CPU_ABI);

      return map;
   }

   /**
    * An object applies when none of its non-empty values contradicts the device. The first loop
    * checks the device properties; the second rejects any non-empty key the device lacks, except
    * minVersion, which is the selector's result rather than a condition. With apiVersion "28",
    * {"os":"android","apiVersion":"28"} applies, {"apiVersion":"27"} does not, {"store":"x"} does
    * not, and {"device":""} applies because empty values act as wildcards.
    */
   private boolean applies(Map<String, String> systemProps, JSONObject usingObj)
   {
      boolean applies = true;

      for (Map.Entry<String, String> entry : systemProps.entrySet())
      {
         String value       = entry.getValue();
         String compareWith = usingObj.optString(entry.getKey());

         if (!compareWith.isEmpty() && !value.equals(compareWith))
         {
            applies = false;
         }
      }

      for (Object keyObj : usingObj.keySet())
      {
         if (!(keyObj instanceof String))
         {
            continue;
         }

         String key = (String) keyObj;

         if (key.equals("minVersion"))
         {
            continue;
         }

         String compareSystemValue = systemProps.get(key);
         String compareValue       = usingObj.optString(key);

         if (!compareValue.isEmpty() && (compareSystemValue == null || !compareSystemValue.equals(compareValue)))
         {
            applies = false;
         }
      }

      return applies;
   }

   private Result<JSONObject, DSErr> handleJSONObject(HTTPRequest httpReq)
   {
      return handleJSONObject(HTTPRequestBuilder.asText(httpReq));
   }


   private Result<JSONObject, DSErr> handleJSONObject(Result<HTTPResponse<String>, HTTPErr> result)
   {
      if (result.isOk())
      {
         HTTPResponse<String> data    = result.get();
         DSErr                dsErr   = checkCode(data);
         JSONObject           jObj    = new JSONObject();
         boolean              hasJson = false;

         if (dsErr != null)
         {
            return Result.err(dsErr);
         }

         // An absent or empty body is not an error; an empty JSONObject is returned and only an
         // info line is logged.
         if (data.getResponseContent() != null && data.getResponseContent().isPresent())
         {
            if (!data.getResponseContent().get().equals(""))
            {
               jObj = new JSONObject(data.getResponseContent().get());
               hasJson = true;
            }
         }

         if (!hasJson)
         {
            LoggerFactory.getLogger(StoreVersionCheck.class).info("No response content in JSONObject! ResponseCode: " + data.getCode());
         }

         return Result.ok(jObj);
      }
      else
      {
         // Failures where no HTTP response arrived are wrapped as ChannelError.
         return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
      }
   }

   private DSErr checkCode(HTTPResponse<?> data)
   {
      // Only 200 and 201 pass. The listed error codes map to specific DSErr types, and every other
      // code, including other 2xx and redirects, becomes ChannelError.
      switch (data.getCode())
      {
         case 200: // [ok]
         case 201: // [Created]
            return null;
         case 400: // [Bad Request]
            return new DSErr(DSErr.DSErrType.ProtocolError, data.toString());
         case 401: // [Not authorised]
            return new DSErr(DSErr.DSErrType.AuthenticationDenied, data.toString());
         case 404: // [Not Found]
            return new DSErr(DSErr.DSErrType.ResourceNotFound, data.toString());
         case 405: // [Method Not Allowed]
            return new DSErr(DSErr.DSErrType.ProtocolError, data.toString());
         case 411: // [Length required]
            return new DSErr(DSErr.DSErrType.ProtocolError, data.toString());
         case 412: // [Precondition Failed]
            return new DSErr(DSErr.DSErrType.ProtocolError, data.toString());
         case 500: // [ServerError]
         case 503: // [ServiceUnavailable]
            return new DSErr(DSErr.DSErrType.ServiceUnavailable, data.toString());
         default:
            return new DSErr(DSErr.DSErrType.ChannelError, data.toString());
      }
   }
}

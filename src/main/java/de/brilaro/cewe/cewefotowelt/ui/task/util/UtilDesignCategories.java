/*
 * Loads the list of design categories for a product from the online-assets API and caches the
 * result through TimedCache. getDesignCategories builds the cache token and converts interrupts.
 * On a cache miss, fetchDesignCategories resolves the product type, builds the categories URL and
 * turns each array element into a DesignCategory. handleJSONArray and checkCode turn the HTTP
 * response into either a parsed array or a DSErr chosen by status code.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

public class UtilDesignCategories
{

   @NotInMain
   public static Result<List<DesignCategory>, DSErr> getDesignCategories(UIController ctrl, int productId) throws InterruptedException
   {
      // The outer catch only handles unchecked exceptions: those tied to an interrupt leave as
      // InterruptedException, and any other is rethrown unchanged.
      try
      {
         CWClient cwClient = DLCManagerFactory.createCWClient(ctrl);

         // The key names the product id, the authentication part combines key account and
         // language, and entries expire after seven days.
         TimedCache.Token t = new TimedCache.Token("persistent:DesignCategories/" + productId,
               cwClient.getKeyaccount() + cwClient.getLanguage(), TimeUnit.DAYS.toMillis(7));

         // With a DLP server configured, the token gets a distinct authentication suffix and a
         // one-minute lifetime (1000 * 60 ms), so test-server results are not stored under the
         // normal token.
         if (ctrl.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getDlpServer() != null)
         {
            t.authentication += "TESTSERVER";
            t.expiresInMillis = 1000 * 60;
         }
         try
         {
            return TimedCache.<List<DesignCategory>, DSErr>loadOrFetchResult(ctrl, t, () -> fetchDesignCategories(ctrl,
                  cwClient, productId));
         }
         catch (InterruptedException e)
         {
            // restore the interrupt flag for the callers
            Thread.currentThread().interrupt();
            return Result.err(DSErr.auto(e));
         }
         catch (ExecutionException e)
         {
            return Result.err(DSErr.auto(e));
         }
      }
      catch (RuntimeException e)
      {

         // rethrow if the exception wraps an interrupt
         Interrupt.rethrow(e);

         // still not a default interrupt so we need to check if it is a third party exception with a similar message:
         if (Objects.traceContainsMessage(e, "state UNKOWN"))
         {
            throw new InterruptedException();
         }

         // obviously not a hint for an interrupt, so throw noisy as expected
         throw e;
      }
   }

   @NotInMain
   private static Result<List<DesignCategory>, DSErr> fetchDesignCategories(UIController ctrl, CWClient cwClient, int productId)
   {
      // Product id 0 skips the article lookup. The empty product string is then used for the type
      // mapping, sent as the product query value and stored in each category.
      String product = "";
      if (productId != 0)
      {
         try
         {
            CWMResources resources = ctrl.getCEWE().getModule(CWMResources.class);
            product = resources.getFactory().getArticleProvider().getArticleById(productId).getType();
         }
         catch (EntityNotFoundException e)
         {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Article not found"));
         }
      }

      // An alternate API link on the client takes precedence. Only when it is null is the default
      // online-assets URL requested, and a failure there ends the fetch with its error.
      String api = cwClient.getAlternateApiLink();

      if (api == null)
      {
         Result<String, DSErr> url = DataSourceOnlineAssets.getApiURL();
         if (!url.isOk())
         {
            return Result.err(url.getErr());
         }
         else
         {
            api = url.get();
         }
      }

      URLBuilder urlBuilder = new URLBuilder(api)
            .addPath("categories")
            .addQuery("type", DataSourceOnlineAssetsTransaction.getTypeForProductType(product))
            .addQuery("clientid", cwClient.getClientId())
            .addQuery("version", cwClient.getVersion())
            .addQuery("language", cwClient.getLanguage())
            .addQuery("keyaccount", cwClient.getKeyaccount())
            .addQuery("product", product);

      // All query values except type and product come from the client; those two derive from the
      // article type resolved above.
      Result<JSONArray, DSErr> jArray = handleJSONArray(new HTTPRequestBuilder()
            .setURL(urlBuilder)
            .setMethod("GET")
            .prepare());

      if (jArray.hasErr())
      {
         return Result.err(jArray.getErr());
      }

      JSONArray arr = jArray.get();

      List<DesignCategory> list = new ArrayList<>();

      for (int i = 0; i < arr.length(); i++)
      {
         // Each array element is cast to a JSON object, and each category records the product
         // string used for the request.
         JSONObject obj = (JSONObject) arr.get(i);
         DesignCategory cat = new DesignCategory(obj, product);

         list.add(cat);
      }

      return Result.ok(list);
   }

   private static Result<JSONArray, DSErr> handleJSONArray(HTTPRequest httpReq)
   {
      return handleJSONArray(HTTPRequestBuilder.asText(httpReq));

   }

   private static Result<JSONArray, DSErr> handleJSONArray(Result<HTTPResponse<String>, HTTPErr> result)
   {
      if (result.isOk())
      {
         HTTPResponse<String> data  = result.get();
         DSErr                dsErr = checkCode(data);

         if (dsErr != null)
         {
            return Result.err(dsErr);
         }

         // An empty body yields an empty array, so the caller returns an empty list rather than an
         // error.
         JSONArray jObj = new JSONArray();
         if (!data.getResponseContent().get().equals(""))
         {
            jObj = new JSONArray(data.getResponseContent().get());
         }

         return Result.ok(jObj);
      }
      else
      {
         return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
      }
   }

   /**
    * Same status mapping as in StoreVersionCheck: only 200 and 201 pass, and unlisted codes become
    * ChannelError.
    */
   private static DSErr checkCode(HTTPResponse<?> data)
   {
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

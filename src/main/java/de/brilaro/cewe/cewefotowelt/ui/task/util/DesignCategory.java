/*
 * Holds one design category parsed from a server JSON object, together with the product type it
 * was requested for. The parsing constructor tolerates missing price classes and sub-categories by
 * logging them and keeping defaults. The no-argument constructor sets only the subcategory count.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DesignCategory implements Serializable
{
   String        product;
   String        name;
   String        id;
   int           numberOfTemplates;
   int           numberOfSubcategories;
   int           representativeId;
   List<Integer> priceClasses;

   public DesignCategory()
   {
      numberOfSubcategories = 0;
   }

   public DesignCategory(JSONObject object, String productType)
   {
      numberOfSubcategories = 0;
      product = productType;
      numberOfTemplates = object.optInt("numberOfElements");
      name = object.optString("name");
      id = object.optString("id");

      // Only the first representative is kept; with an empty array, representativeId stays 0.
      JSONArray reps = object.getJSONArray("representatives");
      if(reps.length() > 0)
      {
         representativeId = reps.getInt(0);
      }

      // The list is created before parsing, so a missing array leaves it empty, and entries read
      // before a failure are kept.
      priceClasses = new ArrayList<>();
      try
      {
         JSONArray priceClassesObj = object.getJSONArray("priceClasses");
         for (int i = 0; i < priceClassesObj.length(); i++)
         {
            int pc = priceClassesObj.getInt(i);
            priceClasses.add(pc);
         }
      }
      catch (JSONException e)
      {
         LoggerFactory.getLogger(getClass()).error("No price classes present!");
      }

      try
      {
         // Only the number of sub-categories is stored, equal to the array length; their contents
         // are not parsed.
         JSONArray sub = object.getJSONArray("subCategories");

         for (int i = 0; i < sub.length(); i++)
         {
            numberOfSubcategories++;
         }
      }
      catch (JSONException e)
      {
         LoggerFactory.getLogger(getClass()).error("No price classes present!");
      }
   }

   public String getProduct()
   {
      return product;
   }

   public int getNumberOfSubcategories()
   {
      return numberOfSubcategories;
   }

   public int getRepresentativeId()
   {
      return representativeId;
   }

   public int getNumberOfTemplates()
   {
      return numberOfTemplates;
   }

   public String getName()
   {
      return name;
   }

   public String getId()
   {
      return id;
   }

   public List<Integer> getPriceClasses()
   {
      return priceClasses;
   }
}

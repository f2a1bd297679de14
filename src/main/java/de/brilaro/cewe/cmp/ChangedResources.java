/*
 * Result of a change query: a delta token, a flag asking for a full refresh, and the list of
 * changed resources, each identified by a ResourceType and an id. ResourceType.fromString maps
 * wire ids to types, falling back to UNKOWN. All values are fixed at construction.
 */
package de.brilaro.cewe.cmp;

import java.util.List;

/**
 * List of changed resources.
 */
public class ChangedResources
{

   /**
    * Describes the type of a resource.
    */
   public enum ResourceType
   {
      /**
       * UNKOWN has the empty id and is also the fallback for every unmatched id.
       */
      PHOTO("photo"), EVENT("event"), UNKOWN("");

      /**
       * Cached once, because values() returns a new array on each call.
       */
      private static final ResourceType[] VALUES = values();

      private final String                mId;

      ResourceType(String id)
      {
         mId = id;
      }

      /**
       * Exact, case-sensitive match; null or any unrecognised id yields UNKOWN.
       */
      public static ResourceType fromString(String id)
      {
         for (ResourceType type : VALUES)
         {
            if (type.mId.equals(id))
            {
               return type;
            }
         }
         return UNKOWN;
      }
   }

   /**
    * Describes a single resource by type and id
    */
   public static class Resource
   {

      private final ResourceType mType;
      private final String       mId;

      public Resource(ResourceType type, String id)
      {
         mType = type;
         mId = id;
      }

      public ResourceType getType()
      {
         return mType;
      }

      public String getId()
      {
         return mId;
      }
   }

   private final long           mLastVersionDate;
   private final boolean        mRefreshAll;
   private final List<Resource> mResources;

   public ChangedResources(long lastVersionDate, boolean refreshAll, List<Resource> resources)
   {
      mLastVersionDate = lastVersionDate;
      mRefreshAll = refreshAll;
      // Keeps the caller's list itself; getResources returns that same reference.
      mResources = resources;
   }

   /**
    * Returns the date of the last delta.
    */
   public long getDeltaToken()
   {
      // Returns the lastVersionDate value passed to the constructor.
      return mLastVersionDate;
   }

   /**
    * Returns the refresh all flag.
    */
   public boolean isRefreshAll()
   {
      return mRefreshAll;
   }

   public List<Resource> getResources()
   {
      return mResources;
   }

}

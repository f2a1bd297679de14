package de.brilaro.projectmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.HashCalculator;
import std.Lang;

/**
 * This builder creates a {@link WorkspaceIndexDefinition} which describes all scraper which have been added with {@link #add(Scraper)}
 * together with a declared {@link WorkspaceIndexDefinition#getId() id}.
 */
public final class WorkspaceIndexBuilder
{
   private String           mName;
   private List<Scraper<?>> mDefinitions;

   private WorkspaceIndexBuilder(String name)
   {
      mName = name;
      mDefinitions = new ArrayList<>();
   }

   public static WorkspaceIndexBuilder declare(String identifier)
   {
      return new WorkspaceIndexBuilder(identifier);
   }

   public WorkspaceIndexBuilder add(Scraper<?> rootFileTypePolicy)
   {
      mDefinitions.add(rootFileTypePolicy);
      return this;
   }

   public WorkspaceIndexDefinition createDefinition()
   {
      // Sorting by version makes the scraper order, and so the revision hash and equals,
      // independent of the order of add calls. Collections.sort is stable, so scrapers with equal
      // versions keep their insertion order.
      Collections.sort(mDefinitions, (o1, o2) -> o1.getVersion().compareTo(o2.getVersion()));
      // Snapshot copy, so later add calls on this builder do not change a definition that was
      // already built.
      return new WorkspaceIndexDefinition(mName, new ArrayList<>(mDefinitions));
   }

   /**
    * A WorkspaceIndexDefinition represents a readonly version of the builder. Further, the hash code only depends on the
    * human readable id and all declared scrapers. The {@link #getRevision() revision} is a hash over the unique ids of
    * all declared scrapers.
    */
   public static final class WorkspaceIndexDefinition implements Serializable
   {
      private final List<Scraper<?>> mDefinitions;
      private final String           mName;
      private final String           mIndexVersion;

      private WorkspaceIndexDefinition(String name, List<Scraper<?>> definitions)
      {
         mDefinitions = definitions;
         mName = name;
         HashCalculator hashCalculator = Lang.getHashCalculator();
         for (Scraper<?> definition : definitions)
         {
            // The hash is fed in sorted order. The same scrapers therefore give the same revision
            // however they were added.
            hashCalculator.update(Scrapers.uniqueId(definition));
         }
         mIndexVersion = hashCalculator.getHash();
      }

      public String getRevision()
      {
         return mIndexVersion;
      }

      public String getId()
      {
         return mName;
      }

      List<Scraper<?>> getInternalDefinitions()
      {
         return mDefinitions;
      }

      @Override
      public boolean equals(Object o)
      {
         if (this == o)
         {
            return true;
         }
         if (o == null || getClass() != o.getClass())
         {
            return false;
         }

         WorkspaceIndexDefinition that = (WorkspaceIndexDefinition) o;

         // Equality covers the id and the ordered scraper list only. The revision is derived from
         // that list, so it is not compared.
         if (!mName.equals(that.mName))
         {
            return false;
         }
         return mDefinitions.equals(that.mDefinitions);
      }

      @Override
      public int hashCode()
      {
         int result = mName.hashCode();
         result = 31 * result + mDefinitions.hashCode();
         return result;
      }
   }
}

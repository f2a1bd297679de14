package com.brilaro.wdg.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of filters by id. A filter is found by its own id and by the filterId of each of
 * its templates' settings (ids are compared ignoring case). getFilter makes a new instance.
 */
public final class ImageFilterFactory {
   private static final Map<String, Class<? extends ImageFilter>> sFilters = new ConcurrentHashMap<>();

   private ImageFilterFactory() {
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   public static void register(Class<? extends ImageFilter> filterClass) {
      ImageFilter<?> f = instantiate(filterClass);
      sFilters.put(f.getId().toLowerCase(), filterClass);
      for (Template<?> t : f.getTemplates()) {
         String id = t.modifiableSettings().filterId().get();
         if (id != null) {
            sFilters.put(id.toLowerCase(), filterClass);
         }
      }
   }

   /** A new instance of the filter registered under the id; throws if there is none. */
   public static ImageFilter<?> getFilter(String id) {
      Class<? extends ImageFilter> cls = id == null ? null : sFilters.get(id.toLowerCase());
      if (cls == null) {
         throw new IllegalArgumentException("no filter registered for " + id);
      }
      return instantiate(cls);
   }

   private static ImageFilter<?> instantiate(Class<? extends ImageFilter> cls) {
      try {
         return cls.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("cannot create filter " + cls, e);
      }
   }
}

package com.brilaro.wdg.bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A small in-memory cache of infos (e.g. of videos) by key. When it grows past its capacity, the
 * entries used least recently are dropped until a quarter is free.
 */
public final class InfoCache<K, V> {
   private final int mCapacity;
   private final Map<K, CacheEntry<K, V>> mEntries = new HashMap<>();
   private long mClock;

   public InfoCache(int capacity) {
      mCapacity = capacity;
   }

   static final class CacheEntry<K, V> {
      final K key;
      final V value;
      long lastUse;

      CacheEntry(K key, V value, long lastUse) {
         this.key = key;
         this.value = value;
         this.lastUse = lastUse;
      }
   }

   @Nullable
   public synchronized V get(K key) {
      CacheEntry<K, V> e = mEntries.get(key);
      if (e == null) {
         return null;
      }
      e.lastUse = ++mClock;
      return e.value;
   }

   public synchronized void put(K key, V value) {
      mEntries.put(key, new CacheEntry<>(key, value, ++mClock));
      if (mEntries.size() > mCapacity) {
         List<CacheEntry<K, V>> sorted = sort();
         int drop = mEntries.size() - mCapacity * 3 / 4;
         for (int i = 0; i < drop; i++) {
            mEntries.remove(sorted.get(i).key);
         }
      }
   }

   /** The entries, least recently used first. */
   @SuppressWarnings("unchecked")
   private List<CacheEntry<K, V>> sort() {
      List<CacheEntry<K, V>> list = new ArrayList<>(mEntries.values());
      list.sort(InfoCacheComparator.getInstance());
      return list;
   }

   static int compareLastUse(CacheEntry a, CacheEntry b) {
      return Long.compare(a.lastUse, b.lastUse);
   }
}

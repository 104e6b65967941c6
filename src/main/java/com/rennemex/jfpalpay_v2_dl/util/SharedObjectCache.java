/*
 * Process-wide string-keyed store for shared objects such as class loaders and the device model
 * list. The map is static, every access locks the single instance, and getInstance creates that
 * instance lazily under the class lock.
 */
package com.rennemex.jfpalpay_v2_dl.util;

import java.util.HashMap;
import java.util.Map;

public final class SharedObjectCache {
   private static SharedObjectCache instance;

   protected static Map<String, Object> cache = new HashMap<String, Object>();

   private SharedObjectCache() {}

   public static synchronized SharedObjectCache getInstance() {
       if (instance == null) {
           instance = new SharedObjectCache();
       }
       return instance;
   }

   public Object get(String key) {
      synchronized (this) {
         Object value = null;
         for (Map.Entry<String, Object> entry : cache.entrySet()) {
            if (key.equals(entry.getKey())) {
               value = entry.getValue();
               break;
            }
         }
         return value;
      }
   }

   /**
    * First write wins: a second put for an existing key is ignored, so a stored value is never
    * replaced.
    */
   public void put(String key, Object value) {
      synchronized (this) {
         boolean exist = false;
         for (Map.Entry<String, Object> entry : cache.entrySet()) {
            if (key.equals(entry.getKey())) {
               exist = true;
               break;
            }
         }
         if (!exist) {
            cache.put(key, value);
         }
      }
   }

}

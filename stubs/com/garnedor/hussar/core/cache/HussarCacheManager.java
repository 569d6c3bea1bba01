package com.garnedor.hussar.core.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：hussar框架的缓存管理，该框架在此无法获取；缓存在内存中。
 */
public class HussarCacheManager {
    /**
     * 缓存名到该缓存的键值
     */
    private final Map<String, Map<Object, Object>> caches = new HashMap<>();

    public synchronized void setObject(String cacheName, Object key, Object value) {
        caches.computeIfAbsent(cacheName, name -> new HashMap<>()).put(key, value);
    }

    public synchronized Object getObject(String cacheName, Object key) {
        return caches.getOrDefault(cacheName, Collections.emptyMap()).get(key);
    }
}

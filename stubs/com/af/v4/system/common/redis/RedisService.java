package com.af.v4.system.common.redis;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 替身：代替af-v4的RedisService，数据在内存中，超过TTL（秒）后删除
 */
@Component
public class RedisService {
    private final Map<String, Object> store = new ConcurrentHashMap<>();

    public void set(String key, Object value, long timeout) {
        store.put(key, value);
        CompletableFuture.delayedExecutor(timeout, TimeUnit.SECONDS).execute(() -> store.remove(key, value));
    }

    public Object get(String key) {
        return store.get(key);
    }
}

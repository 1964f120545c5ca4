/*
 * Named cache that callers implement; put stores content under a name together with an expiry
 * value.
 */
package org.brivobex.core.cache;

/**
 * 缓存服务，由调用方实现。
 */
public interface CachingService<T> {

    T get(String name);

    void put(String name, T content, int expire);
}

/*
 * Callback run against a borrowed pooled client, given the configured key prefix.
 */
package com.melrerex.common.cache.pool;

public interface CacheHandle<T> {

    public Object handle(String defaultPrefix, T t);

}

package com.melrerex.common.cache.commands;

import java.util.List;
import java.util.Set;

/**
 * String form of the cache commands. BinaryCommands has a byte[] twin of each, except hincr, sadd,
 * srem and scard, which exist only here. A Set drops duplicates and need not keep order, which
 * fits keys, hash fields and set members. hvals returns a List because different fields can hold
 * equal values, and a Set would merge them. zrange and zrangeByScore also return Set<String>, so
 * any ordering of the members depends on the Set implementation returned. The varargs methods
 * (hdel, lpush, rpush, zrem, sadd and srem) also compile with no values, so each implementation
 * decides what an empty call does.
 */
public interface CacheCommands {
    /********************************************** StringCommands ******************************************************/
    /**
     * set
     * @param key
     * @param value
     * @return
     */
    public String set(String key, String value);

    /**
     * get
     * @param key
     * @return
     */

    public String get(String key);

    /**
     * setex
     * @param key
     * @param value
     * @param seconds
     * @return
     */

    public String setex(String key, String value, int seconds);

    /**
     * <pre>
     * Set key to new value if key does not exist
     * </pre>
     * @param key
     * @param value
     * @return
     */
    public Long setnx(String key, String value);

    /**
     * exists
     * @param key
     * @return
     */
    public Boolean exists(String key);

    /**
     * del
     * @param key
     * @return
     */
    public Long del(String key);

    /**
     *  incr
     * @param key
     * @param num
     * @return
     */
    public Long incr(String key, int num);

    /**
     * <pre>
     * Iterate over a not sorted key value
     * </pre>
     * @param pattern
     * @return
     */
    public Set<String> keys(String pattern);

    /**
     * expire
     * @param key
     * @param ttl
     * @return
     */
    public Long expire(String key, int ttl);


    /**
     * hset
     * @param key
     * @param field
     * @param value
     * @return
     */
    public Long hset(String key, String field, String value);

    /**
     * hget
     * @param key
     * @param field
     * @return
     */
    public String hget(String key, String field);

    /**
     *  hexists
     * @param key
     * @param field
     * @return
     */
    public Boolean hexists(String key, String field);

    /**
     * hkeys
     * @param key
     * @return
     */
    public Set<String> hkeys(String key);

    /**
     * hvals
     * @param key
     * @return
     */
    public List<String> hvals(String key);

    /**
     * hdel
     * @param key
     * @param fields
     */
    public Long hdel(String key, String... fields);

    /**
     * hlen
     * @param key
     * @return
     */
    public Long hlen(String key);

    /**
     * hincr
     * @param key
     * @param field
     * @param num
     * @return
     */
    public Long hincr(String key, String field, int num);

    /**
     * lpush
     * @param key
     * @param values
     */
    public Long lpush(String key, String... values);
    /**
     * rpush
     * @param key
     * @param values
     */
    public Long rpush(String key, String... values);
    /**
     * lpop
     * @param key
     * @return
     */
    public String lpop(String key);
    /**
     * rpop
     * @param key
     * @return
     */
    public String rpop(String key);
    /**
     * llen
     * @param key
     * @return
     */
    public Long llen(String key);

    /**
     *  zscore
     * @param key
     * @param member
     * @return
     */
    public Double zscore(String key,String member);

    /**
     * zadd
     * @param key
     * @param member
     * @param score
     * @return
     */
    public Long zadd(String key,String member,double score);

    /**
     * zrem
     * @param key
     * @param member
     * @return
     */
    public Long zrem(String key,String... member);

    /**
     *  zrange
     * @return
     */
    public Set<String> zrange(String key,long start,long end);

    /**
     *  zrangeByScore
     * @return
     */
    public Set<String> zrangeByScore(String key,double min,double max);

    /**
     * zincrby
     * @param key
     * @param score
     * @param member
     * @return
     */
    public Double zincrby(String key,double score,String member);

    /**
     * zcard
     * @param key
     * @return
     */
    public Long zcard(String key);

    /**
     * <pre>
     * Add the specified members to the set value stored at key.
     * </pre>
     * @param key
     * @param members
     * @return
     */
    public Long sadd(String key,String... members);

    /**
     * <pre>
     * Remove the specified members from the set value stored at key.
     * </pre>
     * @param key
     * @param members
     * @return
     */
    public Long srem(String key,String... members);

    /**
     * <pre>
     * Returns the set cardinality (number of elements) of the set
     * stored at key.
     * </pre>
     * @param key
     * @return
     */
    public Long scard(String key);
}

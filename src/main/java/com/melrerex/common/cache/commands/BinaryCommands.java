package com.melrerex.common.cache.commands;

import java.util.Collection;
import java.util.Set;

/**
 * Byte-array twin of CacheCommands, for keys and values that aren't text. It has no hincr, sadd,
 * srem or scard, its zrange takes int bounds instead of long, and its hvals returns a Collection.
 * Java arrays compare by identity. If a returned Set<byte[]> is hash based, two arrays with equal
 * bytes stay separate entries, and contains() or remove() with a newly built array won't match.
 * This applies to keys, hkeys, zrange and zrangeByScore; compare contents with
 * java.util.Arrays.equals.
 */
public interface BinaryCommands {
    /********************************************** StringCommands ******************************************************/
    /**
     * set
     * @param key
     * @param value
     * @return
     */
    public String set(byte[] key, byte[] value);

    /**
     * get
     * @param key
     * @return
     */

    public byte[] get(byte[] key);

    /**
     * setex
     * @param key
     * @param value
     * @param seconds
     * @return
     */

    public String setex(byte[] key, byte[] value, int seconds);

    /**
     * <pre>
     * Set key to new value if key does not exist
     * </pre>
     * @param key
     * @param value
     * @return
     */
    public Long setnx(byte[] key, byte[] value);

    /**
     * exists
     * @param key
     * @return
     */
    public Boolean exists(byte[] key);

    /**
     * del
     * @param key
     * @return
     */
    public Long del(byte[] key);

    /**
     *  incr
     * @param key
     * @param num
     * @return
     */
    public Long incr(byte[] key, int num);

    /**
     * <pre>
     * Iterate over a not sorted key value
     * </pre>
     * @param pattern
     * @return
     */
    public Set<byte[]> keys(byte[] pattern);

    /**
     * expire
     * @param key
     * @param ttl
     * @return
     */
    public Long expire(byte[] key, int ttl);


    /**
     * hset
     * @param key
     * @param field
     * @param value
     * @return
     */
    public Long hset(byte[] key, byte[] field, byte[] value);

    /**
     * hget
     * @param key
     * @param field
     * @return
     */
    public byte[] hget(byte[] key, byte[] field);

    /**
     *  hexists
     * @param key
     * @param field
     * @return
     */
    public Boolean hexists(byte[] key, byte[] field);

    /**
     * hkeys
     * @param key
     * @return
     */
    public Set<byte[]> hkeys(byte[] key);

    /**
     * hvals
     * @param key
     * @return
     */
    public Collection<byte[]> hvals(byte[] key);

    /**
     * hdel
     * @param key
     * @param fields
     */
    public Long hdel(byte[] key, byte[]... fields);

    /**
     * hlen
     * @param key
     * @return
     */
    public Long hlen(byte[] key);

    /**
     * lpush
     * @param key
     * @param values
     */
    public Long lpush(byte[] key, byte[]... values);
    /**
     * rpush
     * @param key
     * @param values
     */
    public Long rpush(byte[] key, byte[]... values);
    /**
     * lpop
     * @param key
     * @return
     */
    public byte[] lpop(byte[] key);
    /**
     * rpop
     * @param key
     * @return
     */
    public byte[] rpop(byte[] key);
    /**
     * llen
     * @param key
     * @return
     */
    public Long llen(byte[] key);

    /**
     *  zscore
     * @param key
     * @param member
     * @return
     */
    public Double zscore(byte[] key,byte[] member);

    /**
     * zadd
     * @param key
     * @param member
     * @param score
     * @return
     */
    public Long zadd(byte[] key,byte[] member,double score);

    /**
     * zrem
     * @param key
     * @param member
     * @return
     */
    public Long zrem(byte[] key,byte[]... member);

    /**
     *  zrange
     * @return
     */
    public Set<byte[]> zrange(byte[] key,int start,int end);

    /**
     *  zrangeByScore
     * @return
     */
    public Set<byte[]> zrangeByScore(byte[] key,double min,double max);

    /**
     * zincrby
     * @param key
     * @param score
     * @param member
     * @return
     */
    public Double zincrby(byte[] key,double score,byte[] member);

    /**
     * zcard
     * @param key
     * @return
     */
    public Long zcard(byte[] key);
}

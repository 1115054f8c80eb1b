/*
 * Implements the Cache interface on Redis by handing every operation to a RedisMasterSlavePool.
 * Each public method wraps one Jedis call in an anonymous CacheHandle and passes it to pool.req
 * together with a Cmd value. The pool supplies a Jedis connection and a key prefix to handle, and
 * the method casts the Object that comes back to its declared return type. String-keyed methods
 * put the prefix given to handle in front of the key. Byte-array-keyed methods build the prefixed
 * key with appendPrefix from the pool's default prefix. The single pool is created in the
 * constructor and shared by all calls.
 */
package com.melrerex.common.cache.impl;

import com.melrerex.common.cache.Cache;
import com.melrerex.common.cache.commands.Cmd;
import com.melrerex.common.cache.pool.CacheHandle;
import com.melrerex.common.cache.pool.RedisMasterSlavePool;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Keys passed in by callers are relative names; the prefixed key is what Redis stores, so two
 * clients whose pools give different prefixes address separate keys for the same name.
 */
public class RedisClient implements Cache {

    /**
     * Set by both constructors, so every operation can dereference it without a check. It is
     * protected, so a subclass that reassigns it changes the connection and the prefix source for
     * every method here.
     */
    protected RedisMasterSlavePool pool = null;

    /**
     * Leaves all configuration to the pool's no-argument constructor.
     */
    public RedisClient() {
        pool = new RedisMasterSlavePool();
    }

    /**
     * The file name goes to the pool unchanged; this class never reads it.
     */
    public RedisClient(String configFileName) {
        pool = new RedisMasterSlavePool(configFileName);
    }

    @Override
    public String set(final String key, final String value) {
        // This first method shows the pattern every method follows: the parameters are final so
        // the anonymous handler can capture them, and the handler runs only when pool.req invokes
        // it with a connection. The cast depends on req giving back what handle returned.
        return (String) pool.req(Cmd.set, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Builds the stored key by plain concatenation, for example prefix "app:" and key
                // "user" give "app:user".
                return jedis.set(prefix + key, value);
            }
        });
    }

    @Override
    public String get(final String key) {
        return (String) pool.req(Cmd.get, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Redis returns null for a missing key, and the cast passes that null through to
                // the caller.
                return jedis.get(prefix + key);
            }
        });
    }

    @Override
    public String setex(final String key, final String value, final int seconds) {
        return (String) pool.req(Cmd.setex, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Jedis takes the seconds before the value, the reverse of this method's parameter
                // order.
                return jedis.setex(prefix + key, seconds, value);
            }
        });
    }

    @Override
    public Long setnx(final String key, final String value) {
        return (Long) pool.req(Cmd.setnx, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Yields 1 when the key was created and 0 when it already existed; the existing
                // value is left untouched.
                return jedis.setnx(prefix + key, value);
            }
        });
    }

    @Override
    public Boolean exists(final String key) {
        return (Boolean) pool.req(Cmd.exists, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.exists(prefix + key);
            }
        });
    }

    @Override
    public Long del(final String key) {
        return (Long) pool.req(Cmd.del, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.del(prefix + key);
            }
        });
    }

    @Override
    public Long incr(final String key, final int val) {
        return (Long) pool.req(Cmd.incr, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Adds val to the stored integer, treating a missing key as 0; with 5 stored and
                // val 3 the result is 8, and a negative val decrements.
                return jedis.incrBy(prefix + key, val);
            }
        });
    }

    @Override
    public Long hincr(final String key, final String field, final int val) {
        return (Long) pool.req(Cmd.hincr, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Works like incr, but on one field of the hash at the prefixed key; a missing
                // field starts from 0.
                return jedis.hincrBy(prefix + key, field, val);
            }
        });
    }

    @Override
    public Set<String> keys(final String pattern) {
        return (Set<String>) pool.req(Cmd.keys, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // The prefix goes in front of the glob pattern, so "app:" and "user*" match only
                // "app:user*". The names Redis returns still carry the prefix.
                return jedis.keys(prefix + pattern);
            }
        });
    }

    @Override
    public Long expire(final String key, final int seconds) {
        return (Long) pool.req(Cmd.expire, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Returns 1 when a timeout was set and 0 when the prefixed key does not exist.
                return jedis.expire(prefix + key, seconds);
            }
        });
    }

    @Override
    public String info() {
        return (String) pool.req(Cmd.info, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // This call is not tied to a key, so the handler ignores the prefix; the same
                // holds for ping and flushDB.
                return jedis.info();
            }
        });
    }

    @Override
    public String ping() {
        return (String) pool.req(Cmd.ping, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.ping();
            }
        });
    }

    @Override
    public String flushDB() {
        return (String) pool.req(Cmd.flushdb, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Clears the whole selected database, including keys under other prefixes, not
                // just this client's keys.
                return jedis.flushDB();
            }
        });
    }

    @Override
    public Long hset(final String key, final String field, final String value) {
        return (Long) pool.req(Cmd.hset, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Returns 1 when the field is new and 0 when an existing field was overwritten.
                return jedis.hset(prefix + key, field, value);
            }
        });
    }

    @Override
    public String hget(final String key, final String field) {
        return (String) pool.req(Cmd.hget, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hget(prefix + key, field);
            }
        });
    }

    @Override
    public Boolean hexists(final String key, final String field) {
        return (Boolean) pool.req(Cmd.hexists, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hexists(prefix + key, field);
            }
        });
    }

    @Override
    public Set<String> hkeys(final String key) {
        return (Set<String>) pool.req(Cmd.hkeys, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hkeys(prefix + key);
            }
        });
    }

    @Override
    public List<String> hvals(final String key) {
        return (List<String>) pool.req(Cmd.hvals, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hvals(prefix + key);
            }
        });
    }

    @Override
    public Long hdel(final String key, final String... field) {
        return (Long) pool.req(Cmd.hdel, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // The varargs array goes through as is; the result counts only the fields that
                // existed and were removed.
                return jedis.hdel(prefix + key, field);
            }
        });
    }

    @Override
    public Long hlen(final String key) {
        return (Long) pool.req(Cmd.hlen, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hlen(prefix + key);
            }
        });
    }

    @Override
    public Long lpush(final String key, final String... values) {
        return (Long) pool.req(Cmd.lpush, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Redis pushes the values one by one onto the head, so pushing "a" then "b" leaves
                // "b" first. The result is the new list length.
                return jedis.lpush(prefix + key, values);
            }
        });
    }

    @Override
    public Long rpush(final String key, final String... values) {
        return (Long) pool.req(Cmd.rpush, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Values are appended at the tail in argument order, so the list ends with the
                // last argument.
                return jedis.rpush(prefix + key, values);
            }
        });
    }

    @Override
    public String lpop(final String key) {
        return (String) pool.req(Cmd.lpop, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Returns null when the list at the prefixed key is empty or missing.
                return jedis.lpop(prefix + key);
            }
        });
    }

    @Override
    public String rpop(final String key) {
        return (String) pool.req(Cmd.rpop, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.rpop(prefix + key);
            }
        });
    }

    @Override
    public Long llen(final String key) {
        return (Long) pool.req(Cmd.llen, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.llen(prefix + key);
            }
        });
    }

    @Override
    public Double zscore(final String key, final String member) {
        return (Double) pool.req(Cmd.zscore, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // A member that is not in the sorted set yields a null Double.
                return jedis.zscore(prefix + key, member);
            }
        });
    }

    @Override
    public Long zadd(final String key, final String member, final double score) {
        return (Long) pool.req(Cmd.zadd, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // The caller passes member then score, while Jedis takes score then member; the
                // arguments are swapped here.
                return jedis.zadd(prefix + key, score, member);
            }
        });
    }

    @Override
    public Long zrem(final String key, final String... member) {
        return (Long) pool.req(Cmd.zrem, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zrem(prefix + key, member);
            }
        });
    }

    @Override
    public Set<String> zrange(final String key, final long start, final long end) {
        return (Set<String>) pool.req(Cmd.zrange, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // start and end are inclusive ranks, and negative ranks count from the end, so 0
                // and -1 return the whole set in ascending score order.
                return jedis.zrange(prefix + key, start, end);
            }
        });
    }

    @Override
    public Set<String> zrangeByScore(final String key, final double min, final double max) {
        return (Set<String>) pool.req(Cmd.zrangeByScore, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Both bounds are inclusive; min 1.0 and max 3.0 return members scored 1.0, 2.0
                // and 3.0.
                return jedis.zrangeByScore(prefix + key, min, max);
            }
        });
    }

    @Override
    public Double zincrby(final String key, final double score, final String member) {
        return (Double) pool.req(Cmd.zincrby, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Adds score to the member's current score, creating the member at that score if
                // absent, and returns the new score.
                return jedis.zincrby(prefix + key, score, member);
            }
        });
    }

    @Override
    public Long zcard(final String key) {
        return (Long) pool.req(Cmd.zcard, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zcard(prefix + key);
            }
        });
    }

    @Override
    public Long sadd(final String key, final String... members) {
        return (Long) pool.req(Cmd.sadd, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Returns how many members were actually added; members already present are not
                // counted.
                return jedis.sadd(prefix + key, members);
            }
        });
    }

    @Override
    public Long srem(final String key, final String... members) {
        return (Long) pool.req(Cmd.srem, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.srem(prefix + key, members);
            }
        });
    }

    @Override
    public Long scard(final String key) {
        return (Long) pool.req(Cmd.scard, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.scard(prefix + key);
            }
        });
    }


    @Override
    public String set(final byte[] key, final byte[] value) {
        // The byte-array overloads from here on ignore the prefix argument to handle and build the
        // key through appendPrefix, which reads the pool's default prefix on every call.
        return (String) pool.req(Cmd.zcard, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Only the key is prefixed; the value bytes are stored exactly as given.
                return jedis.set(appendPrefix(key), value);
            }
        });
    }

    @Override
    public byte[] get(final byte[] key) {
        return (byte[]) pool.req(Cmd.get, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.get(appendPrefix(key));
            }
        });
    }

    @Override
    public String setex(final byte[] key, final byte[] value, final int seconds) {
        return (String) pool.req(Cmd.setex, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.setex(appendPrefix(key), seconds, value);
            }
        });
    }

    @Override
    public Long setnx(final byte[] key, final byte[] value) {
        return (Long) pool.req(Cmd.setnx, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.setnx(appendPrefix(key), value);
            }
        });
    }

    @Override
    public Boolean exists(final byte[] key) {
        return (Boolean) pool.req(Cmd.exists, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.exists(appendPrefix(key));
            }
        });
    }

    @Override
    public Long del(final byte[] key) {
        return (Long) pool.req(Cmd.del, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.del(appendPrefix(key));
            }
        });
    }

    @Override
    public Long incr(final byte[] key, final int val) {
        return (Long) pool.req(Cmd.incr, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.incrBy(appendPrefix(key), val);
            }
        });
    }

    @Override
    public Set<byte[]> keys(final byte[] pattern) {
        return (Set<byte[]>) pool.req(Cmd.keys, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // The pattern bytes get the same prefix as keys, so matching is limited to the
                // prefix, and the returned byte arrays include it.
                return jedis.keys(appendPrefix(pattern));
            }
        });
    }

    @Override
    public Long expire(final byte[] key, final int seconds) {
        return (Long) pool.req(Cmd.expire, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.expire(appendPrefix(key), seconds);
            }
        });
    }

    @Override
    public Long hset(final byte[] key, final byte[] field, final byte[] value) {
        return (Long) pool.req(Cmd.hset, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // As with the String overloads, only the key is prefixed; field names are sent
                // unchanged.
                return jedis.hset(appendPrefix(key), field, value);
            }
        });
    }

    @Override
    public byte[] hget(final byte[] key, final byte[] field) {
        return (byte[]) pool.req(Cmd.hget, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hget(appendPrefix(key), field);
            }
        });
    }

    @Override
    public Boolean hexists(final byte[] key, final byte[] field) {
        return (Boolean) pool.req(Cmd.hexists, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hexists(appendPrefix(key), field);
            }
        });
    }

    @Override
    public Set<byte[]> hkeys(final byte[] key) {
        return (Set<byte[]>) pool.req(Cmd.hkeys, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hkeys(appendPrefix(key));
            }
        });
    }

    @Override
    public Collection<byte[]> hvals(final byte[] key) {
        return (Collection<byte[]>) pool.req(Cmd.hvals, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hvals(appendPrefix(key));
            }
        });
    }

    @Override
    public Long hdel(final byte[] key, final byte[]... field) {
        return (Long) pool.req(Cmd.hdel, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Field arrays go through without a prefix, as in the String hdel.
                return jedis.hdel(appendPrefix(key), field);
            }
        });
    }

    @Override
    public Long hlen(final byte[] key) {
        return (Long) pool.req(Cmd.hlen, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.hlen(appendPrefix(key));
            }
        });
    }

    @Override
    public Long lpush(final byte[] key, final byte[]... values) {
        return (Long) pool.req(Cmd.lpush, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.lpush(appendPrefix(key), values);
            }
        });
    }

    @Override
    public Long rpush(final byte[] key, final byte[]... values) {
        return (Long) pool.req(Cmd.rpush, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.rpush(appendPrefix(key), values);
            }
        });
    }

    @Override
    public byte[] lpop(final byte[] key) {
        return (byte[]) pool.req(Cmd.lpop, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.lpop(appendPrefix(key));
            }
        });
    }

    @Override
    public byte[] rpop(final byte[] key) {
        return (byte[]) pool.req(Cmd.rpop, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.rpop(appendPrefix(key));
            }
        });
    }

    @Override
    public Long llen(final byte[] key) {
        return (Long) pool.req(Cmd.llen, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.llen(appendPrefix(key));
            }
        });
    }

    @Override
    public Double zscore(final byte[] key, final byte[] member) {
        return (Double) pool.req(Cmd.zscore, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zscore(appendPrefix(key), member);
            }
        });
    }

    @Override
    public Long zadd(final byte[] key, final byte[] member, final double score) {
        return (Long) pool.req(Cmd.zadd, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Swaps member and score into the order Jedis expects, as in the String zadd.
                return jedis.zadd(appendPrefix(key), score, member);
            }
        });
    }

    @Override
    public Long zrem(final byte[] key, final byte[]... member) {
        return (Long) pool.req(Cmd.zrem, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zrem(appendPrefix(key), member);
            }
        });
    }

    @Override
    public Set<byte[]> zrange(final byte[] key, final int start, final int end) {
        // Ranks here are int rather than long; they widen when passed to Jedis, and the inclusive
        // and negative-rank rules are the same.
        return (Set<byte[]>) pool.req(Cmd.zrange, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zrange(appendPrefix(key), start, end);
            }
        });
    }

    @Override
    public Set<byte[]> zrangeByScore(final byte[] key, final double min, final double max) {
        return (Set<byte[]>) pool.req(Cmd.zrangeByScore, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zrangeByScore(appendPrefix(key), min, max);
            }
        });
    }

    @Override
    public Double zincrby(final byte[] key, final double score, final byte[] member) {
        return (Double) pool.req(Cmd.zincrby, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                // Same argument order as the String zincrby, so nothing is swapped.
                return jedis.zincrby(appendPrefix(key), score, member);
            }
        });
    }

    @Override
    public Long zcard(final byte[] key) {
        return (Long) pool.req(Cmd.zcard, new CacheHandle<Jedis>() {
            @Override
            public Object handle(String prefix, Jedis jedis) {
                return jedis.zcard(appendPrefix(key));
            }
        });
    }

    /**
     * Returns the live pool, not a copy; anything done through it affects all later operations of
     * this client.
     */
    public RedisMasterSlavePool getPool() {
        return pool;
    }

    /**
     * Joins the prefix bytes and key bytes into a new array. With a 4-byte prefix and a 3-byte key
     * the result is 7 bytes: indexes 0 to 3 hold the prefix and 4 to 6 the key. An empty key
     * yields just the prefix, and a null key throws at key.length.
     */
    private byte[] appendPrefix(byte[] key) {
        // getBytes with no argument uses the platform default charset, so the bytes of a non-ASCII
        // prefix depend on the JVM's settings. The prefix is fetched again on every call.
        byte[] prefix = pool.getDefaultPrefix().getBytes();
        byte[] array = new byte[prefix.length + key.length];
        for (int i = 0; i < prefix.length; i++) {
            array[i] = prefix[i];
        }
        // i minus prefix.length maps each target slot back to the key's zero-based index, so i
        // equal to prefix.length copies key[0].
        for (int i = prefix.length; i < prefix.length + key.length; i++) {
            array[i] = key[i - prefix.length];
        }
        return array;
    }

}

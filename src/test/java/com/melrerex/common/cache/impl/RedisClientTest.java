/*
 * Exercises RedisClient's command groups through the Cache interface against a live Redis, in both
 * the String and the byte[] overloads. The one static client is shared by all tests, and clear()
 * empties its database before each, so every test starts from nothing and may assert on the whole
 * key set. The client prefixes each key with "test.": keys() returns the prefixed names. One test
 * checks the stored bytes with a master Jedis borrowed from the client's pool and handed back in a
 * finally block.
 */
package com.melrerex.common.cache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrerex.common.cache.Cache;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * RedisClient against the Redis on 127.0.0.1:6379, configured by redisTest.properties.
 */
public class RedisClientTest {

    /**
     * Kept with its own type because the byte-key test calls getPool() on it.
     */
    private static final RedisClient client = new RedisClient("redisTest.properties");

    private static final Cache cache = client;

    @Before
    public void clear() {
        cache.flushDB();
    }

    @Test
    public void keysAndStrings() {
        assertEquals("OK", cache.set("k", "v"));
        assertEquals("v", cache.get("k"));
        // setnx leaves the existing key k alone and answers 0; on the new key n it answers 1.
        assertEquals(Long.valueOf(0), cache.setnx("k", "w"));
        assertEquals(Long.valueOf(1), cache.setnx("n", "w"));
        assertTrue(cache.exists("k"));
        // incr on a missing key starts from 0, so the key holds 5, then 5 + -2 = 3.
        assertEquals(Long.valueOf(5), cache.incr("c", 5));
        assertEquals(Long.valueOf(3), cache.incr("c", -2));
        // The exact set, with the "test." prefix, holds only because clear() left nothing else in
        // the database.
        assertEquals(new HashSet<String>(Arrays.asList("test.k", "test.n", "test.c")), cache.keys("*"));
        assertEquals(Long.valueOf(1), cache.del("k"));
        assertFalse(cache.exists("k"));
        assertNull(cache.get("k"));
    }

    @Test
    public void setexAndExpireEndAKey() throws InterruptedException {
        assertEquals("OK", cache.setex("s", "v", 1));
        cache.set("e", "v");
        assertEquals(Long.valueOf(1), cache.expire("e", 1));
        assertEquals(Long.valueOf(0), cache.expire("missing", 1));
        assertEquals("v", cache.get("s"));
        // 1500 ms outlasts the one-second TTL, with room for the server's expiry timing.
        Thread.sleep(1500);
        assertNull(cache.get("s"));
        assertNull(cache.get("e"));
    }

    @Test
    public void hashes() {
        assertEquals(Long.valueOf(1), cache.hset("h", "f1", "v1"));
        // Writing the same field again answers 0, even with an equal value.
        assertEquals(Long.valueOf(0), cache.hset("h", "f1", "v1"));
        cache.hset("h", "f2", "v2");
        assertEquals("v1", cache.hget("h", "f1"));
        assertTrue(cache.hexists("h", "f2"));
        assertEquals(new HashSet<String>(Arrays.asList("f1", "f2")), cache.hkeys("h"));
        assertEquals(new HashSet<String>(Arrays.asList("v1", "v2")), new HashSet<String>(cache.hvals("h")));
        // Only fields that were there count, so removing f1 and none gives 1.
        assertEquals(Long.valueOf(1), cache.hdel("h", "f1", "none"));
        assertFalse(cache.hexists("h", "f1"));
        assertEquals(Long.valueOf(1), cache.hlen("h"));
        // hincr creates n at 0 + 4, which brings the hash back to two fields.
        assertEquals(Long.valueOf(4), cache.hincr("h", "n", 4));
        assertEquals(Long.valueOf(2), cache.hlen("h"));
    }

    @Test
    public void lists() {
        // lpush puts each value at the head in turn, giving b, a; rpush then adds c at the tail,
        // so the pops come out b, c, a.
        cache.lpush("l", "a", "b");
        cache.rpush("l", "c");
        assertEquals(Long.valueOf(3), cache.llen("l"));
        assertEquals("b", cache.lpop("l"));
        assertEquals("c", cache.rpop("l"));
        assertEquals("a", cache.lpop("l"));
        assertEquals(Long.valueOf(0), cache.llen("l"));
    }

    @Test
    public void pushOntoAKeyThatIsNoListFails() {
        cache.set("s", "v");
        try {
            // Redis's wrong-type error must reach the caller as a JedisDataException, not wrapped
            // in another exception.
            cache.lpush("s", "a");
            fail();
        } catch (JedisDataException expected) {
        }
        try {
            cache.rpush("s", "a");
            fail();
        } catch (JedisDataException expected) {
        }
    }

    @Test
    public void sortedSets() {
        assertEquals(Long.valueOf(1), cache.zadd("z", "m1", 1));
        cache.zadd("z", "m2", 2.5);
        cache.zadd("z", "m3", 3);
        assertEquals(Double.valueOf(2.5), cache.zscore("z", "m2"));
        assertNull(cache.zscore("z", "none"));
        // Copying to an array keeps the iteration order, so the check covers the ascending score
        // order as well as the members; 0 to -1 spans the whole set.
        assertEquals(Arrays.asList("m1", "m2", "m3"), Arrays.asList(cache.zrange("z", 0, -1).toArray()));
        // Score bounds are inclusive: 2.5 and 3 lie in 2..3, while 1 does not.
        assertEquals(Arrays.asList("m2", "m3"), Arrays.asList(cache.zrangeByScore("z", 2, 3).toArray()));
        assertEquals(Double.valueOf(4), cache.zincrby("z", 3, "m1"));
        assertEquals(Long.valueOf(1), cache.zrem("z", "m3"));
        assertEquals(Long.valueOf(2), cache.zcard("z"));
    }

    @Test
    public void sets() {
        assertEquals(Long.valueOf(2), cache.sadd("s", "a", "b", "a"));
        assertEquals(Long.valueOf(1), cache.srem("s", "a", "none"));
        assertEquals(Long.valueOf(1), cache.scard("s"));
    }

    @Test
    public void server() {
        assertEquals("PONG", cache.ping());
        assertTrue(cache.info().contains("redis_version"));
        cache.set("k", "v");
        assertEquals("OK", cache.flushDB());
        assertTrue(cache.keys("*").isEmpty());
    }

    @Test
    public void byteKeysTakeThePrefixInFront() {
        // A zero byte and 0xff make a key that is not valid text, so the round trip shows that
        // bytes pass unchanged.
        byte[] key = { 'b', 0, (byte) 0xff };
        byte[] value = { 1, 2, 3 };
        assertEquals("OK", cache.set(key, value));
        assertArrayEquals(value, cache.get(key));
        Jedis jedis = client.getPool().getMasterClient();
        try {
            // The stored key is the bytes of "test." followed by the given key.
            assertArrayEquals(value, jedis.get(new byte[] { 't', 'e', 's', 't', '.', 'b', 0, (byte) 0xff }));
        } finally {
            client.getPool().returnMasterClient(jedis);
        }
        // The plain pattern b* still finds the stored key under the "test." prefix, so the client
        // prefixes patterns as well.
        assertEquals(1, cache.keys("b*".getBytes()).size());
        assertEquals(Long.valueOf(0), cache.setnx(key, value));
        assertTrue(cache.exists(key));
        assertEquals(Long.valueOf(1), cache.expire(key, 100));
        assertEquals(Long.valueOf(1), cache.del(key));
        assertFalse(cache.exists(key));
        assertEquals("OK", cache.setex(key, value, 100));
        assertEquals(Long.valueOf(2), cache.incr("n".getBytes(), 2));
    }

    @Test
    public void byteHashesListsAndSortedSets() {
        byte[] h = "h".getBytes();
        cache.hset(h, "f".getBytes(), "v".getBytes());
        assertArrayEquals("v".getBytes(), cache.hget(h, "f".getBytes()));
        assertTrue(cache.hexists(h, "f".getBytes()));
        assertArrayEquals("f".getBytes(), cache.hkeys(h).iterator().next());
        assertArrayEquals("v".getBytes(), cache.hvals(h).iterator().next());
        assertEquals(Long.valueOf(1), cache.hlen(h));
        assertEquals(Long.valueOf(1), cache.hdel(h, "f".getBytes()));

        byte[] l = "l".getBytes();
        cache.lpush(l, "a".getBytes());
        cache.rpush(l, "b".getBytes());
        assertEquals(Long.valueOf(2), cache.llen(l));
        // lpush of a and rpush of b give a, b, so each end pops its own value.
        assertArrayEquals("a".getBytes(), cache.lpop(l));
        assertArrayEquals("b".getBytes(), cache.rpop(l));

        byte[] z = "z".getBytes();
        cache.zadd(z, "m1".getBytes(), 1);
        cache.zadd(z, "m2".getBytes(), 2);
        assertEquals(Double.valueOf(2), cache.zscore(z, "m2".getBytes()));
        assertArrayEquals("m1".getBytes(), cache.zrange(z, 0, 0).iterator().next());
        assertArrayEquals("m2".getBytes(), cache.zrangeByScore(z, 2, 2).iterator().next());
        assertEquals(Double.valueOf(3), cache.zincrby(z, 2, "m1".getBytes()));
        assertEquals(Long.valueOf(1), cache.zrem(z, "m2".getBytes()));
        assertEquals(Long.valueOf(1), cache.zcard(z));
    }
}

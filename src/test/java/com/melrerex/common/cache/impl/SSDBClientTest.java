/*
 * Runs SSDBClient through the Cache interface, and SSDBMasterSlavePool directly, against an
 * in-memory SSDB server that startServer() launches once in this JVM on port 18888. Nothing clears
 * the server between tests, so data lives on for the whole run. The pool tests hand req() a Cmd
 * and a CacheHandle; the handle receives the key prefix and a connection and returns the call's
 * result. A RuntimeException thrown by the handle comes back out of req(). The prefix is "test.":
 * keys() returns it, and raw writes spell it out.
 */
package com.melrerex.common.cache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrerex.common.cache.Cache;
import com.melrerex.common.cache.commands.Cmd;
import com.melrerex.common.cache.pool.CacheHandle;
import com.melrerex.common.cache.pool.SSDBMasterSlavePool;
import com.udpwork.ssdb.SSDB;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSDBClient against the SSDB stand-in from stubs/ssdb-server, which the test melrerexCache.properties
 * points at. Each test uses keys of its own.
 */
public class SSDBClientTest {

    private static Cache cache;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stand-in lives in the unnamed package, which named packages cannot import.
        Class.forName("SSDBServer").getMethod("start", int.class).invoke(null, 18888);
        // Made after start so that any connection the client opens finds the server listening.
        cache = new SSDBClient();
    }

    @Test
    public void keysAndValues() {
        cache.set("kv.a", "1");
        cache.set("kv.a", "2");
        assertEquals("2", cache.get("kv.a"));
        assertNull(cache.get("kv.none"));
        assertTrue(cache.exists("kv.a"));
        // incr starts a missing key at 0: 0 + 5 = 5, then 5 - 2 = 3.
        assertEquals(Long.valueOf(5), cache.incr("kv.n", 5));
        assertEquals(Long.valueOf(3), cache.incr("kv.n", -2));
        // The pattern kv.* reaches only this test's two keys, which come back with the prefix.
        assertEquals(new HashSet<String>(Arrays.asList("test.kv.a", "test.kv.n")), cache.keys("kv.*"));
        assertEquals(Long.valueOf(1), cache.del("kv.a"));
        // A second del finds nothing and answers 0.
        assertEquals(Long.valueOf(0), cache.del("kv.a"));
        assertFalse(cache.exists("kv.a"));
    }

    @Test
    public void setexEndsTheKeyAfterItsTtl() throws InterruptedException {
        cache.setex("ttl", "v", 1);
        assertEquals("v", cache.get("ttl"));
        // 1500 ms outlasts the one-second TTL; the server drops the key on the next read after its
        // time.
        Thread.sleep(1500);
        assertNull(cache.get("ttl"));
        assertFalse(cache.exists("ttl"));
    }

    @Test
    public void hashes() {
        cache.hset("h", "f1", "v1");
        cache.hset("h", "f2", "v2");
        assertEquals("v1", cache.hget("h", "f1"));
        assertNull(cache.hget("h", "none"));
        assertTrue(cache.hexists("h", "f2"));
        assertEquals(new HashSet<String>(Arrays.asList("f1", "f2")), cache.hkeys("h"));
        assertEquals(Long.valueOf(2), cache.hlen("h"));
        assertEquals(Long.valueOf(4), cache.hincr("h", "n", 4));
        assertEquals(Long.valueOf(6), cache.hincr("h", "n", 2));
        // One call removes two fields, leaving only f2.
        cache.hdel("h", "f1", "n");
        assertFalse(cache.hexists("h", "f1"));
        assertEquals(Long.valueOf(1), cache.hlen("h"));
    }

    @Test
    public void queuesKeepTheirOrder() {
        // Pushing a then b at the front and c then d at the back gives b, a, c, d; the pops
        // alternate ends to prove that order.
        cache.lpush("q", "a", "b");
        cache.rpush("q", "c", "d");
        assertEquals(Long.valueOf(4), cache.llen("q"));
        assertEquals("b", cache.lpop("q"));
        assertEquals("d", cache.rpop("q"));
        assertEquals("a", cache.lpop("q"));
        assertEquals("c", cache.rpop("q"));
        assertEquals(Long.valueOf(0), cache.llen("q"));
    }

    @Test(expected = RuntimeException.class)
    public void popFromAnEmptyQueueFails() {
        // The server answers not_found for an empty queue; the client is required to turn that
        // into a RuntimeException rather than return null.
        cache.lpop("q.empty");
    }

    @Test
    public void sortedSets() {
        cache.zadd("z", "m1", 1);
        cache.zadd("z", "m2", 2.5);
        cache.zadd("z", "m3", 3);
        assertEquals(Double.valueOf(2.5), cache.zscore("z", "m2"));
        assertNull(cache.zscore("z", "none"));
        // Compared as sets, so only the members count here, not their order; 0 to 3 covers all
        // three.
        assertEquals(new HashSet<String>(Arrays.asList("m1", "m2", "m3")), cache.zrange("z", 0, 3));
        // With end -1 the result must run to the last member, leaving out only m1, which has the
        // lowest score.
        assertEquals(new HashSet<String>(Arrays.asList("m2", "m3")), cache.zrange("z", 1, -1));
        assertEquals(new HashSet<String>(Arrays.asList("m2", "m3")), cache.zrangeByScore("z", 2, 3));
        assertEquals(Double.valueOf(3), cache.zincrby("z", 2, "m1"));
        cache.zrem("z", "m3");
        assertEquals(Long.valueOf(2), cache.zcard("z"));
    }

    @Test
    public void pingAndInfo() {
        // The server's reply to ping holds only its "ok" status, and that is what the client must
        // return.
        assertEquals("ok", cache.ping());
        // The text starts with the first value of the info reply followed by a newline.
        assertTrue(cache.info().startsWith("ssdb-server\n"));
    }

    @Test
    public void byteTwins() {
        // Key bytes 0 and 0xff show that binary keys pass unchanged through the client and the
        // server.
        byte[] key = { 'b', 0, (byte) 0xff };
        byte[] value = { 1, 2, 3 };
        cache.set(key, value);
        assertArrayEquals(value, cache.get(key));
        assertNull(cache.get("b.none".getBytes()));
        assertTrue(cache.exists(key));
        assertEquals(Long.valueOf(1), cache.del(key));
        cache.setex(key, value, 100);
        assertArrayEquals(value, cache.get(key));
        assertEquals(Long.valueOf(2), cache.incr("b.n".getBytes(), 2));

        byte[] h = "b.h".getBytes();
        cache.hset(h, "f".getBytes(), "v".getBytes());
        assertArrayEquals("v".getBytes(), cache.hget(h, "f".getBytes()));
        assertTrue(cache.hexists(h, "f".getBytes()));
        assertArrayEquals("f".getBytes(), cache.hkeys(h).iterator().next());
        assertEquals(Long.valueOf(1), cache.hlen(h));
        cache.hdel(h, "f".getBytes());
        assertEquals(Long.valueOf(0), cache.hlen(h));

        byte[] q = "b.q".getBytes();
        cache.lpush(q, "a".getBytes());
        cache.rpush(q, "b".getBytes());
        assertEquals(Long.valueOf(2), cache.llen(q));
        assertArrayEquals("a".getBytes(), cache.lpop(q));
        assertArrayEquals("b".getBytes(), cache.rpop(q));

        byte[] z = "b.z".getBytes();
        cache.zadd(z, "m1".getBytes(), 1);
        cache.zadd(z, "m2".getBytes(), 2);
        assertEquals(Double.valueOf(2), cache.zscore(z, "m2".getBytes()));
        assertArrayEquals("m1".getBytes(), cache.zrange(z, 0, 0).iterator().next());
        Set<byte[]> byScore = cache.zrangeByScore(z, 2, 2);
        assertEquals(1, byScore.size());
        assertArrayEquals("m2".getBytes(), byScore.iterator().next());
        assertEquals(Double.valueOf(3), cache.zincrby(z, 2, "m1".getBytes()));
        cache.zrem(z, "m2".getBytes());
        assertEquals(Long.valueOf(1), cache.zcard(z));
    }

    @Test
    public void writeFallsBackToTheSlaveWhenTheMasterIsDown() {
        // That file's master is down, so the write must go to its slave; the read through cache
        // can only see the value if that slave is the server cache uses.
        SSDBMasterSlavePool pool = new SSDBMasterSlavePool("ssdbMasterDown.properties");
        pool.req(Cmd.set, new CacheHandle<SSDB>() {
            @Override
            public Object handle(String prefix, SSDB ssdb) {
                try {
                    ssdb.set(prefix + "pool.w", "v");
                    return null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals("v", cache.get("pool.w"));
    }

    @Test
    public void aConnectionWhoseRequestFailedIsNotReused() {
        SSDBMasterSlavePool pool = new SSDBMasterSlavePool();
        final SSDB[] used = new SSDB[2];
        try {
            pool.req(Cmd.get, new CacheHandle<SSDB>() {
                @Override
                public Object handle(String prefix, SSDB ssdb) {
                    used[0] = ssdb;
                    // Thrown like a read timeout, so the pool must drop this connection instead of
                    // taking it back.
                    throw new RuntimeException("Read timed out");
                }
            });
        } catch (RuntimeException expected) {
        }
        pool.req(Cmd.get, new CacheHandle<SSDB>() {
            @Override
            public Object handle(String prefix, SSDB ssdb) {
                return used[1] = ssdb;
            }
        });
        // The second request must get a new SSDB object, not the one whose request failed.
        assertNotSame(used[0], used[1]);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void deprecatedMasterClientIsHandedOutAndTakenBack() throws Exception {
        SSDBMasterSlavePool pool = new SSDBMasterSlavePool();
        SSDB ssdb = pool.getMasterClient();
        // A raw SSDB call gets no prefix, so the key spells out "test." itself.
        ssdb.set("test.pool.m", "v");
        pool.returnMasterClient(ssdb);
        // The next getMasterClient hands out the returned connection again.
        assertSame(ssdb, pool.getMasterClient());
        assertEquals("v", cache.get("pool.m"));
    }
}

/*
 * Builds a RedisClient or a pool from its own properties file in each test and checks how the pool
 * routes around a dead side: writes go to the slave, reads go to the master, and setup errors
 * carry fixed messages.
 */
package com.melrerex.common.cache.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melrerex.common.cache.impl.RedisClient;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * The master/slave rules, with one side on a closed loopback port and the other on the Redis at
 * 127.0.0.1:6379.
 */
public class RedisMasterSlavePoolTest {

    @Test
    public void writeFallsBackToTheSlaveWhenTheMasterIsDown() {
        RedisClient cache = new RedisClient("redisMasterDown.properties");
        assertEquals("OK", cache.set("pool.w", "v"));
        assertEquals("v", cache.get("pool.w"));
    }

    @Test
    public void readFallsBackToTheMasterWhenTheSlaveIsDown() {
        // Here the slave is the dead side, so the get must read from the master.
        RedisClient cache = new RedisClient("redisSlaveDown.properties");
        cache.set("pool.r", "v");
        assertEquals("v", cache.get("pool.r"));
    }

    @Test
    public void masterDownWithoutSlaveFailsWithTheSlaveError() {
        try {
            new RedisClient("redisMasterDownNoSlave.properties").set("k", "v");
            fail();
        } catch (JedisConnectionException e) {
            // With no slave to fall back on, the error reported is the slave pool's, not the
            // master's.
            assertEquals("Could not get a resource from the slave pool", e.getMessage());
        }
    }

    @Test
    public void databaseWithoutPasswordIsSelected() {
        new RedisClient("redisDatabase.properties").set("pool.db", "v");
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        try {
            // The key is absent from database 0 but present in database 2, so the client selected
            // the configured database.
            assertNull(jedis.get("test.pool.db"));
            jedis.select(2);
            assertEquals("v", jedis.get("test.pool.db"));
            // Removes the key so later runs start clean.
            jedis.del("test.pool.db");
        } finally {
            jedis.close();
        }
    }

    @Test
    public void missingFileFails() {
        try {
            new RedisMasterSlavePool("missing.properties");
            fail();
        } catch (RuntimeException e) {
            // The missing file surfaces as a RuntimeException with this message rather than as an
            // IOException.
            assertEquals("Not find missing.properties file", e.getMessage());
        }
    }

    @Test
    public void fileWithoutMasterIpFails() {
        try {
            new RedisMasterSlavePool("noMasterIp.properties");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Not conf cache.master.ip", e.getMessage());
        }
    }
}

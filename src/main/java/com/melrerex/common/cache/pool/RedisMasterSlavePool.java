/*
 * Routes cache work to a Redis master or an optional slave pool, both built from one properties
 * file. init reads the file once in the constructor and fixes the pools, key prefix and database.
 * req picks a node from the command's slave flag and runs a CacheHandle on a borrowed Jedis,
 * retrying once on the other node after a connection failure. masterReq and slaveReq each borrow a
 * client, select the database if needed and close the client afterwards.
 */
package com.melrerex.common.cache.pool;

import com.melrerex.common.cache.commands.Cmd;

import java.io.IOException;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisMasterSlavePool {

    protected JedisPool master;

    protected JedisPool slave;

    private String      defaultPrefix;

    /**
     * Nonzero only when no password is configured and cache.database is above 0, because the
     * password-less pool constructor takes no database and each borrow must run select instead.
     * With a password the database goes to the pool itself and this stays 0: cache.database=3
     * gives select(3) on every borrow without a password, and no select with one.
     */
    private int         database;

    public RedisMasterSlavePool(){
        init("melrerexCache.properties");
    }

    public RedisMasterSlavePool(String configFileName){
        init(configFileName);
    }

    /**
     * Only JedisConnectionException causes the switch, and only once; any other error from the
     * handle propagates. With no slave configured, a master connection failure ends in slaveReq's
     * own JedisConnectionException.
     */
    public Object req(Cmd cmd, CacheHandle<Jedis> handle) {
        if (cmd.isSlaveEnable() && slave != null) {
            try {
                return slaveReq(handle);
            } catch (JedisConnectionException e) {
                return masterReq(handle);
            }
        } else {
            try {
                return masterReq(handle);
            } catch (JedisConnectionException e) {
                return slaveReq(handle);
            }
        }
    }

    /**
     * 主
     * 
     * @param handle
     * @return
     */
    private Object masterReq(CacheHandle<Jedis> handle) {
        Jedis jedis = null;
        try {
            jedis = master.getResource();
            if (database > 0) {
                jedis.select(database);
            }
            return handle.handle(defaultPrefix, jedis);
        } finally {
            // close hands a connection that failed back as broken, so the pool drops it.
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * 从
     * 
     * @param handle
     * @throws JedisConnectionException
     *             slave为空时
     * @return
     */
    private Object slaveReq(CacheHandle<Jedis> handle) {
        if (slave == null) {
            throw new JedisConnectionException("Could not get a resource from the slave pool");
        } else {
            Jedis jedis = null;
            try {
                jedis = slave.getResource();
                if (database > 0) {
                    jedis.select(database);
                }
                return handle.handle(defaultPrefix, jedis);
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
    }

    /**
     * 初始化jedis连接池
     * 
     * @param configFileName
     */
    private void init(String configFileName) {
        MultiLineProperties mp = new MultiLineProperties();
        try {
            mp.load(configFileName);
        } catch (IOException e) {
            throw new RuntimeException("Not find " + configFileName + " file");
        }

        // One config object is shared by the master and slave pools; the negative
        // tests-per-eviction-run value makes each eviction scan examine all idle connections
        // rather than a fixed number.
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(mp.getInt("cache.maxActive", 100));
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestWhileIdle(true);
        // 连接的最小空闲时间(毫秒)   60000
        poolConfig.setMinEvictableIdleTimeMillis(60000);
        // 逐出扫描的时间间隔(毫秒)   30000
        poolConfig.setTimeBetweenEvictionRunsMillis(30000);
        //每次逐出多少
        poolConfig.setNumTestsPerEvictionRun(-1);

        // maxIdle and minIdle are set only when their keys exist; otherwise the pool library's own
        // defaults stay.
        if (mp.containsKey("cache.maxIdle")) {
            poolConfig.setMaxIdle(mp.getInt("cache.maxIdle", 20));
        }
        if (mp.containsKey("cache.minIdle")) {
            poolConfig.setMinIdle(mp.getInt("cache.minIdle", 5));
        }

        int timeout = mp.getInt("cache.timeout", Protocol.DEFAULT_TIMEOUT);
        String password = mp.getString("cache.password", "");
        int db = mp.getInt("cache.database", Protocol.DEFAULT_DATABASE);

        defaultPrefix = mp.getString("cache.prefix", "");

        String masterIp = mp.getString("cache.master.ip", "");
        int masterPort = mp.getInt("cache.master.port", Protocol.DEFAULT_PORT);

        // The master is mandatory, so with no cache.master.ip the constructor fails before any
        // pool is created.
        if ("".equals(masterIp)) {
            throw new RuntimeException("Not conf cache.master.ip");
        }

        if ("".equals(password)) {
            master = new JedisPool(poolConfig, masterIp, masterPort, timeout);
            if (db > 0) {
                this.database = db;
            }
        } else {
            this.master = new JedisPool(poolConfig, masterIp, masterPort, timeout, password, db);
        }

        String slaveIp = mp.getString("cache.slave.ip", "");
        int slavePort = mp.getInt("cache.slave.port", Protocol.DEFAULT_PORT);

        // The slave is optional and reuses the master's password, database, timeout and pool
        // settings; left unset, slave stays null and req starts on the master.
        if (!"".equals(slaveIp)) {
            if ("".equals(password)) {
                this.slave = new JedisPool(poolConfig, slaveIp, slavePort, timeout);
            } else {
                this.slave = new JedisPool(poolConfig, slaveIp, slavePort, timeout, password, db);
            }
        }
    }

    /**
     * Legacy direct access: the caller must give the client back through returnMasterClient, and
     * no database select is run on it, unlike masterReq.
     */
    @Deprecated
    public Jedis getMasterClient() {
        return master.getResource();
    }

    @Deprecated
    public void returnMasterClient(Jedis jedis) {
        master.returnResource(jedis);
    }

    /**
     * Returns null when no slave is configured, and returnSlaveClient then does nothing.
     */
    @Deprecated
    public Jedis getSlaveClient() {
        if (slave != null) {
            return slave.getResource();
        } else {
            return null;
        }
    }

    @Deprecated
    public void returnSlaveClient(Jedis jedis) {
        if (slave != null) {
            slave.returnResource(jedis);
        }
    }

    public String getDefaultPrefix() {
        return defaultPrefix;
    }
}

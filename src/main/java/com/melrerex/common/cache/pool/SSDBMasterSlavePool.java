/*
 * Routes cache work to an SSDB master or an optional slave, following the Redis pool's pattern but
 * with SSDBPool instances. init reads host, port, timeout and prefix once. req picks a node by the
 * command's slave flag and runs a CacheHandle on a borrowed client. masterReq and slaveReq borrow
 * and run, then either return the client or, on any failure, invalidate it and rethrow, which req
 * answers by trying the other node once.
 */
package com.melrerex.common.cache.pool;

import com.udpwork.ssdb.SSDB;
import com.melrerex.common.cache.commands.Cmd;

import java.io.IOException;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class SSDBMasterSlavePool {

    protected SSDBPool  master;

    protected SSDBPool  slave;

    private String      defaultPrefix;

    public SSDBMasterSlavePool(){
        init("melrerexCache.properties");
    }

    public SSDBMasterSlavePool(String configFileName){
        init(configFileName);
    }

    /**
     * Any exception switches nodes, including one thrown by the handle itself, so a failing handle
     * can run twice, once on each node.
     */
    public Object req(Cmd cmd, CacheHandle<SSDB> handle) {
        if (cmd.isSlaveEnable() && slave != null) {
            try {
                return slaveReq(handle);
            } catch (Exception e) {
                return masterReq(handle);
            }
        } else {
            try {
                return masterReq(handle);
            } catch (Exception e) {
                return slaveReq(handle);
            }
        }
    }

    /**
     * Legacy direct borrow: the caller must hand the client back through returnMasterClient.
     */
    @Deprecated
    public SSDB getMasterClient() throws Exception {
        return master.borrowObject();
    }

    @Deprecated
    public void returnMasterClient(SSDB ssdb) {
        returnObject(master, ssdb);
    }

    /**
     * Yields null when no slave is configured, and returnSlaveClient is then a no-op.
     */
    @Deprecated
    public SSDB getSlaveClient() throws Exception {
        if (slave != null) {
            return slave.borrowObject();
        } else {
            return null;
        }
    }

    @Deprecated
    public void returnSlaveClient(SSDB ssdb) {
        if (slave != null) {
            returnObject(slave, ssdb);
        }
    }

    public String getDefaultPrefix() {
        return defaultPrefix;
    }

    /**
     * 主
     * 
     * @param handle
     * @return
     */
    private Object masterReq(CacheHandle<SSDB> handle) {
        SSDB ssdb = null;
        try {
            ssdb = master.borrowObject();
            return handle.handle(defaultPrefix, ssdb);
        } catch (Exception e) {
            // The connection may be broken or out of step with the server, so it is dropped, not
            // handed back.
            invalidateObject(master, ssdb);
            // Clearing the reference keeps the finally block from returning an object that was
            // just invalidated; the error from returning null is swallowed by returnObject.
            ssdb = null;
            throw new RuntimeException(e.getMessage());
        } finally {
            returnObject(master, ssdb);
        }
    }

    /**
     * 从
     * 
     * @param handle
     * @return
     */
    private Object slaveReq(CacheHandle<SSDB> handle) {
        SSDB ssdb = null;
        try {
            ssdb = slave.borrowObject();
            return handle.handle(defaultPrefix, ssdb);
        } catch (Exception e) {
            invalidateObject(slave, ssdb);
            ssdb = null;
            throw new RuntimeException(e.getMessage());
        } finally {
            returnObject(slave, ssdb);
        }
    }

    /**
     * 初始化SSDB连接池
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

        if (mp.containsKey("cache.maxIdle")) {
            poolConfig.setMaxIdle(mp.getInt("cache.maxIdle", 20));
        }
        if (mp.containsKey("cache.minIdle")) {
            poolConfig.setMinIdle(mp.getInt("cache.minIdle", 5));
        }

        // SSDB takes no password or database here; timeout defaults to 2000 and the prefix to
        // comm.cache., unlike the Redis pool's empty prefix.
        int timeout = mp.getInt("cache.timeout", 2000);

        defaultPrefix = mp.getString("cache.prefix", "comm.cache.");

        String masterIp = mp.getString("cache.master.ip", "");
        int masterPort = mp.getInt("cache.master.port", 6379);

        // Without a master IP the constructor throws; the chosen master and slave endpoints are
        // printed to standard output.
        if ("".equals(masterIp)) {
            throw new RuntimeException("Not conf cache.master.ip");
        }
        this.master = new SSDBPool(masterIp, masterPort, timeout, poolConfig);
        System.out.println("SSDB Master:   " + masterIp + "\t" + masterPort + "\t" + timeout);

        String slaveIp = mp.getString("cache.slave.ip", "");
        int slavePort = mp.getInt("cache.slave.port", 6379);

        // The slave is optional and shares the same pool config; left null, req starts on the
        // master.
        if (!"".equals(slaveIp)) {
            this.slave = new SSDBPool(slaveIp, slavePort, timeout, poolConfig);
            System.out.println("SSDB slave:   " + slaveIp + "\t" + slavePort + "\t" + timeout);
        }
    }

    /**
     * Errors from handing a client back are swallowed, including those for a null or already
     * invalidated client.
     */
    private void returnObject(SSDBPool pool, SSDB ssdb) {
        try {
            pool.returnObject(ssdb);
        } catch (Exception e) {
        }
    }

    /**
     * Errors are swallowed as in returnObject.
     */
    private void invalidateObject(SSDBPool pool, SSDB ssdb) {
        try {
            pool.invalidateObject(ssdb);
        } catch (Exception e) {
        }
    }

}

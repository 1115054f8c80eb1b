/*
 * Commons-pool pool of SSDB clients whose objects come from an SSDBStreamFactory bound to one
 * host, port and timeout.
 */
package com.melrerex.common.cache.pool;

import com.udpwork.ssdb.SSDB;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * SSDB连接池
 */
public class SSDBPool extends GenericObjectPool<SSDB> {

	public SSDBPool(String host, int port, int timeout, GenericObjectPoolConfig config) {
		super(new SSDBStreamFactory(host,port,timeout), config);
	}
}

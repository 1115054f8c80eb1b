/*
 * Commons-pool factory that opens one SSDB connection per pooled object, using the stored host,
 * port and timeout. makeObject is overridden to build and wrap the client itself, so the pool does
 * not go through create and wrap.
 */
package com.melrerex.common.cache.pool;

import com.udpwork.ssdb.SSDB;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class SSDBStreamFactory extends BasePooledObjectFactory<SSDB> {

	protected String host;
    protected int port;
    protected int timeout;
	
	public SSDBStreamFactory(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    } 

	/**
	 * No validateObject override exists here, so testOnBorrow and testWhileIdle apply the base
	 * factory's accept-all default.
	 */
	@Override
	public PooledObject<SSDB> makeObject() throws Exception {
		return new DefaultPooledObject<SSDB>(new SSDB(this.host,this.port, this.timeout));
	}

	@Override
	public SSDB create() throws Exception {
		return new SSDB(this.host,this.port, this.timeout);  
	}

	@Override
	public PooledObject<SSDB> wrap(SSDB ssdb) {
		try {
			return new DefaultPooledObject<SSDB>(new SSDB(this.host,this.port, this.timeout));
		} catch (Exception e) {
			e.printStackTrace();
			
			return new DefaultPooledObject<SSDB>(ssdb);
		}
	}  
	 
}

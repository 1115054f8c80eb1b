package com.melrerex.common.cache;

import com.melrerex.common.cache.commands.BinaryCommands;
import com.melrerex.common.cache.commands.CacheCommands;

/**
 * One handle offers both the String and the byte[] commands; info, ping and flushDB take no key.
 */
public interface Cache extends CacheCommands,BinaryCommands {
 
	/**
	 * Get the status of the SSDB instance caught in time
	 * @return
	 */
	public String info();
	
	/**
	 * 检测缓存服务是否正常
	 * @return
	 */
	public String ping();
	
	/**
	 * clear all keys 
	 * @return
	 */
	public String flushDB();
	
}

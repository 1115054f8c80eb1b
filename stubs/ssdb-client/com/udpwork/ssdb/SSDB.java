/*
 * Stand-in for the SSDB Java client's SSDB class: a connection with the typed commands that this
 * library calls. Each sends the command of its own name and throws when the reply's status is not
 * ok; the getters give null on not_found.
 */
package com.udpwork.ssdb;

public class SSDB {

	public Link link;

	/**
	 * timeout is in milliseconds, for the connect and for each read.
	 */
	public SSDB(String host, int port, int timeout) throws Exception {
		link = new Link(host, port, timeout);
	}

	public void del(String key) throws Exception {
		value("del", key.getBytes());
	}

	public void set(String key, String val) throws Exception {
		set(key.getBytes(), val.getBytes());
	}

	public void set(byte[] key, byte[] val) throws Exception {
		value("set", key, val);
	}

	public byte[] get(String key) throws Exception {
		return get(key.getBytes());
	}

	public byte[] get(byte[] key) throws Exception {
		return value("get", key);
	}

	public long incr(String key, long by) throws Exception {
		return Long.parseLong(new String(value("incr", key.getBytes(), (by + "").getBytes())));
	}

	public void hset(String name, String key, String val) throws Exception {
		hset(name, key.getBytes(), val.getBytes());
	}

	public void hset(String name, byte[] key, byte[] val) throws Exception {
		value("hset", name.getBytes(), key, val);
	}

	public byte[] hget(String name, String key) throws Exception {
		return hget(name, key.getBytes());
	}

	public byte[] hget(String name, byte[] key) throws Exception {
		return value("hget", name.getBytes(), key);
	}

	public void hdel(String name, String key) throws Exception {
		hdel(name, key.getBytes());
	}

	public void hdel(String name, byte[] key) throws Exception {
		value("hdel", name.getBytes(), key);
	}

	public long hincr(String name, String key, long by) throws Exception {
		return Long.parseLong(new String(value("hincr", name.getBytes(), key.getBytes(), (by + "").getBytes())));
	}

	public void zset(String name, String key, double score) throws Exception {
		zset(name, key.getBytes(), score);
	}

	public void zset(String name, byte[] key, double score) throws Exception {
		value("zset", name.getBytes(), key, (score + "").getBytes());
	}

	public Double zget(String name, String key) throws Exception {
		return zget(name, key.getBytes());
	}

	public Double zget(String name, byte[] key) throws Exception {
		byte[] score = value("zget", name.getBytes(), key);
		return score == null ? null : Double.valueOf(new String(score));
	}

	public void zdel(String name, String key) throws Exception {
		zdel(name, key.getBytes());
	}

	public void zdel(String name, byte[] key) throws Exception {
		value("zdel", name.getBytes(), key);
	}

	public long zincr(String name, String key, long by) throws Exception {
		return Long.parseLong(new String(value("zincr", name.getBytes(), key.getBytes(), (by + "").getBytes())));
	}

	/**
	 * The members of name whose score lies from scoreStart to scoreEnd, at most limit of them, each
	 * followed by its score.
	 */
	public Response zscan(String name, String keyStart, double scoreStart, double scoreEnd, int limit)
			throws Exception {
		Response resp = link.request("zscan", name, keyStart, scoreStart + "", scoreEnd + "", limit + "");
		if (!resp.ok()) {
			resp.exception();
		}
		return resp;
	}

	/**
	 * The reply's first value, or null when there is none or the status is not_found.
	 */
	private byte[] value(String cmd, byte[]... args) throws Exception {
		Response resp = link.request(cmd, args);
		if (resp.notFound()) {
			return null;
		}
		if (!resp.ok()) {
			resp.exception();
		}
		return resp.raw.size() > 1 ? resp.raw.get(1) : null;
	}
}

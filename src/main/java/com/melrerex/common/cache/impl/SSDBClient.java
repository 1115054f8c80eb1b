/*
 * Implements the Cache operations against an SSDB server, once for String keys and once for
 * byte-array keys. Most operations pass a Cmd and an anonymous CacheHandle to the shared pool.
 * pool.req calls the handle with a prefix string and an SSDB connection, and the method casts
 * whatever the handle returns. A handle either calls a typed SSDB method or sends a raw command
 * through one of the two private req overloads, which return the reply list with the status at
 * index 0 and the data after it. Each handle catches any exception and rethrows it as a
 * RuntimeException that carries only the message.
 */
package com.melrerex.common.cache.impl;

import com.udpwork.ssdb.Link;
import com.udpwork.ssdb.Response;
import com.udpwork.ssdb.SSDB;
import com.melrerex.common.cache.Cache;
import com.melrerex.common.cache.commands.Cmd;
import com.melrerex.common.cache.pool.CacheHandle;
import com.melrerex.common.cache.pool.SSDBMasterSlavePool;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SSDB客户端
 */
public class SSDBClient implements Cache {

	/**
	 * Shared by every operation of this instance and the only source of both connection and key
	 * prefix. appendPrefix reads the prefix from it directly, not from the handle's defaultPrefix
	 * argument.
	 */
	protected SSDBMasterSlavePool pool = new SSDBMasterSlavePool();

	public String set(final String key, final String value) {
		return (String) pool.req(Cmd.set, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					ssdb.del(defaultPrefix + key);
					ssdb.set(defaultPrefix + key, value);
					// The empty string returned is fixed and does not reflect the server's reply;
					// failures show only as the RuntimeException below.
					return "";
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public String get(final String key) {
		return (String) pool.req(Cmd.get, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					byte[] ret = ssdb.get(defaultPrefix + key);
					if (ret == null) {
						return null;
					} else {
						// new String decodes with the platform default charset, so values written
						// by a client using another encoding may read back differently.
						return new String(ret);
					}
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public String setex(final String key, final String value, final int seconds) {
		return (String) pool.req(Cmd.setex, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The seconds travel as decimal text, so 60 is sent as "60". This goes through
					// req rather than a typed SSDB method, and req hands a non-ok reply to
					// Response.exception.
					req(ssdb.link, Cmd.setex, defaultPrefix + key, value, seconds + "");
					return "";
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Boolean exists(final String key) {
		return (Boolean) pool.req(Cmd.exists, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.exists, defaultPrefix + key);
					String ret = new String(resp.get(1));
					// Entry 1 holds the answer as text, and only exactly "1" counts as present, so
					// "0" or any other text gives false.
					return "1".equals(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long del(final String key) {
		return (Long) pool.req(Cmd.del, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.del, defaultPrefix + key);
					String ret = new String(resp.get(1));
					// The count in entry 1 is parsed as a long. Text that is not a number raises
					// NumberFormatException, which the catch turns into a RuntimeException with
					// that message.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long incr(final String key, final int val) {
		return (Long) pool.req(Cmd.incr, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The typed call's result is boxed to Long and returned as is, so incrementing
					// a stored 3 by 5 returns 8.
					return ssdb.incr(defaultPrefix + key, val);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long hincr(final String key, final String field, final int value) {
		return (Long) pool.req(Cmd.hincr, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// Only the hash name gets the prefix; the field name is sent exactly as given.
					return ssdb.hincr(defaultPrefix + key, field, value);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<String> keys(final String pattern) {
		return (Set<String>) pool.req(Cmd.keys, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					Set<String> set = new HashSet<String>();
					// The pattern is prefixed like a key, so with prefix "app:" a pattern "u" is
					// sent as "app:u".
					List<byte[]> resp = req(ssdb.link, Cmd.keys, defaultPrefix + pattern);
					// Index 0 is the status and is skipped. The rest is a plain list of key
					// names, so a reply of status, a, b, c yields {a, b, c}. Order is lost in the
					// HashSet.
					for (int i = 1; i < resp.size(); i++) {
						set.add(new String(resp.get(i)));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long expire(String key, int seconds) {
		throw new RuntimeException("Expire not implement yet!");
	}

	public Long hset(final String key, final String field, final String value) {
		return (Long) pool.req(Cmd.hset, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					ssdb.hset(defaultPrefix + key, field, value);
					// The handle returns 1 whatever the server replied, so the result does not
					// tell a new field from an overwritten one.
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public String hget(final String key, final String field) {
		return (String) pool.req(Cmd.hget, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// A missing field gives null, as get does for a missing key.
					byte[] ret = ssdb.hget(defaultPrefix + key, field);
					return ret == null ? null : new String(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Boolean hexists(final String key, final String field) {
		return (Boolean) pool.req(Cmd.hexists, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// Key and field are two separate arguments and only the key is prefixed. As
					// with exists, only the reply text "1" gives true.
					List<byte[]> resp = req(ssdb.link, Cmd.hexists, defaultPrefix + key, field);
					String ret = new String(resp.get(1));
					return "1".equals(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<String> hkeys(final String key) {
		return (Set<String>) pool.req(Cmd.hkeys, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					Set<String> set = new HashSet<String>();
					// The two empty strings leave the field-name range open and "1000" caps the
					// reply, so a hash with more fields yields only part of them.
					List<byte[]> resp = req(ssdb.link, Cmd.hkeys, defaultPrefix + key, "", "", "1000");
					// The reply is a plain list of field names after the status.
					for (int i = 1; i < resp.size(); i++) {
						set.add(new String(resp.get(i)));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public List<String> hvals(String key) {
		throw new RuntimeException("hvals not implement yet!");
	}

	public Long hdel(final String key, final String... field) {
		return (Long) pool.req(Cmd.hdel, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// One request per field, in array order; if one throws, the fields before it
					// are already deleted. The 1 returned does not depend on how many fields were
					// given or removed.
					for (String f : field) {
						ssdb.hdel(defaultPrefix + key, f);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long hlen(final String key) {
		return (Long) pool.req(Cmd.hlen, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.hlen, defaultPrefix + key);
					String ret = new String(resp.get(1));
					// The length in entry 1 is parsed as a long, so a reply of "3" gives 3L.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long lpush(final String key, final String... values) {
		return (Long) pool.req(Cmd.lpush, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					for (String value : values) {
						// One request per value, in array order, so pushing a then b leaves b
						// before a at the head. A failure midway leaves the earlier values pushed.
						req(ssdb.link, Cmd.lpush, defaultPrefix + key, value);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long rpush(final String key, final String... values) {
		return (Long) pool.req(Cmd.rpush, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					for (String value : values) {
						// Values go one request each in array order, so a then b end the list as
						// a, b.
						req(ssdb.link, Cmd.rpush, defaultPrefix + key, value);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public String lpop(final String key) {
		return (String) pool.req(Cmd.lpop, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.lpop, defaultPrefix + key);
					// The popped value is entry 1 of the reply, decoded with the platform default
					// charset.
					return new String(resp.get(1));
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public String rpop(final String key) {
		return (String) pool.req(Cmd.rpop, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.rpop, defaultPrefix + key);
					return new String(resp.get(1));
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long llen(final String key) {
		return (Long) pool.req(Cmd.llen, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.llen, defaultPrefix + key);
					String ret = new String(resp.get(1));
					// The length in entry 1 is parsed as a long.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long sadd(String key, String... member) {
		throw new RuntimeException("sadd not implement yet!");
	}

	public Long srem(String key, String... member) {
		throw new RuntimeException("srem not implement yet!");
	}

	public Long scard(String key) {
		throw new RuntimeException("scard not implement yet!");
	}

	public Double zscore(final String key, final String member) {
		return (Double) pool.req(Cmd.zscore, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// Only the key gets the prefix; the member is sent unchanged.
					return ssdb.zget(defaultPrefix + key, member);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long zadd(final String key, final String member, final double score) {
		return (Long) pool.req(Cmd.zadd, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					ssdb.zset(defaultPrefix + key, member, score);
					// The score is passed unchanged, and the 1 returned does not tell a new member
					// from an updated one.
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long zrem(final String key, final String... member) {
		return (Long) pool.req(Cmd.zrem, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// One delete per member in array order; members before a failing one are
					// already removed.
					for (String s : member) {
						ssdb.zdel(defaultPrefix + key, s);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<String> zrange(final String key, final long start, final long end) {
		return (Set<String>) pool.req(Cmd.zrange, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The reply holds member and score pairs after the status.
					List<byte[]> resp = zrangeByRank(ssdb.link, defaultPrefix + key, start, end);
					Set<String> set = new HashSet<String>();
					for (int i = 1; i < resp.size(); i += 2) {
						set.add(new String(resp.get(i)));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<String> zrangeByScore(final String key, final double min, final double max) {
		return (Set<String>) pool.req(Cmd.zrangeByScore, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The scan starts from an empty member, with min and max passed straight
					// through as the score bounds, and stops after 10000 entries. The reply holds
					// member and score pairs after the status, and only the members are kept.
					Response resp = ssdb.zscan(defaultPrefix + key, "", min, max, 10000);
					Set<String> set = new HashSet<String>();
					for (int i = 1; i < resp.raw.size(); i += 2) {
						set.add(new String(resp.raw.get(i)));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Double zincrby(final String key, final double score, final String member) {
		return (Double) pool.req(Cmd.zrem, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					long v = ssdb.zincr(defaultPrefix + key, member, (long) score);
					// The new score comes back as a long and is widened to double, so 7 is
					// returned as 7.0.
					return (double) v;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long zcard(final String key) {
		return (Long) pool.req(Cmd.zcard, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.zcard, defaultPrefix + key);
					String ret = new String(resp.get(1));
					// The member count in entry 1 is parsed as a long.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long setnx(final String key, String value) {
		throw new RuntimeException("setnx not implement yet!");
	}

	public Long setnx(final byte[] key, byte[] value) {
		throw new RuntimeException("setnx not implement yet!");
	}

	public String set(final byte[] key, final byte[] value) {
		return (String) pool.req(Cmd.set, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The key is prefixed through appendPrefix and the value bytes go through
					// untouched. Unlike the String overload, there is no delete before the set.
					ssdb.set(appendPrefix(key), value);
					return "";
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public byte[] get(final byte[] key) {
		return (byte[]) pool.req(Cmd.set, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The raw bytes are returned without decoding. The String get checks this same
					// call's result for null, which is how a missing key shows up.
					return ssdb.get(appendPrefix(key));
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public String setex(final byte[] key, final byte[] value, final int seconds) {
		return (String) pool.req(Cmd.setex, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The seconds become the default-charset bytes of their decimal text, and the
					// byte overload of req sends them.
					req(ssdb.link, Cmd.setex, appendPrefix(key), value, (seconds + "").getBytes());
					return "";
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Boolean exists(final byte[] key) {
		return (Boolean) pool.req(Cmd.exists, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.exists, appendPrefix(key));
					String ret = new String(resp.get(1));
					// Same rule as the String exists: only the text "1" in entry 1 gives true.
					return "1".equals(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long del(final byte[] key) {
		return (Long) pool.req(Cmd.del, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.del, appendPrefix(key));
					String ret = new String(resp.get(1));
					// The count in entry 1 is parsed as a long.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long incr(final byte[] key, final int val) {
		return (Long) pool.req(Cmd.incr, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The key is decoded to a String and concatenated with the prefix, not joined
					// through appendPrefix. For ASCII keys both paths give the same bytes.
					return ssdb.incr(defaultPrefix + new String(key), val);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<byte[]> keys(final byte[] pattern) {
		throw new RuntimeException("Expire not implement yet!");
	}

	public Long expire(byte[] key, int seconds) {
		throw new RuntimeException("Expire not implement yet!");
	}

	public Long hset(final byte[] key, final byte[] field, final byte[] value) {
		return (Long) pool.req(Cmd.hset, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// Only the key is decoded; field and value go as raw bytes.
					ssdb.hset(defaultPrefix + new String(key), field, value);
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public byte[] hget(final byte[] key, final byte[] field) {
		return (byte[]) pool.req(Cmd.hget, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The raw bytes are returned with no null check, so a missing field reaches
					// the caller exactly as ssdb.hget returned it.
					return ssdb.hget(defaultPrefix + new String(key), field);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Boolean hexists(final byte[] key, final byte[] field) {
		return (Boolean) pool.req(Cmd.hexists, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.hexists, appendPrefix(key), field);
					String ret = new String(resp.get(1));
					// Only the text "1" in entry 1 gives true.
					return "1".equals(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<byte[]> hkeys(final byte[] key) {
		return (Set<byte[]>) pool.req(Cmd.hkeys, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// A HashSet of arrays compares by identity, so two names with equal bytes both
					// stay, and contains with a fresh array finds nothing.
					Set<byte[]> set = new HashSet<byte[]>();
					// The same empty range and limit of 1000 as the String overload.
					List<byte[]> resp = req(ssdb.link, Cmd.hkeys, appendPrefix(key), new byte[0], new byte[0], "1000".getBytes());
					for (int i = 1; i < resp.size(); i++) {
						set.add(resp.get(i));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Collection<byte[]> hvals(byte[] key) {
		throw new RuntimeException("hvals not implement yet!");
	}

	public Long hdel(final byte[] key, final byte[]... field) {
		return (Long) pool.req(Cmd.hdel, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					for (byte[] f : field) {
						// The key is decoded and prefixed again on each pass, with one request per
						// field.
						ssdb.hdel(defaultPrefix + new String(key), f);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long hlen(final byte[] key) {
		return (Long) pool.req(Cmd.hlen, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.hlen, appendPrefix(key));
					String ret = new String(resp.get(1));
					// The length in entry 1 is parsed as a long.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long lpush(final byte[] key, final byte[]... values) {
		return (Long) pool.req(Cmd.lpush, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					for (byte[] value : values) {
						// One request per value in array order, as in the String lpush.
						req(ssdb.link, Cmd.lpush, appendPrefix(key), value);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long rpush(final byte[] key, final byte[]... values) {
		return (Long) pool.req(Cmd.rpush, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					for (byte[] value : values) {
						// One request per value in array order, as in the String rpush.
						req(ssdb.link, Cmd.rpush, appendPrefix(key), value);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public byte[] lpop(final byte[] key) {
		return (byte[]) pool.req(Cmd.lpop, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.lpop, appendPrefix(key));
					// Entry 1 is returned as raw bytes, with no decoding.
					return resp.get(1);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public byte[] rpop(final byte[] key) {
		return (byte[]) pool.req(Cmd.rpop, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.rpop, appendPrefix(key));
					return resp.get(1);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long llen(final byte[] key) {
		return (Long) pool.req(Cmd.llen, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.llen, appendPrefix(key));
					String ret = new String(resp.get(1));
					// The length in entry 1 is parsed as a long.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Double zscore(final byte[] key, final byte[] member) {
		return (Double) pool.req(Cmd.zscore, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The key is decoded before prefixing, and the member bytes are sent raw.
					return ssdb.zget(defaultPrefix + new String(key), member);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long zadd(final byte[] key, final byte[] member, final double score) {
		return (Long) pool.req(Cmd.zadd, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The key is decoded and prefixed, and the member goes as raw bytes with the
					// score unchanged.
					ssdb.zset(defaultPrefix + new String(key), member, score);
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long zrem(final byte[] key, final byte[]... member) {
		return (Long) pool.req(Cmd.zrem, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					for (byte[] s : member) {
						// One delete per member, in array order.
						ssdb.zdel(defaultPrefix + new String(key), s);
					}
					return 1L;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<byte[]> zrange(final byte[] key, final int start, final int end) {
		return (Set<byte[]>) pool.req(Cmd.zrange, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The int ranks widen to long for zrangeByRank. Members are kept as raw
					// arrays, so the identity rule of HashSet applies.
					List<byte[]> resp = zrangeByRank(ssdb.link, defaultPrefix + new String(key), start, end);
					Set<byte[]> set = new HashSet<byte[]>();
					for (int i = 1; i < resp.size(); i += 2) {
						set.add(resp.get(i));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Set<byte[]> zrangeByScore(final byte[] key, final double min, final double max) {
		return (Set<byte[]>) pool.req(Cmd.zrangeByScore, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// This scan stops after 1000 entries, while the String overload uses 10000.
					// Only the members of the member and score pairs are kept.
					Response resp = ssdb.zscan(defaultPrefix + new String(key), "", min, max, 1000);
					Set<byte[]> set = new HashSet<byte[]>();
					for (int i = 1; i < resp.raw.size(); i += 2) {
						set.add(resp.raw.get(i));
					}
					return set;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Double zincrby(final byte[] key, final double score, final byte[] member) {
		return (Double) pool.req(Cmd.zrem, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// The member is decoded to a String with the default charset here, while zadd
					// sends its byte member raw.
					long v = ssdb.zincr(defaultPrefix + new String(key), new String(member), (long) score);
					return (double) v;
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	public Long zcard(final byte[] key) {
		return (Long) pool.req(Cmd.zcard, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					List<byte[]> resp = req(ssdb.link, Cmd.zcard, appendPrefix(key));
					String ret = new String(resp.get(1));
					// The member count in entry 1 is parsed as a long.
					return Long.parseLong(ret);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	@Override
	public String info() {
		return (String) pool.req(Cmd.info, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// An empty argument is sent with the command. The reply's entries after the
					// status are returned, one a line.
					List<byte[]> resp = req(ssdb.link, Cmd.info, "");
					StringBuilder ret = new StringBuilder();
					for (int i = 1; i < resp.size(); i++) {
						// A reply of status, a, b gives "a\nb\n", with a newline after the last
						// entry too.
						ret.append(new String(resp.get(i))).append('\n');
					}
					return ret.toString();
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	@Override
	public String ping() {
		return (String) pool.req(Cmd.ping, new CacheHandle<SSDB>() {
			public Object handle(String defaultPrefix, SSDB ssdb) {
				try {
					// Only reply entry 0, the status, is returned.
					List<byte[]> resp = req(ssdb.link, Cmd.ping, "");
					// Reached only on an ok reply, since req returns the list only when resp.ok()
					// holds.
					return new String(resp.get(0));
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	@Override
	public String flushDB() {
		return "";
	}

	/**
	 * Sends the name from Cmd.getName() with the text arguments and returns the whole raw reply,
	 * status included, which is why callers read data from index 1. A non-ok reply is handed to
	 * Response.exception, and no list is returned.
	 */
	private List<byte[]> req(Link link, Cmd cmd, String... vals) throws Exception {
		Response resp = link.request(cmd.getName(), vals);
		if (resp.ok()) {
			return resp.raw;
		} else {
			resp.exception();
			return null;
		}
	}

	/**
	 * Same as the String overload but for byte arguments, used where keys or values must not pass
	 * through a String.
	 */
	private List<byte[]> req(Link link, Cmd cmd, byte[]... vals) throws Exception {
		Response resp = link.request(cmd.getName(), vals);
		if (resp.ok()) {
			return resp.raw;
		} else {
			resp.exception();
			return null;
		}
	}

	/**
	 * Shared by both zrange overloads. start and end are ranks from 0, a negative one counting back
	 * from the last member, so the set's size is asked for only then. The server's zrange takes an
	 * offset and a limit, and replies with member and score pairs.
	 */
	private List<byte[]> zrangeByRank(Link link, String name, long start, long end) throws Exception {
		// The size costs an extra zcard request and is fetched only when a rank is negative;
		// otherwise it stays 0 and is never read. With start -3 on 10 members, size is 10.
		long size = start < 0 || end < 0 ? Long.parseLong(new String(req(link, Cmd.zcard, name).get(1))) : 0;
		// A negative start counts back from size and is floored at 0, so with 10 members start -3
		// gives 7 and start -20 gives 0.
		long from = start < 0 ? Math.max(0, size + start) : start;
		// A negative end is not floored, so end -1 with 10 members gives 9.
		long to = end < 0 ? size + end : end;
		// The limit is the inclusive count to - from + 1, floored at 0. From 7 and to 9 send
		// offset "7" and limit "3", and start 5 with end 2 sends limit "0".
		return req(link, Cmd.zrange, name, from + "", Math.max(0, to - from + 1) + "");
	}

	/**
	 * Builds a new array of the prefix bytes followed by the key bytes and leaves the key array
	 * unchanged. With prefix "ab" and key {1, 2}, the result is 'a', 'b', 1, 2, length 4. The
	 * prefix is encoded with the platform default charset.
	 */
	private byte[] appendPrefix(byte[] key) {
		byte[] prefix = pool.getDefaultPrefix().getBytes();
		byte[] array = new byte[prefix.length + key.length];
		for (int i = 0; i < prefix.length; i++) {
			array[i] = prefix[i];
		}
		for (int i = prefix.length; i < (prefix.length + key.length); i++) {
			array[i] = key[(i - prefix.length)];
		}
		return array;
	}

}

/*
 * Names each cache operation together with the command string sent to the server and a flag saying
 * whether a slave may serve it. Every constant is one shared instance built when the class loads,
 * and the two getters expose its fields. A constant's field name follows the methods of
 * CacheCommands and BinaryCommands, while its string is the server's own command, so the two can
 * differ.
 */
package com.melrerex.common.cache.commands;

/**
 * Instances are plain value holders; the fields are protected and not final, so subclasses or
 * classes in this package can change them after construction.
 */
public class Cmd {
    protected String name;
    protected boolean slaveEnable;

    /**
     * The name is stored as given with no check, so a null or misspelled name only shows up when
     * the command is sent.
     */
    public Cmd(String name, boolean slaveEnable) {
        this.name = name;
        this.slaveEnable = slaveEnable;
    }

    public String getName() {
        return name;
    }

    public boolean isSlaveEnable() {
        return slaveEnable;
    }

    /******************************************** kv ***********************************************/

    public static final Cmd get = new Cmd("get", true);
    /**
     * Every write command in this class, from set here to srem at the end, carries false for the
     * slave flag; true appears only on some lookups such as get, exists and keys.
     */
    public static final Cmd set = new Cmd("set", false);
    public static final Cmd setex = new Cmd("setex", false);
    public static final Cmd setnx = new Cmd("setnx", false);
    public static final Cmd del = new Cmd("del", false);
    public static final Cmd incr = new Cmd("incr", false);
    public static final Cmd decr = new Cmd("decr", false);
    public static final Cmd exists = new Cmd("exists", true);
    public static final Cmd expire = new Cmd("expire", false);
    public static final Cmd keys = new Cmd("keys", true);
    public static final Cmd multi_set = new Cmd("multi_set", false);
    public static final Cmd multi_get = new Cmd("multi_get", true);
    public static final Cmd multi_del = new Cmd("multi_del", false);

    /**
     * scan and rscan only read, yet still carry false, so the flag is chosen per command rather
     * than derived from whether it reads.
     */
    public static final Cmd scan = new Cmd("scan", false);
    public static final Cmd rscan = new Cmd("rscan", false);

    /*********************************************** hash 命令  ************************************************************************/

    public static final Cmd hset = new Cmd("hset", false);
    public static final Cmd hdel = new Cmd("hdel", false);
    public static final Cmd hget = new Cmd("hget", true);
    /**
     * hlen is sent as "hsize", so the string, not the field name, is what reaches the server.
     */
    public static final Cmd hlen = new Cmd("hsize", true);
    public static final Cmd hlist = new Cmd("hlist", false);
    public static final Cmd hincr = new Cmd("hincr", false);
    public static final Cmd hscan = new Cmd("hscan", false);
    public static final Cmd hrscan = new Cmd("hrscan", false);
    public static final Cmd hkeys = new Cmd("hkeys", true);
    public static final Cmd hvals = new Cmd("hvals", true);
    public static final Cmd hexists = new Cmd("hexists", true);
    public static final Cmd hclear = new Cmd("hclear", false);
    public static final Cmd multi_hget = new Cmd("multi_hget", true);
    public static final Cmd multi_hset = new Cmd("multi_hset", false);
    public static final Cmd multi_hdel = new Cmd("multi_hdel", false);

    /****************************************** zset ***************************************************************************/

    public static final Cmd zadd = new Cmd("zset", false);
    public static final Cmd zget = new Cmd("zget", true);
    /**
     * zcard and zsize both send "zsize" but differ in the slave flag, so the constant a caller
     * picks decides whether a slave may serve it; zscore and zget likewise share "zget".
     */
    public static final Cmd zcard=new Cmd("zsize",false);
    public static final Cmd zincr =  new Cmd("zincr", false);
    public static final Cmd zsize = new Cmd("zsize", true);
    public static final Cmd zrank = new Cmd("zrank", false);
    public static final Cmd zrrank = new Cmd("zrrank", false);
    public static final Cmd zexists = new Cmd("zexists", true);
    public static final Cmd zscore = new Cmd("zget", false);
    public static final Cmd zrem = new Cmd("zrem", false);
    public static final Cmd zincrby = new Cmd("zincrby", false);
    public static final Cmd zrscan = new Cmd("zrscan", true);
    /**
     * zrange is served by the server's "zrange" command, which takes an offset and a limit.
     */
    public static final Cmd zrange=new Cmd("zrange", true);
    public static final Cmd zrangeByScore = new Cmd("zrangeByScore", true);
    public static final Cmd multi_zset = new Cmd("multi_zset", false);
    public static final Cmd multi_zget = new Cmd("multi_zget", true);
    public static final Cmd multi_zdel = new Cmd("multi_zdel", false);

    /***************************************** queue ****************************************************************/

    public static final Cmd llen = new Cmd("qsize", true);
    public static final Cmd lpush = new Cmd("qpush_front", false);
    public static final Cmd rpush = new Cmd("qpush_back", false);
    public static final Cmd lpop = new Cmd("qpop_front", false);
    public static final Cmd rpop = new Cmd("qpop_back", false);

    /************************************其他命令************************************************/
    public static final Cmd flushdb = new Cmd("flushdb", false);
    public static final Cmd info = new Cmd("info", false);
    public static final Cmd ping = new Cmd("ping", false);

    /************************************************set*****************************************************/
    public static final Cmd sadd = new Cmd("sadd", false);
    public static final Cmd srem = new Cmd("srem", false);
    public static final Cmd scard = new Cmd("scard", true);
}

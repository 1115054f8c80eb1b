/*
 * A short example of the library in use: through the Cache interface it sets and reads back a
 * key, a hash field and a sorted-set member, on Redis or on SSDB. The README shows how to run it.
 */

import com.melrerex.common.cache.Cache;
import com.melrerex.common.cache.impl.RedisClient;
import com.melrerex.common.cache.impl.SSDBClient;

public class CacheExample {

    public static void main(String[] args) {
        Cache cache = "ssdb".equals(args[0]) ? new SSDBClient() : new RedisClient();

        cache.set("greeting", "hello");
        System.out.println("get greeting -> " + cache.get("greeting"));

        cache.hset("user:1", "name", "Ada");
        System.out.println("hget user:1 name -> " + cache.hget("user:1", "name"));

        cache.zadd("scores", "ada", 42);
        System.out.println("zscore scores ada -> " + cache.zscore("scores", "ada"));
    }
}

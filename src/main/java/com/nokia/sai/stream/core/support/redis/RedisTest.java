/*
 * JUnit tests that run against a live Redis; they print results rather than assert them, checking
 * pool reuse and key pattern lookups.
 */
package com.nokia.sai.stream.core.support.redis;

import com.nokia.sai.stream.core.config.redis.RedisConfig;

import java.util.Set;

import org.junit.Test;

import redis.clients.jedis.JedisPool;

public class RedisTest {
    /**
     * Built once for each test instance through the factory, so it is cached under this config's
     * name.
     */
    RedisOperator redisOperator = RedisFactory.getRedisOperator(createConfig());

    private RedisConfig createConfig(){
        RedisConfig config = new RedisConfig();
        config.setHost("192.168.21.34:6379");
        config.setPasswd("<redis-password>");
        return config;
    }

    @Test
    public void test1(){
        // The two calls are compared by identity to see whether getPool hands back one shared
        // pool.
        JedisPool A = redisOperator.getPool();
        JedisPool B = redisOperator.getPool();
        System.out.println(A == B );
    }

    @Test
    public void test2(){
        Set<String> keys = redisOperator.KEYS.keys("K*");
        System.out.println(keys);
    }

    @Test
    public void test3(){
        System.out.println(redisOperator.KEYS.keys("path*"));
    }

}

/*
 * Gives each test a fresh pooled Jedis connection on an emptied database and returns it to the
 * pool afterwards.
 */
package ru.brivaren.melbet.scraper.common;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Runs a test in the example application's context against the Redis of spring.redis.*, cleared
 * before each test.
 */
@SpringBootTest
public abstract class RedisTest {

    @Autowired
    protected JedisPool jedisPool;

    protected Jedis jedis;

    @BeforeEach
    void clearRedis() {
        jedis = jedisPool.getResource();
        // flushDB empties the whole selected database, so these tests must never run against a
        // Redis that holds data to keep.
        jedis.flushDB();
    }

    @AfterEach
    void closeJedis() {
        jedis.close();
    }
}

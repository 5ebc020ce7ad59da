package com.nokia.sai.stream.core.support.redis;

import com.nokia.sai.stream.core.config.redis.RedisConfig;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Redis commands over one Jedis pool, grouped by data type: KEYS for key commands, STRINGS for
 * string values and HASH for hashes. Every call borrows a connection and gives it back.
 */
public class RedisOperator {

	public final Keys KEYS = new Keys();
	public final Strings STRINGS = new Strings();
	public final Hash HASH = new Hash();

	private final JedisPool pool;

	/**
	 * Builds the pool from the config's host, written "ip:port", and its password (null for
	 * none).
	 */
	public RedisOperator(RedisConfig config) {
		String host = config.getHost();
		int index = host.lastIndexOf(':');
		String ip = host.substring(0, index);
		int port = Integer.parseInt(host.substring(index + 1));
		this.pool = new JedisPool(new JedisPoolConfig(), ip, port, Protocol.DEFAULT_TIMEOUT, config.getPasswd());
	}

	public JedisPool getPool() {
		return pool;
	}

	/**
	 * Key commands.
	 */
	public class Keys {

		/**
		 * Keys matching a glob pattern, e.g. "FTPFL:*".
		 */
		public Set<String> keys(String pattern) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.keys(pattern);
			} finally {
				jedis.close();
			}
		}

		public boolean exists(String key) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.exists(key);
			} finally {
				jedis.close();
			}
		}

		/**
		 * Deletes keys and returns how many existed.
		 */
		public long del(String... keys) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.del(keys);
			} finally {
				jedis.close();
			}
		}

		/**
		 * Sets a key to expire after the given seconds. Returns 1 when set, 0 when the key does
		 * not exist.
		 */
		public long expired(String key, int seconds) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.expire(key, seconds);
			} finally {
				jedis.close();
			}
		}
	}

	/**
	 * String value commands.
	 */
	public class Strings {

		/**
		 * The value of a key, or null when it does not exist.
		 */
		public String get(String key) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.get(key);
			} finally {
				jedis.close();
			}
		}

		/**
		 * Sets a value that expires after the given seconds. Returns the server's status reply.
		 */
		public String setEx(String key, int seconds, String value) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.setex(key, seconds, value);
			} finally {
				jedis.close();
			}
		}
	}

	/**
	 * Hash commands.
	 */
	public class Hash {

		/**
		 * Sets one field. Returns 1 for a new field, 0 when an existing one was overwritten.
		 */
		public long hset(String key, String field, String value) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.hset(key, field, value);
			} finally {
				jedis.close();
			}
		}

		/**
		 * Removes fields and returns how many were there.
		 */
		public long hdel(String key, String... fields) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.hdel(key, fields);
			} finally {
				jedis.close();
			}
		}

		/**
		 * All fields and values of a hash; empty when the key does not exist.
		 */
		public Map<String, String> hgetAll(String key) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.hgetAll(key);
			} finally {
				jedis.close();
			}
		}

		/**
		 * The value of one field, or null when it does not exist.
		 */
		public String hget(String key, String field) {
			Jedis jedis = pool.getResource();
			try {
				return jedis.hget(key, field);
			} finally {
				jedis.close();
			}
		}
	}
}

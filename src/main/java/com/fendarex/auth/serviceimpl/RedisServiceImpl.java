/*
 * Wraps Spring's StringRedisTemplate for string values: store sets a value with a time to live,
 * get reads it back, clear deletes the key.
 */
package com.fendarex.auth.serviceimpl;

import com.fendarex.auth.service.RedisService;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisServiceImpl implements RedisService {

	private final StringRedisTemplate redisTemplate;

	public RedisServiceImpl(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	@Override
	public String get(String key) {
		// Returns null when the key is missing or its time to live has passed.
		return redisTemplate.opsForValue().get(key);
	}

	@Override
	public void store(String key, String value, long timeout, TimeUnit timeUnit) {
		redisTemplate.opsForValue().set(key, value, timeout, timeUnit);
	}

	@Override
	public void clear(String key) {
		redisTemplate.delete(key);
	}
}

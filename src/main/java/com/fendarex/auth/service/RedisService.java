/*
 * Declares string get, store with a timeout, and clear operations by key.
 */
package com.fendarex.auth.service;

import java.util.concurrent.TimeUnit;

public interface RedisService {

	String get(String key);

	void store(String key, String value, long timeout, TimeUnit timeUnit);

	void clear(String key);
}

/*
 * Wraps a string Redis template for the hash reads and writes behind the per-database dto cache,
 * and for deleting keys.
 */
package cn.ps1.aolai.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisService {

  @Autowired
  private StringRedisTemplate redis;

  // 取哈希，键不存在时为空
  public Map<String, String> hmget(String key) {
    // A new map, so callers may add to it.
    Map<String, String> map = new HashMap<>();
    redis.opsForHash().entries(key).forEach((k, v) -> map.put((String) k, (String) v));
    return map;
  }

  // seconds 为 0 时不过期
  public void hmset(String key, Map<String, String> map, long seconds) {
    // An empty map is never written, so an empty result is never cached.
    if (map.isEmpty()) { return; }
    redis.opsForHash().putAll(key, map);
    if (seconds > 0) { redis.expire(key, seconds, TimeUnit.SECONDS); }
  }

  public void delKeys(String pattern) {
    // Deletes every key that the KEYS command finds for the glob pattern.
    redis.delete(redis.keys(pattern));
  }

  // 清除表的 DTO 缓存
  public void clearDto(String table, String dbid) {
    // dbid must be the rdsDbid() suffix, dot included, to match the key that getDto writes.
    redis.delete("dto." + table + dbid);
  }
}

/*
 * Each CacheMgr keeps two maps under one lock, so an object and the file time it was built for are
 * stored and removed together.
 */
package cn.alvarex.cache;

import java.util.HashMap;

/**
 * Caches of objects built from files, keyed by file path and valid for one modification time of the file.
 */
public class CachePool {
	/** The public address book, keyed by the path of its address.xml. */
	public static CacheMgr m_cmPublicAddrBook = new CacheMgr();

	public static class CacheMgr {
		private final HashMap<String, Object> objs = new HashMap<String, Object>();
		private final HashMap<String, Long> times = new HashMap<String, Long>();

		/** The cached object, or null when there is none or it was cached for another time. */
		public synchronized Object getCacheObj(String key, long lastModified) {
			Long t = times.get(key);
			// A time mismatch means the file changed: an entry cached at 100 and asked for with
			// 200 returns null, and the caller rebuilds. A stored null also returns null.
			if (t == null || t.longValue() != lastModified) {
				return null;
			}
			return objs.get(key);
		}

		public synchronized void setCacheObj(String key, long lastModified, Object obj) {
			objs.put(key, obj);
			times.put(key, lastModified);
		}

		public synchronized void removeCacheObj(String key) {
			objs.remove(key);
			times.remove(key);
		}

		/** Sets the time a cached object stands for; a key not cached is left out. */
		public synchronized void setLastTime(String key, long lastModified) {
			// Marks an existing entry as current for a new file time without rebuilding the
			// object.
			if (objs.containsKey(key)) {
				times.put(key, lastModified);
			}
		}
	}
}

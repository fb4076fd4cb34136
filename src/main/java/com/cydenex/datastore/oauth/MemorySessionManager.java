package com.cydenex.datastore.oauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of currently active MAC sessions in memory.
 * These sessions are lost on server shutdown.
 *
 */
public class MemorySessionManager implements SessionManager {

	/**
	 * Static, so every instance shares one map. ConcurrentHashMap rejects null values, so storing
	 * a null session throws.
	 */
	private static final Map<String,SessionManager.Session> keys = 
			new ConcurrentHashMap<String,SessionManager.Session>();
	/**
	 * Stores a session by key identifier value.
	 */
	@Override
	public void storeSession(String keyId, SessionManager.Session session) {
		// A null key ID is skipped because ConcurrentHashMap rejects null keys.
		if(keyId != null)
			keys.put(keyId, session);
	}
	
	/**
	 * Deletes any stored session data with the given key ID.
	 */
	@Override
	public void deleteSession(String keyId) {
		if(keyId != null)
			keys.remove(keyId);
	}
	
	/**
	 * Returns the session data stored with the given key ID.
	 */
	@Override
	public SessionManager.Session findSession(String keyId) {
		return (keyId == null) ? null : keys.get(keyId);
	}
}

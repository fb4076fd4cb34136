package com.cydenex.datastore.oauth;

import com.cydenex.datastore.exception.DuplicateKeyException;

/**
 * Interface for session manager.
 *
 */
public interface SessionManager {

    /**
     * Class for store session.
     */
    public static final class Session {

        /**
         * The key is fixed at construction; only the time delta can change later.
         */
        private String key;
        private long requestTimeDelta;

        public Session(String key, long requestTimeDelta) {
            this.key = key;
            this.requestTimeDelta = requestTimeDelta;
        }

        public String getKey() {
            return key;
        }

        public long getRequestTimeDelta() {
            return requestTimeDelta;
        }

        public void setRequestTimeDelta(long requestTimeDelta) {
            this.requestTimeDelta = requestTimeDelta;
        }
    }

    /**
     * Store session.
     *
     * @param keyId   Key identifier.
     * @param session Session of specified key.
     * @throws DuplicateKeyException
     */
    public void storeSession(String keyId, Session session) throws DuplicateKeyException;

    /**
     * Delete session.
     *
     * @param keyId Key identifier.
     */
    public void deleteSession(String keyId);

    /**
     * Find session.
     *
     * @param keyId Key identifier.
     * @return Session.
     */
    public Session findSession(String keyId);
}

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
     * @param userId  User identify.
     * @param session Session of specified user.
     * @throws DuplicateKeyException
     */
    public void storeSession(String userId, Session session) throws DuplicateKeyException;

    /**
     * Delete session.
     *
     * @param userId User identify.
     */
    public void deleteSession(String userId);

    /**
     * Find session.
     *
     * @param userId User identify.
     * @return Session.
     */
    public Session findSession(String userId);
}

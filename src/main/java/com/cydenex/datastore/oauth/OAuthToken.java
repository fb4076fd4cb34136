/*
 * Persists an issued OAuth token through ORMLite in table oauth_tokens and serializes it with Gson
 * under the column names. The token refers to its client through a foreign key and exposes the
 * Restlet token getters together with MAC key, algorithm and audience getters. Scopes are appended
 * into a single space-joined string and split again on read. Expiry is computed from
 * lastModifiedDate plus expirePeriod seconds, so lastModifiedDate must be set before isExpired is
 * called.
 */
package com.cydenex.datastore.oauth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

import java.util.Date;

/**
 * Entity for OAuth Token
 *
 */
@DatabaseTable(tableName = "oauth_tokens")
public class OAuthToken extends Model<OAuthToken, Long>
        implements MacToken, Identity<Long> {
    /**
     * Also used as the join character by addScope, so a scope that contains a space comes back
     * from getScope as two scopes.
     */
    public static final String SCOPE_SEPARATOR = " ";
    public static final String ID_FIELD_NAME = "oauth_token_id";
    public static final String ACCESS_TOKEN_FIELD_NAME = "access_token";
    public static final String REFRESH_TOKEN_FIELD_NAME = "refresh_token";
    public static final String TOKEN_TYPE_FIELD_NAME = "token_type";
    public static final String EXPIRE_PERIOD_FIELD_NAME = "expire_period";
    public static final String CLIENT_FIELD_NAME = "client";
    public static final String USER_ID_FIELD_NAME = "user_id";
    public static final String SCOPES_FIELD_NAME = "scopes";
    public static final String KEY_ID_FIELD_NAME = "kid";
    public static final String MAC_KEY_FIELD_NAME = "mac_key";
    public static final String MAC_ALGORITHM_FIELD_NAME = "mac_algorithm";
    public static final String AUDIENCE_FIELD_NAME = "audience";

    /**
     * The database generates the id, so it stays 0 until the row has been inserted.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, generatedId = true,
            indexName = "PK_oauth_token")
    @SerializedName(ID_FIELD_NAME)
    @Expose
    private long tokenId;
    /**
     * Access tokens are not constrained to be unique in the table, unlike refresh tokens.
     */
    @DatabaseField(columnName = ACCESS_TOKEN_FIELD_NAME, canBeNull = false)
    @SerializedName(ACCESS_TOKEN_FIELD_NAME)
    @Expose
    private String accessToken;
    /**
     * The refresh token is both required and unique, so every row needs its own refresh token
     * before it is inserted.
     */
    @DatabaseField(columnName = REFRESH_TOKEN_FIELD_NAME, canBeNull = false, unique = true,
            uniqueIndexName = "UQX_oauth_token_refresh_token", uniqueIndex = true)
    @SerializedName(REFRESH_TOKEN_FIELD_NAME)
    @Expose
    private String refreshToken;
    @DatabaseField(columnName = TOKEN_TYPE_FIELD_NAME, canBeNull = false)
    @SerializedName(TOKEN_TYPE_FIELD_NAME)
    @Expose
    private String tokenType;
    /**
     * Measured in seconds, because isExpired and the introspection expiry add or compare it after
     * dividing milliseconds by 1000.
     */
    @DatabaseField(columnName = EXPIRE_PERIOD_FIELD_NAME)
    @SerializedName(EXPIRE_PERIOD_FIELD_NAME)
    @Expose
    private int expirePeriod;
    /**
     * ORMLite stores only the client's id in the client_id column; a token loaded without a
     * refresh holds a client object with just its id set.
     */
    @DatabaseField(columnName = "client_id", foreign = true)
    @SerializedName(CLIENT_FIELD_NAME)
    @Expose
    private OAuthClient client;
    @DatabaseField(columnName = USER_ID_FIELD_NAME)
    @SerializedName(USER_ID_FIELD_NAME)
    @Expose
    private String userId;
    @DatabaseField(columnName = KEY_ID_FIELD_NAME)
    @SerializedName(KEY_ID_FIELD_NAME)
    @Expose
    private String keyId;
    @DatabaseField(columnName = MAC_KEY_FIELD_NAME)
    @SerializedName(MAC_KEY_FIELD_NAME)
    @Expose
    private String macKey;
    @DatabaseField(columnName = MAC_ALGORITHM_FIELD_NAME)
    @SerializedName(MAC_ALGORITHM_FIELD_NAME)
    @Expose
    private String macAlgorithm;
    @DatabaseField(columnName = AUDIENCE_FIELD_NAME)
    @SerializedName(AUDIENCE_FIELD_NAME)
    @Expose
    private String audience;
    @DatabaseField(columnName = SCOPES_FIELD_NAME)
    @SerializedName(SCOPES_FIELD_NAME)
    @Expose
    private String scopes;
    @DatabaseField(columnName = "createddate",
            canBeNull = true, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("createddate")
    @Expose
    private Date createdDate;
    @DatabaseField(columnName = "lastmoddate",
            canBeNull = false, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("lastmoddate")
    @Expose
    private Date lastModifiedDate;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows.
     */
    OAuthToken() {
    }

    /**
     * @param client The initial Client
     * @param userId The resource owner
     */
    OAuthToken(OAuthClient client, String userId) {
        // Only the client and owner are set here; token strings, type and expiry are filled in
        // afterward through the setters.
        this.client = client;
        this.userId = userId;
    }

    public long getTokenId() {
        return tokenId;
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    public OAuthClient getClient() {
        return this.client;
    }

    public void setClient(OAuthClient client) {
        this.client = client;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getKeyId() {
        return keyId;
    }

    @Override
    public String getMacKey() {
        return macKey;
    }

    @Override
    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    @Override
    public String getAudience() {
        return audience;
    }

    public void addScopes(String[] scopes) {
        // A null array is ignored, and null elements are skipped by addScope.
        if (scopes != null) {
            for (String scope : scopes) {
                addScope(scope);
            }
        }
    }

    public void addScope(String scope) {
        if (scope != null) {
            // Starting from null, adding "read" stores "read", and then adding "write" stores
            // "read write". Duplicates are not checked.
            scopes = (scopes == null) ? scope : scopes + SCOPE_SEPARATOR + scope;
        }
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setExpirePeriod(int expirePeriod) {
        this.expirePeriod = expirePeriod;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    public void setMacAlgorithm(String macAlgorithm) {
        this.macAlgorithm = macAlgorithm;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    @Override
    public Long getIdentity() {
        return this.getTokenId();
    }

    @Override
    public String getIdentityAttribute() {
        return ID_FIELD_NAME;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getTokenType() {
        return tokenType;
    }

    @Override
    public int getExpirePeriod() {
        return expirePeriod;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getUsername() {
        // Returns the resource owner id stored in userId.
        return userId;
    }

    @Override
    public String getClientId() {
        // Returns null when no client is attached.
        return client == null ? null : client.getClientId();
    }

    @Override
    public String[] getScope() {
        // With no scopes, an empty array is returned instead of null.
        return scopes == null ? new String[]{} : scopes.split(SCOPE_SEPARATOR);
    }

    /**
     * Whether more seconds than the expire period have passed since the last
     * modification.
     */
    public boolean isExpired() {
        // Throws if lastModifiedDate is null.
        long elapsedTime = System.currentTimeMillis() - lastModifiedDate.getTime();
        long timeout = expirePeriod;

        // Integer division drops partial seconds. With expirePeriod 3600, 3,600,999 ms elapsed
        // gives 3600 s, which is not greater, so the token is not expired; 3,601,000 ms gives 3601
        // s, so it is.
        if ((elapsedTime / 1000) > timeout) {
            return true;
        }

        return false;
    }
}

/*
 * Issues, refreshes, looks up and revokes OAuth tokens kept as OAuthToken rows through ORMLite,
 * and holds authorization sessions in an in-memory map keyed by generated codes. Issuing builds an
 * OAuthToken, asks the shared TokenProducer for a refresh token and an access token, optionally
 * adds a MAC key with a digested key id, then persists the row. Refreshing reloads a stored row,
 * checks that it belongs to the client and that the requested scope stays within the stored scope,
 * then regenerates its credentials and updates it. Every lookup and revocation goes through
 * getTokens or removeTokens, which turn QueryArg attribute/value pairs into AND-ed where clauses.
 * The producer's lifetime is set from tokenMaxAge just before each access token is generated.
 */
package com.cydenex.datastore.oauth;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.oauth.mac.HmacAlgorithm;
import com.cydenex.datastore.oauth.mac.HmacUtils;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.security.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jasypt.util.password.BasicPasswordEncryptor;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.internal.AuthSession;
import org.restlet.ext.oauth.internal.Client;
import org.restlet.ext.oauth.internal.Token;
import org.restlet.ext.oauth.internal.TokenManager;

/**
 * Token manager using datastore to store access tokens.
 */
public class DatastoreTokenManager extends TokenProvider implements TokenManager {

    /**
     * Default expiry period for issued tokens, in seconds, used by the three-argument constructor.
     */
    public static final int DEFAULT_TOKEN_MAX_AGE = 3600;
    
    /**
     * Only removeTokens and the shown catch paths write to it; revocation failures are logged here
     * rather than thrown.
     */
    protected Logger logger = Logger.getLogger("storeLogger");
    
    /** Default database datastore. */
    protected final Datastore datastore;

    /** Defaults to true. */
    private boolean updateRefreshToken = true;

    /**
     * Used twice per issued token: as the stored expire period and as the producer lifetime for
     * the access token.
     */
    private int tokenMaxAge;

    /** Default token producer */
    private TokenProducer tokenProducer; 
    
    /** Type of user */
    private Class<? extends User> userRawType;
    
    /** In-memory session keys - remove after using */
    private final Map<String, AuthSession> sessions = new ConcurrentHashMap<String, AuthSession>();

    /**
     * Constructor.
     * 
     * @param datastore
     *            The datastore.
     * @param tokenProducer
     *            The token producer.
     */
    public DatastoreTokenManager(Datastore datastore, TokenProducer tokenProducer, Class<? extends User> rawType) {
        // Delegates with DEFAULT_TOKEN_MAX_AGE, so tokens from this constructor expire after 3600
        // seconds.
        this(datastore, tokenProducer, DEFAULT_TOKEN_MAX_AGE, rawType);
    }

    /**
     * Constructor.
     * 
     * @param datastore
     *            The datastore.
     * @param tokenProducer
     *            The token producer.
     * @param tokenMaxAge
     *            The maximum age of tokens.
     */
    public DatastoreTokenManager(Datastore datastore, TokenProducer tokenProducer, int tokenMaxAge, Class<? extends User> rawType) {
        this.datastore = datastore;
        // Goes through the setter so a null producer fails construction with a
        // NullPointerException.
        setTokenProducer(tokenProducer);
        setTokenMaxAge(tokenMaxAge);
        // The type is used only by getIdToken to pick the table holding user records; a null here
        // is stored without a check.
        setUserRawType(rawType);
    }

    /**
     * Indicate whether to update the refresh token on access token refreshing.
     * 
     * @return
     */
    public boolean shouldUpdateRefreshToken() {
        // Read by refreshToken to decide whether the refresh token is rotated along with the
        // access token.
        return updateRefreshToken;
    }

    /**
     * Indicate whether to update the refresh token on access token refreshing.
     * Default to true.
     * 
     * @param shouldUpdate
     */
    public void setUpdateRefreshToken(boolean shouldUpdate) {
        this.updateRefreshToken = shouldUpdate;
    }

    /**
     * Returns the maximum age of the issued tokens in seconds.
     * 
     * @return The maximum age of the issued tokens.
     */
    public int getTokenMaxAge() {
        return this.tokenMaxAge;
    }

    /**
     * Sets the maximum age of the issued tokens in seconds.
     * 
     * @param age
     *            The maximum age of the issued tokens.
     */
    public void setTokenMaxAge(int age) {
        // No range check is applied; the value is passed unchanged to the token and the producer.
        this.tokenMaxAge = age;
    }

    /**
     * Returns the token producer.
     * 
     * @return The token producer.
     */
    public TokenProducer getTokenProducer() {
        return tokenProducer;
    }

    /**
     * Sets the token producer.
     * 
     * @param producer
     *            The token producer.
     */
    public void setTokenProducer(TokenProducer producer) {
        // Every generate, refresh and storeSession path dereferences the producer, so null is
        // rejected up front.
        if (producer == null) {
            throw new NullPointerException("Token provider cannot be null.");
        }

        this.tokenProducer = producer;
    }
    
    /**
     * Set class type of user object 
     * 
     * @param rawType
     */
    public void setUserRawType(Class<? extends User> rawType){
        this.userRawType = rawType;
    }
    
    /**
     * Returns class type of user object
     * 
     * @return type of user object
     */
    public Class<? extends User> getUserRawType(){
        return this.userRawType;
    }

    /**
     * Generate a server secret, access token, and refresh token for the
     * given scopes.
     * 
     * @param client
     *            The calling client.
     * @return The generated token.
     * @throws OAuthException
     */
    @Override
    public Token generateToken(Client client, String[] scope)
            throws OAuthException {
        // Issues a token with no user; a null username is stored as is and later matches the IS
        // NULL lookups in findTokens.
        return this.generateToken(client, null, scope);
    }

    /**
     * Generate a server secret, access token, and refresh token for the given
     * user.
     * 
     * @param client
     *            The calling client.
     * @param username
     *            The user identifier.
     * @return The generated token.
     * @throws OAuthException
     */
    @Override
    public Token generateToken(Client client, String username, String[] scope)
            throws OAuthException {
        // Fixes the token type to Bearer and delegates to the four-argument overload.
        return this.generateToken(client, username, scope, "Bearer");
    }
    
    @Override
    public Token generateToken(Client client, String username, String[] scope,
            String tokenType, String audience) throws OAuthException {
        
        // Passes null MAC algorithm and key, so the full overload generates no MAC key for these
        // tokens.
        return generateToken(client, username, scope, tokenType, null, null, audience);
    }
    
    /**
     * Validates the inputs, builds and fills an OAuthToken, then persists it; any failure after
     * the client checks surfaces as a single invalid_token error.
     */
    @Override
    public Token generateToken(Client client, String username, String[] scope,
            String tokenType, String macAlgorithm, String macKey, String audience)
            throws OAuthException {

        // Fails before any datastore access when the client is missing.
        if (client == null) {
            throw new OAuthException(OAuthError.invalid_request, "Missing client", null);
        }
        // A MAC token needs a user identity, so mac without a username is rejected as a missing
        // credential, case-insensitively.
        if (username == null && "mac".equalsIgnoreCase(tokenType)) {
            throw new OAuthException(OAuthError.invalid_request, "Missing credential", null);
        }

        OAuthClient oClient = null;
        // Reuses the client object when it is already an OAuthClient; otherwise only its client id
        // is carried into a new OAuthClient.
        if (OAuthClient.class.isAssignableFrom(client.getClass())) {
            oClient = (OAuthClient) client;
        } else {
            oClient = new OAuthClient(client.getClientId());
        }
        OAuthToken result = null;
        ConnectionSource connectionSource = datastore.getConnectionSource();
        
        try {
            OAuthToken token = new OAuthToken(oClient, username);
            token.setTokenType(tokenType);
            token.addScopes(scope);
            token.setAudience(audience);
            // With the default max age the stored expire period is 3600.
            token.setExpirePeriod(this.getTokenMaxAge());

            // Generate refresh token. 
            token.setRefreshToken(this.getTokenProducer().generateToken());
            
            // Generate MAC
            String theKey = null;
            // A secret is created only when an algorithm name is given and no key was supplied; a
            // supplied key is kept as is, and without an algorithm the key stays null.
            if(macAlgorithm != null){
                HmacAlgorithm algo = HmacAlgorithm.toHmacAlgorithm(macAlgorithm);
                theKey = macKey==null? HmacUtils.generateSecret(algo):macKey;
            }
            // The algorithm name is stored even when null, so later refreshes can tell whether to
            // regenerate a MAC key.
            token.setMacAlgorithm(macAlgorithm);
            token.setMacKey(theKey);
            BasicPasswordEncryptor encryptor = new BasicPasswordEncryptor();
            // The key id is the jasypt digest of the MAC key, not the key itself.
            String kid = encryptor.encryptPassword(token.getMacKey());
            // The digest string is Base64-encoded from its default-charset bytes; a null digest
            // leaves the key id null.
            token.setKeyId(kid==null?null:java.util.Base64.getEncoder().encodeToString(kid.getBytes()));

            // Generate access token
            this.getTokenProducer().setTokenLifetime(this.getTokenMaxAge());
            // The lifetime must be set on the producer before this call, since the producer is
            // shared and keeps whatever lifetime was set last.
            String accessToken = this.getTokenProducer().generateAccessToken(token.getAudience(), 
                    token.getMacKey(), token.getKeyId());
            // The access token is set only after the key id exists, because the key id is an input
            // to the access token.
            token.setAccessToken(accessToken);
            
            // Store token
            token.create(connectionSource);
            // Assigned only after create succeeds, so a failed insert never returns a token.
            result = token;
        } catch (Exception ex) {
            // The cause is dropped, so parse errors from the algorithm name and persistence errors
            // look the same to the caller.
            throw new OAuthException(OAuthError.invalid_token, "Failed to generate token", null);
        }
        return result;
        
        
    }

    /**
     * Refresh the given refresh token.
     * 
     * @param refreshToken
     *            The refresh token to update.
     * @param scope
     *            The requested scope.
     * @throws OAuthException
     */
    @Override
    public Token refreshToken(Client client, String refreshToken,
            String[] scope) throws OAuthException {
        OAuthToken dto = null;
        // Looks up by refresh token alone so that an unknown token can be reported separately from
        // a token issued to another client.
        List<OAuthToken> rs = getTokens(new QueryArg("refresh_token", refreshToken));
        // Only the first matching row is used when several share the refresh token.
        dto = rs == null || rs.size()==0 ? null : rs.get(0);
        if (dto == null) {
            throw new OAuthException(OAuthError.invalid_grant, "Invalid refresh token.", null);
        }

        // Runs the same query with the client id added; no rows means the token exists but under
        // another client.
        List<OAuthToken> issued = getTokens(new QueryArg("refresh_token", refreshToken),
                new QueryArg("client", client.getClientId()));
        // Rejected as invalid_grant, the same error as an unknown token.
        if (issued == null || issued.isEmpty()) {
            throw new OAuthException(OAuthError.invalid_grant, 
                    "The refresh token was not issued to the client.", null);
        }

        // Temporary hold previous scope for validation and finally generate a
        // set of new scopes to be assigned
        String[] previousScope = dto.getScope();
        // No stored scope allows only a request without scope; asking for any scope then fails.
        if (previousScope == null) {
            if (scope != null) {
                throw new OAuthException(OAuthError.invalid_scope,
                        "The requested scope exceeded the scope granted "
                                + "by the resource owner.", null);
            }
        } else if (scope != null
                && !Arrays.asList(previousScope)
                        .containsAll(Arrays.asList(scope))) {
            // Each requested scope must appear in the stored scope: stored [read, write] with
            // request [read] passes, request [read, admin] fails here.
            throw new OAuthException(OAuthError.invalid_scope, 
                    "The requested scope exceeded the scope granted by " +
                    "the resource owner.", null);
        }

        try {
    
            // A new MAC secret is created only when the stored token has an algorithm; otherwise
            // the stored key is kept.
            if (dto.getMacAlgorithm() != null) {
                HmacAlgorithm algo = HmacAlgorithm.toHmacAlgorithm(dto.getMacAlgorithm());
                dto.setMacKey(HmacUtils.generateSecret(algo));
            }
            BasicPasswordEncryptor encryptor = new BasicPasswordEncryptor();
            // Recomputed on every refresh, so the key id changes even when the MAC key does not.
            String kid = encryptor.encryptPassword(dto.getMacKey());
            dto.setKeyId(kid==null?null:java.util.Base64.getEncoder().encodeToString(kid.getBytes()));
            
            // Same ordering as in generateToken: the shared producer's lifetime is reset before
            // the access token is generated.
            this.getTokenProducer().setTokenLifetime(this.getTokenMaxAge());
            String accessToken = this.getTokenProducer().generateAccessToken(
                    dto.getAudience(), dto.getMacKey(), dto.getKeyId());
            dto.setAccessToken(accessToken);

            // When the flag is off, the client keeps using its old refresh token.
            if (shouldUpdateRefreshToken()) {
                dto.setRefreshToken(this.getTokenProducer().generateToken());
            }
            
            // Persists the new access token, key, key id and any rotated refresh token on the
            // existing row.
            dto.update();

            return dto;
        } catch (Exception ex) {
            // Any failure during regeneration or update becomes server_error, with the user id and
            // client in the message.
            throw new OAuthException(OAuthError.server_error,
                    "Failed to refresh token for user: " + dto.getUserId()
                            + " client: " + dto.getClient(), null);
        }
    }

    /**
     * The returned code is the only handle to the session; it lives only in this process's memory.
     */
    public String storeSession(AuthSession session) throws OAuthException {
        String code = this.getTokenProducer().generateToken();
        // The map is concurrent, so codes can be stored and restored from different threads.
        sessions.put(code, session);
        return code;
    }

    public AuthSession restoreSession(String code) throws OAuthException {
        // Removing on lookup makes each code single-use: a second restore with the same code fails
        // with invalid_grant.
        AuthSession session = sessions.remove(code);
        if (session == null) {
            throw new OAuthException(OAuthError.invalid_grant, "Invalid code.", null);
        }
        return session;
    }

    /**
     * Looks the token up by access token first, then by key id, and rejects missing or expired
     * rows.
     */
    @Override
    public Token validateToken(String accessToken) throws OAuthException {
        OAuthToken result = null;
        
        try {
            // A token not found by its access token may still match by its key id.
            result = this.findToken(accessToken);
            if (result == null) {
                result = this.findToken(accessToken, "kid");
            }
            if (result == null) {
                throw new OAuthException(OAuthError.invalid_token, "The access token is revoked.", null);
            } else if (result.isExpired()) {
                throw new OAuthException(OAuthError.invalid_token, "The access token expired.", null);
            }
        } catch (NullPointerException ex) {
            // Only NullPointerException is mapped here; a DatastoreException from getTokens passes
            // through unchanged.
            throw new OAuthException(OAuthError.server_error, "Cannot validate token.", null);
        }
        return result;
    }

    protected OAuthToken findToken(String accessToken) {
        // Searches the access_token attribute.
        return findToken(accessToken, "access_token");
    }

    /**
     * The hint is used directly as the attribute name in the query, e.g. "kid" searches the key id
     * attribute.
     */
    protected OAuthToken findToken(String token, String tokenTypeHint) {
        OAuthToken result = null;
        List<OAuthToken> rs = getTokens(new QueryArg(tokenTypeHint, token));
        if (rs != null) {
            // An empty result gives null rather than an exception.
            result = rs.isEmpty() ? null : rs.get(0);
        }
        return result;
    }

    public Token findToken(Client client) {
        // With a null username, findTokens matches only tokens whose user id is NULL.
        return findToken(client, null);
    }

    public Token findToken(Client client, String username) {
        OAuthToken result = null;
        
        List<OAuthToken> rs = findTokens(client, username);
        // Returns the first match or null when there is none.
        result = rs==null || rs.isEmpty()? null:rs.get(0);

        return result;
    }

    /**
     * Both criteria are always added, and a null value becomes an IS NULL test; for example, a
     * null client and user "bob" match Bob's tokens that have no client.
     */
    private List<OAuthToken> findTokens(Client client, String username) {
        List<OAuthToken> result = null;
        
        List<QueryArg> args = new ArrayList<QueryArg>();
        // Added even when username is null, so user-less tokens are matched rather than all users.
        args.add(new QueryArg("user_id", username));
        if (client != null) {
            args.add(new QueryArg("client", client.getClientId()));
        } else {
            args.add(new QueryArg("client", null));
        }
        // The list always holds two arguments at this point, so the query always runs.
        if(!args.isEmpty()){
            QueryArg[] arguments = new QueryArg[args.size()];
            result = this.getTokens(args.toArray(arguments));
        }
        
        return result;
    }

    /**
     * Returns null, not an empty array, when the username is null.
     */
    public Token[] findTokens(String username) {
        OAuthToken[] result = null;
        
        if (username != null) {
            List<OAuthToken> rs = getTokens(new QueryArg("user_id", username));
            if (rs != null) {
                result = new OAuthToken[rs.size()];
                result = rs.toArray(result);
            }
        }

        return result;
    }

    /**
     * Same null contract as the username variant: a null client yields null.
     */
    public Token[] findTokens(Client client) {
        OAuthToken[] result = null;
        
        if (client != null) {
            List<OAuthToken> rs = getTokens(new QueryArg("client", client.getClientId()));
            if (rs != null) {
                result = new OAuthToken[rs.size()];
                result = rs.toArray(result);
            }
        }
        
        return result;
    }
    
    /**
     * Runs one SELECT whose criteria are the arguments joined with AND; zero arguments add no
     * criteria.
     */
    protected List<OAuthToken> getTokens(QueryArg ... args){
        List<OAuthToken> result = null;
        // The DAO is created per call from the datastore's connection source.
        ConnectionSource connectionSource = datastore.getConnectionSource();
        try {
            ModelAttributes attrs = Schema.getAttributes(OAuthToken.class);
            Dao<OAuthToken, Long> dao = DaoManager.createDao(connectionSource, OAuthToken.class);
            QueryBuilder<OAuthToken, Long> builder = dao.queryBuilder();
            Where<OAuthToken, Long> where = builder.where();
            // Attribute names are mapped to column names through the schema; for example,
            // refresh_token=X and client=C become two equalities joined by AND.
            for(int i=0;i<args.length;i++){
                // The AND goes between clauses, so the first argument is not preceded by one.
                if(i>0){
                    where.and();
                }
                // A null value becomes IS NULL, since an equality test against NULL would match no
                // rows.
                if(args[i].value != null){
                    where.eq(attrs.getColumnName(args[i].columnName), args[i].value);
                } else {
                    where.isNull(attrs.getColumnName(args[i].columnName));
                }
            }
            // All matching rows are returned, in the order the database gives them.
            result = builder.query();
            
        } catch (Exception ex){
            // Any ORMLite or schema failure is rethrown unchecked with the original cause.
            throw new DatastoreException("Failed to find tokens", ex);
        } 
        return result;
    }

    public void revokeToken(Client client){
        // Delegates with a null username, so revocation filters by client only.
        this.revokeToken(client, null);
    }

    @Override
    public void revokeToken(Client client, String username) {
        // Only non-null arguments become criteria; with both null nothing is deleted.
        List<QueryArg> args = new ArrayList<QueryArg>();
        if (client != null) {
            args.add(new QueryArg("client", client.getClientId()));
        }
        if (username != null) {
            args.add(new QueryArg("user_id", username));
        }
        
        if (!args.isEmpty()) {
            QueryArg[] arguments = new QueryArg[args.size()];
            // With both arguments given, only tokens matching the client and the user are deleted.
            removeTokens(args.toArray(arguments));
        }
    }

    public void revokeAllTokens(String username) {
        // A null username is ignored rather than deleting tokens with no user.
        if (username != null) {
            removeTokens(new QueryArg("user_id", username));
        }
    }

    public void revokeAllTokens(Client client) {
        // A null client is ignored, so no delete runs.
        if (client != null) {
            removeTokens(new QueryArg("client", client.getClientId()));
        }
    }

    @Override
    public void revokeToken(String token, String tokenTypeHint) {
        // The type hint is not consulted; the value is deleted as an access token and then as a
        // refresh token.
        if (token != null) {
            removeTokens(new QueryArg("access_token", token));
            removeTokens(new QueryArg("refresh_token", token));
        }
    }

    @Override
    public String getIdToken(String username, String audience) throws Exception {
        // Loads the user record of the configured type whose id equals the username and passes its
        // claims with the audience to the producer.
        return this.getTokenProducer().generateIdToken(getCredentialClaims(this.userRawType, username), audience);
    }
    
    private void removeTokens(QueryArg ... args){
        // Mirrors getTokens but issues a DELETE, and logs failures instead of throwing, so callers
        // cannot tell whether anything was removed.
        ConnectionSource connectionSource = datastore.getConnectionSource();
        try {
            ModelAttributes attrs = Schema.getAttributes(OAuthToken.class);
            Dao<OAuthToken, Long> dao = DaoManager.createDao(connectionSource, OAuthToken.class);
            DeleteBuilder<OAuthToken, Long> builder = dao.deleteBuilder();
            Where<OAuthToken, Long> where = builder.where();
            // Arguments are AND-ed the same way as in getTokens.
            for(int i=0;i<args.length;i++){
                if(i>0){
                    where.and();
                }
                where.eq(attrs.getColumnName(args[i].columnName), args[i].value);
            }
            // All matching rows are deleted in one statement.
            builder.delete();
        } catch (Exception ex){
            logger.error("Failed to revoke tokens", ex);
        } 
    }
    
    /**
     * Fetches the user row whose id column equals the given id and converts it to a claims map.
     */
    private <T extends User> Map<String, Object> getCredentialClaims(Class<T> clazz, Object id){
        Map<String, Object> result = null;
        ConnectionSource connectionSource = datastore.getConnectionSource();
        try {
            ModelAttributes attrs = Schema.getAttributes(clazz);
            Dao<T, ?> dao = DaoManager.createDao(connectionSource, clazz);
            QueryBuilder<T, ?> builder = dao.queryBuilder();
            
            // The id column is taken from the schema for the given user type, not a fixed name.
            builder.where().eq(attrs.getColumnName(attrs.getIdField()), id);
            T user = builder.queryForFirst();
            // Only the first matching row is used.
            result = user.toClaimsSet();
        } catch (Exception ex){
            // All failures, including the lookup and the claims conversion, become a
            // DatastoreException carrying the cause.
            throw new DatastoreException("Cannot retrieve user identity", ex);
        }
        
        return result;
    }
    
    /**
     * An attribute name paired with an expected value; a null value means the attribute must be
     * NULL in getTokens.
     */
    private final class QueryArg {
        
        private final String columnName;
        private final Object value;
        
        /**
         * Values are accepted only as strings, although the field is typed Object.
         */
        QueryArg(String columnName, String value){
            this.columnName = columnName;
            this.value = value;
        }
    }
}

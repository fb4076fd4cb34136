/*
 * Persists an OAuth client registration through ORMLite in table oauth_clients, exposes its fields
 * to Gson under the same names as the columns, and serves it to Restlet as a Client. Allowed OAuth
 * flows are kept in one int bitmask. addSupportedFlow and its two helpers OR bits into the mask,
 * and isResponseTypeAllowed and isGrantTypeAllowed test those same bits. Redirect URIs are stored
 * as one comma-joined string that getRedirectURIs splits on each read. A null secret passed to the
 * constructor or to setClientSecret is replaced with a generated value.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jasypt.util.password.BasicPasswordEncryptor;
import org.restlet.ext.oauth.GrantType;
import org.restlet.ext.oauth.ResponseType;
import org.restlet.ext.oauth.internal.Client;

/**
 * Entity for OAuth Client
 *
 */
@DatabaseTable(tableName = "oauth_clients")
public class OAuthClient
        extends Model<OAuthClient, String> implements Identity<String>, org.restlet.ext.oauth.internal.Client {
    protected final Logger logger = Logger.getLogger("storeLogger");

    // Flag bits combined in supportedFlows
    public static final int GRANT_TYPE_AUTH_CODE = 0x0001;
    public static final int GRANT_TYPE_PASSWORD = 0x0002;
    public static final int GRANT_TYPE_CLIENT_CREDENTIALS = 0x0004;
    public static final int GRANT_TYPE_REFRESH_TOKEN = 0x0008;
    /**
     * Response-type bits start at 0x0010, so they never overlap the four grant-type bits. For
     * example, a client allowing the authorization_code grant and the code response stores 0x0001
     * | 0x0010 = 0x0011.
     */
    public static final int RESPONSE_TYPE_CODE = 0x0010;
    public static final int RESPONSE_TYPE_TOKEN = 0x0020;

    /**
     * Separator between the redirect URIs
     */
    public static final String SEPARATOR = ",";
    /**
     * Each name is used both as the ORMLite column name and as the Gson JSON key, so renaming one
     * changes the table schema and the serialized form together.
     */
    public static final String ID_FIELD_NAME = "oauth_client_id";
    public static final String CLIENT_SECRET_FIELD_NAME = "client_secret";
    public static final String CONFIDENTIAL_FIELD_NAME = "confidential";
    public static final String REDIRECT_URI_FIELD_NAME = "redirect_uri";
    public static final String APPLICATION_NAME_FIELD_NAME = "application_name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String SUPPORTED_FLOWS_FIELD_NAME = "supported_flows";
    public static final String USERS_FIELD_NAME = "users";

    /**
     * The client id is the table's primary key and carries a unique index, so two clients cannot
     * share an id.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, id = true, unique = true,
            uniqueIndexName = "UQX_oauth_client", uniqueIndex = true)
    @SerializedName(ID_FIELD_NAME)
    @Expose
    private String clientId;
    /**
     * The column is declared non-null; the public constructors route through setClientSecret,
     * which never leaves the field null.
     */
    @DatabaseField(columnName = CLIENT_SECRET_FIELD_NAME, canBeNull = false)
    @SerializedName(CLIENT_SECRET_FIELD_NAME)
    @Expose
    private String clientSecret;
    @DatabaseField(columnName = CONFIDENTIAL_FIELD_NAME)
    @SerializedName(CONFIDENTIAL_FIELD_NAME)
    @Expose
    private boolean confidential;
    /**
     * Holds every redirect URI in one string, joined with SEPARATOR.
     */
    @DatabaseField(columnName = REDIRECT_URI_FIELD_NAME)
    @SerializedName(REDIRECT_URI_FIELD_NAME)
    @Expose
    private String redirectUri;
    @DatabaseField(columnName = APPLICATION_NAME_FIELD_NAME)
    @SerializedName(APPLICATION_NAME_FIELD_NAME)
    @Expose
    private String applicationName;
    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    @SerializedName(DESCRIPTION_FIELD_NAME)
    @Expose
    private String description;
    /**
     * A value of 0 means isResponseTypeAllowed and isGrantTypeAllowed return false for every type.
     */
    @DatabaseField(columnName = SUPPORTED_FLOWS_FIELD_NAME)
    @SerializedName(SUPPORTED_FLOWS_FIELD_NAME)
    @Expose
    private int supportedFlows;
    /**
     * Dates are stored as text in the given pattern, so any sub-second part is lost after a
     * database round trip.
     */
    @DatabaseField(columnName = "createddate", canBeNull = true, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("createddate")
    @Expose
    private Date createdDate;
    /**
     * This column is non-null, so a value must be present before the row is written.
     */
    @DatabaseField(columnName = "lastmoddate", canBeNull = false, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("lastmoddate")
    @Expose
    private Date lastModifiedDate;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows.
     */
    OAuthClient() {
    }

    public OAuthClient(String clientId) {
        // Passing a null secret makes setClientSecret generate one; the redirect URI starts as
        // null, so getRedirectURIs returns an empty array.
        this(clientId, null, null);
    }

    public OAuthClient(String clientId, String clientSecret, String redirectUri) {
        setClientId(clientId);
        setClientSecret(clientSecret);
        setRedirectUri(redirectUri);
    }

    @Override
    public String getIdentity() {
        return getClientId();
    }

    @Override
    public String getIdentityAttribute() {
        return ID_FIELD_NAME;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean getIsConfidential() {
        return confidential;
    }

    public void setIsConfidential(boolean value) {
        confidential = value;
    }

    public void setClientSecret(String clientSecret) {
        // When no secret is given, a UUID with its four hyphens removed (32 hex characters) is
        // passed to jasypt's encryptPassword, and the returned string, not the UUID, is stored as
        // the secret.
        if (clientSecret == null) {
            // generate new password
            BasicPasswordEncryptor encryptor = new BasicPasswordEncryptor();
            clientSecret = encryptor.encryptPassword(UUID.randomUUID().toString().replaceAll("-", ""));
        }

        this.clientSecret = clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    public int getSupportedFlows() {
        return supportedFlows;
    }

    public void setSupportedFlows(int value) {
        supportedFlows = value;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void addSupportedFlow(Object flow) {
        // Arguments that are neither a ResponseType nor a GrantType, including null, are ignored.
        // Because bits are ORed, adding the same flow twice leaves the mask unchanged.
        if (flow instanceof ResponseType) {
            addSupportedResponseType((ResponseType) flow);
        } else if (flow instanceof GrantType) {
            addSupportedGrantType((GrantType) flow);
        }
    }

    protected void addSupportedResponseType(ResponseType responseType) {
        // Enum values with no matching bit fall to default and leave the mask unchanged.
        switch (responseType) {
            case code:
                setSupportedFlows(getSupportedFlows() | RESPONSE_TYPE_CODE);
                break;
            case token:
                setSupportedFlows(getSupportedFlows() | RESPONSE_TYPE_TOKEN);
                break;
            default:
                break;
        }
    }

    protected void addSupportedGrantType(GrantType grantType) {
        switch (grantType) {
            case authorization_code:
                setSupportedFlows(getSupportedFlows() | GRANT_TYPE_AUTH_CODE);
                break;
            case password:
                setSupportedFlows(getSupportedFlows() | GRANT_TYPE_PASSWORD);
                break;
            case client_credentials:
                setSupportedFlows(getSupportedFlows() | GRANT_TYPE_CLIENT_CREDENTIALS);
                break;
            case refresh_token:
                setSupportedFlows(getSupportedFlows() | GRANT_TYPE_REFRESH_TOKEN);
                break;
            default:
                break;
        }
    }

    @Override
    public int hashCode() {
        // Only the client id feeds the hash, and a null id hashes to 0.
        return (getClientId() == null) ? 0 : getClientId().hashCode();
    }

    @Override
    public String toString() {
        // Returns null when no client id has been set.
        return getClientId();
    }

    @Override
    public char[] getClientSecret() {
        // Builds a new char array from the stored string on each call.
        return (clientSecret == null) ? null : clientSecret.toCharArray();
    }

    @Override
    public String[] getRedirectURIs() {
        return (getRedirectUri() == null) ? new String[0] : getRedirectUri().split(SEPARATOR);
    }

    @Override
    public Map getProperties() {
        // Only the application name and description are exposed; either value may be null, which
        // HashMap accepts.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(APPLICATION_NAME_FIELD_NAME, getApplicationName());
        properties.put(DESCRIPTION_FIELD_NAME, getDescription());

        return properties;
    }

    @Override
    public boolean isResponseTypeAllowed(ResponseType responseType) {
        boolean result = false;
        // flow stays 0 for any response type without a bit, and the guard below then makes the
        // result false.
        int flow = 0x0000;
        switch (responseType) {
            case code:
                flow = RESPONSE_TYPE_CODE;
                break;
            case token:
                flow = RESPONSE_TYPE_TOKEN;
                break;
            default:
                break;
        }

        // With a mask of 0x0011, code maps to 0x0010, and 0x0011 & 0x0010 equals 0x0010, so the
        // result is true. For token, 0x0011 & 0x0020 is 0, so the result is false.
        if (flow != 0x0000 && ((getSupportedFlows() & flow) == flow)) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean isGrantTypeAllowed(GrantType grantType) {
        boolean result = false;
        // As with response types, a grant type with no bit leaves flow at 0 and is reported as not
        // allowed.
        int flow = 0x0000;
        switch (grantType) {
            case authorization_code:
                flow = GRANT_TYPE_AUTH_CODE;
                break;
            case password:
                flow = GRANT_TYPE_PASSWORD;
                break;
            case client_credentials:
                flow = GRANT_TYPE_CLIENT_CREDENTIALS;
                break;
            case refresh_token:
                flow = GRANT_TYPE_REFRESH_TOKEN;
                break;
            default:
                break;
        }

        if (flow != 0x0000 && ((getSupportedFlows() & flow) == flow)) {
            result = true;
        }

        return result;
    }

    @Override
    public ClientType getClientType() {
        // The confidential flag alone decides the type, and it defaults to false, so a new client
        // is PUBLIC until setIsConfidential(true) is called.
        return getIsConfidential() ? ClientType.CONFIDENTIAL : ClientType.PUBLIC;
    }
}

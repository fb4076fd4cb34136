package com.cydenex.datastore.client;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.net.URI;

import org.restlet.data.ChallengeScheme;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * This class extends a standard {@link ClientResource} and performs
 * authorisation requests and continuation tasks against the authorisation server
 * using OAuth 2.0 authorisation grant types.
 *
 */
public class AuthClientResource extends ClientResource {
    
    /**
     * Defaults to HTTP Basic, so credentials go in the header unless this is set to null.
     */
    private ChallengeScheme authenticationScheme = ChallengeScheme.HTTP_BASIC; // set default scheme
    
    public AuthClientResource(URI authUri) {
        super(authUri);
    }

    public AuthClientResource(final Reference authRef) {
        super(authRef);
    }

    public void setAuthenticationScheme(ChallengeScheme scheme) {
        this.authenticationScheme = scheme;
    }

    public ChallengeScheme getAuthenticationScheme() {
        return authenticationScheme;
    }

    /**
     * Password request.
     *
     * @param username the resource owner username
     * @param password the resource owner password
     * @param audience the aud
     * @return the id token
     */
    public IdToken request(final String username, final String password,
            final Reference audience) {
        return request(username, password, getAudience(audience));
    }

    /**
     * Password request.
     *
     * @param username the resource owner username
     * @param password the resource owner password
     * @param audience the aud
     * @return the id token
     */
    public IdToken request(final String username, final String password,
            final String audience) {
        // ensure to set the response format to JSON
        getClientInfo().getAcceptedMediaTypes().add(
                new Preference<MediaType>(MediaType.APPLICATION_JSON));
        
        // The form is sent url-encoded, and aud is added even when it is null.
        Form form = new Form();
        // add the audience parameter
        form.add("aud", audience);
        
        if (getAuthenticationScheme() == null) {
            // no authentication scheme is used, so send the credentials in the form
            form.add("username", username);
            form.add("password", password);
        } else {
            setChallengeResponse(getAuthenticationScheme(), username, password);
        }

        Representation input = form.getWebRepresentation();
        Representation output = post(input);

        return TokenResponse.fromRepresentation(output);
    }

    /**
     * Gets the audience string for the given application endpoint.
     *
     * @param aud the given application endpoint
     * @return the string formatted audience
     */
    protected String getAudience(Reference aud) {
        String result = null;

        if (aud != null) {
            result = aud.getHostIdentifier();
            if (aud.getPath() != null) {
                result += aud.getPath();
            }
            if (aud.getQuery() != null) {
                if (result.endsWith("/")) {
                    result = result.substring(0, result.length() - 1);
                }
                result += '?' + aud.getQuery();
            }
        }

        return result;
    }

    /**
     * The error body is examined but never changes the status, so the original status always
     * passes through.
     */
    @Override
    public void doError(Status errorStatus) {
        Representation representation = getResponse().getEntity();

        if (representation != null && MediaType.APPLICATION_JSON.equals(
                representation.getMediaType())) {
        }
        super.doError(errorStatus);
    }

    private static class TokenResponse implements IdToken {

        @SerializedName("id_token")
        @Expose
        private String idToken;

        public String getIdToken() {
            return idToken;
        }

        /**
         * A parse failure is thrown with its cause; either way the body is released in finally.
         */
        public static TokenResponse fromRepresentation(Representation representation) {
            TokenResponse result = null;
            try (JsonReader reader = new JsonReader(representation.getReader())) {
                result = new GsonBuilder().create().fromJson(reader, TokenResponse.class);
            } catch (Exception ex) {
                throw new ResourceException(ex);
            } finally {
                if (representation != null) {
                    representation.release();
                }
            }

            return result;
        }
    }
}

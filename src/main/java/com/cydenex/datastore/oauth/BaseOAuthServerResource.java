/*
 * Shared base for OAuth endpoints that turns OAuthException errors into HTTP statuses with an
 * error body marked no-store. It also looks up the client authenticated on the request and reads
 * single-valued form parameters such as grant_type. Repeated parameters, and required ones that
 * are missing, are rejected with invalid_request.
 */
package com.cydenex.datastore.oauth;

import org.restlet.data.CacheDirective;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.ext.oauth.GrantType;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.OAuthServerResource;
import org.restlet.ext.oauth.internal.Client;
import org.restlet.security.User;

public abstract class BaseOAuthServerResource extends OAuthServerResource
{
  protected void doCatch(Throwable t)
  {
    // Any throwable is first converted to an OAuthException, so unexpected failures still get an
    // OAuth error body.
    OAuthException ex = OAuthException.toOAuthException(t);
    Status status;

    switch (ex.getError())
    {
      case access_denied:
        status = Status.CLIENT_ERROR_FORBIDDEN;
      break;

      case invalid_token:
      case unauthorized_client:
        status = Status.CLIENT_ERROR_UNAUTHORIZED;
      break;

      case unsupported_grant_type:
      case unsupported_response_type:
        status = Status.SERVER_ERROR_NOT_IMPLEMENTED;
      break;
        
      case server_error:
        status = Status.SERVER_ERROR_INTERNAL;
      break;

      case invalid_client:
      case invalid_grant:
      case invalid_request:
      case invalid_scope:
      // Invalid client, grant, request and scope errors, and any error not listed, all fall back
      // to 400.
      default:
        status = Status.CLIENT_ERROR_BAD_REQUEST;
      break;
    }

    getResponse().setStatus(status);
    getResponse().setEntity(responseErrorRepresentation(ex));
    // no-store keeps caches from holding onto error responses.
    addCacheDirective(getResponse(), CacheDirective.noStore());
  }

  protected Client getAuthenticatedClient() throws OAuthException
  {
    Client client;
    User authenticatedClient = getRequest().getClientInfo().getUser();

    if (authenticatedClient == null)
    {
      // Without an authenticated user on the request there is no client identifier to look up.
      throw new OAuthException(OAuthError.invalid_client, "Client not found", null);
    }

    // A null from findById, for example for an unknown identifier, is returned as is, without
    // raising an error.
    client = clients.findById(authenticatedClient.getIdentifier());

    return client;
  }

  protected GrantType getGrantType(Form params) throws OAuthException
  {
    GrantType type;
    String typeString = getOAuthParameter(params, "grant_type");

    try
    {
      // Enum.valueOf needs the exact constant name, so a grant_type value that differs in spelling
      // or case becomes unsupported_grant_type.
      type = Enum.valueOf(GrantType.class, typeString);
    }
    catch (IllegalArgumentException e)
    {
      throw new OAuthException(OAuthError.unsupported_grant_type, "Unsupported flow", null);
    }

    return type;
  }

  protected String getOAuthParameter(Form params, String paramName)
      throws OAuthException
  {
    return getOAuthParameter(params, paramName, true);
  }

  protected String getOAuthParameter(Form params, String paramName,
                                     boolean required) throws OAuthException
  {
    String value = null;
    final String[] values = (params == null) ? null : params
        .getValuesArray(paramName);

    // Exactly one value returns that value; a missing optional parameter returns null; a missing
    // required parameter fails, and so does any repeated one, such as grant_type=a&grant_type=b.
    if ((values != null && values.length != 0) || !required)
    {
      if (values != null && values.length > 1)
      {
        throw new OAuthException(OAuthError.invalid_request, "Request parameter '" +
              paramName + "' is included more than once", null);
      }

      value = (values == null) ? null : (values.length == 0) ? null : values[0];
    }
    else
    {
      throw new OAuthException(OAuthError.invalid_request, "Parameter '" +
                               paramName + "' is missing", null);
    }

    return value;
  }
}

package com.cydenex.datastore.servlet;

import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.EndpointType;
import com.cydenex.datastore.oauth.DatastoreClientManager;
import com.cydenex.datastore.oauth.DatastoreTokenManager;
import com.cydenex.datastore.oauth.JWTMacTokenValidator;
import com.cydenex.datastore.oauth.JWTProducer;
import com.cydenex.datastore.oauth.MemorySessionManager;
import com.cydenex.datastore.oauth.OAuthChallengeScheme;
import com.cydenex.datastore.oauth.SessionManager;
import com.cydenex.datastore.oauth.TokenCallback;
import com.cydenex.datastore.oauth.TokenIntrospectServerResource;
import com.cydenex.datastore.oauth.TokenProducer;
import com.cydenex.datastore.oauth.TokenRevokeServerResource;
import com.cydenex.datastore.oauth.TokenServerResource;
import com.cydenex.datastore.oauth.TokenValidator;
import com.cydenex.datastore.oauth.TokenVerifier;
import com.cydenex.datastore.oauth.mac.HmacAlgorithm;
import com.cydenex.datastore.resource.GeolocationServerResource;
import com.cydenex.datastore.resource.LogServerResource;
import com.cydenex.datastore.resource.ManifestServerResource;
import com.cydenex.datastore.resource.OperationServerResource;
import com.cydenex.datastore.security.ChallengeAuthenticator;
import com.cydenex.datastore.security.CredentialAuthServerResource;
import com.cydenex.datastore.security.CredentialAuthenticityProvider;
import com.cydenex.datastore.security.CredentialVerifier;
import com.cydenex.datastore.security.DatastoreScopeManager;
import com.cydenex.datastore.security.ResourceOwnerAuthenticityProvider;
import com.cydenex.datastore.security.ScopeManager;
import com.cydenex.datastore.security.User;
import com.cydenex.datastore.service.JsonStatusService;
import com.cydenex.datastore.service.MailService;
import com.cydenex.datastore.service.NotificationService;
import com.cydenex.datastore.util.FileSearch;
import com.cydenex.datastore.util.RSAKey;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codemonkey.simplejavamail.TransportStrategy;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.LocalReference;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.oauth.ClientVerifier;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.OAuthServerResource;
import org.restlet.ext.oauth.internal.ClientManager;
import org.restlet.ext.oauth.internal.TokenManager;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.routing.Variable;
import org.restlet.security.Authorizer;
import org.restlet.security.Enroler;
import org.restlet.security.LocalVerifier;
import org.restlet.service.StatusService;
import org.restlet.service.TaskService;

public abstract class BaseDatastoreApplication extends Application {
  
  public static final String SERVLET_CONTEXT_ATTRIBUTE = "org.restlet.ext.servlet.ServletContext";
  
  public static final String SERVLET_CONTEXT_TEMPDIR = "javax.servlet.context.tempdir";
  
  public static final String APPLICATION_CONFIGURATION = "datastore.xml";
  
  public static final String APPLICATION_METADATA = "/WEB-INF";
  
  /* Configuration constants */
  
  public static final String CONFIG_SERVICES = "services";
  
  public static final String CONFIG_TASK_POOL_SIZE = "task[@pool-size]";
  
  public static final String CONFIG_MAIL = "mail";
  
  public static final String CONFIG_ATTRIBUTE_PROTOCOL = "[@protocol]";
  
  public static final String CONFIG_ATTRIBUTE_HOST = "[@host]";
  
  public static final String CONFIG_ATTRIBUTE_PORT = "[@port]";
  
  public static final String CONFIG_ATTRIBUTE_USERNAME = "[@username]";
  
  public static final String CONFIG_ATTRIBUTE_PASSWORD = "[@password]";
  
  public static final String CONFIG_ATTRIBUTE_TRANSPORT = "[@transport]";
  
  public static final String CONFIG_DATABASE_URL = "database.url";
  
  public static final String CONFIG_DATABASE_USERNAME = "database.username";
  
  public static final String CONFIG_DATABASE_PASSWORD = "database.password";
  
  public static final String CONFIG_LOGGING = "logging";
  
  public static final String CONFIG_LOGGING_ENABLED = "logging[@enabled]";
  
  public static final String CONFIG_GEOLOCATION = "geolocation";
  
  public static final String CONFIG_GEOLOCATION_PATH = "geolocation.path";
  
  public static final String CONFIG_MESSAGING = "messaging";
  
  public static final String CONFIG_MESSAGING_NOTIFICATION_BROADCAST = "notification.broadcast";
  
  public static final String CONFIG_MESSAGING_NOTIFICATION_HISTORY = "notification.history";
  
  public static final String CONFIG_MESSAGING_DEVICE = "device";
  
  public static final String CONFIG_MESSAGING_CONVERSATION = "conversation";
  
  public static final String CONFIG_MESSAGING_CONVERSATION_MESSAGE = "conversation.message";
  
  public static final String CONFIG_MESSAGING_APNS_KEYSTORE_PATH = "apns.keystore.path";
  
  public static final String CONFIG_MESSAGING_APNS_KEYSTORE_PASSWORD = "apns.keystore.password";
  
  public static final String CONFIG_MESSAGING_APNS_SANDBOX = "apns[@sandbox]";
  
  public static final String CONFIG_MESSAGING_GCM_API_KEY_PATH = "gcm.api-key.path";
  
  public static final String CONFIG_RESOURCES = "resources";
  
  public static final String CONFIG_RESOURCE = "resource";
  
  public static final String CONFIG_RESOURCE_PROTECTED = "[@protected]";
  
  public static final String CONFIG_RESOURCE_CLASS = "class";
  
  public static final String CONFIG_RESOURCE_AUTHORIZER = "authorizer";
  
  public static final String CONFIG_RESOURCE_ACTIONS = "actions";
  
  public static final String CONFIG_RESOURCE_ACTION = "action";
  
  public static final String CONFIG_RESOURCE_ACTION_NAME = "[@name]";
  
  public static final String CONFIG_RESOURCE_ACTION_IDENTITY = "[@identity]";
  
  public static final String CONFIG_RESOURCE_ACTION_CLASS = "[@class]";
  
  public static final String CONFIG_RESOURCE_URI = "uri";
  
  public static final String CONFIG_RESOURCE_URI_IDENTITY = "uri[@identity]";
  
  public static final String CONFIG_RESOURCE_URI_SLASH_OPTIONAL = "uri[@trailing-slash-optional]";
  
  public static final String CONFIG_RESOURCE_URI_VARIABLE_MATCH_TYPE = "uri[@variable-match-type]";
  
  public static final String CONFIG_METADATA = "metadata";
  
  public static final String CONFIG_METADATA_MANIFEST = "manifest";
  
  public static final String CONFIG_METADATA_OPERATION = "operation";
  
  public static final String CONFIG_CREDENTIALS = "credentials";
  
  public static final String CONFIG_CREDENTIALS_USER = "user";
  
  public static final String CONFIG_CREDENTIALS_USER_TYPE = "[@type]";
  
  public static final String CONFIG_CREDENTIALS_ROLE = "role";
  
  public static final String CONFIG_CREDENTIALS_SCOPE = "scope";
  
  public static final String CONFIG_AUTHENTICATION = "authentication";
  
  public static final String CONFIG_AUTHENTICATION_SCHEME = "authentication[@scheme]";
  
  public static final String CONFIG_AUTHENTICATION_SECRET = "authentication[@secret]";
  
  public static final String CONFIG_AUTHENTICATION_ENDPOINTS = "endpoints";
  
  public static final String CONFIG_AUTHENTICATION_ENDPOINT = "endpoint";
  
  public static final String CONFIG_AUTHENTICATION_ENDPOINT_TYPE = "[@type]";
  
  public static final String CONFIG_AUTHENTICATION_ENDPOINT_CLASS = "[@class]";
  
  public static final String CONFIG_AUTHENTICATION_OAUTH = "oauth";
  
  public static final String CONFIG_AUTHENTICATION_OAUTH_CLIENT = "client";
  
  public static final String CONFIG_AUTHENTICATION_OAUTH_CLIENT_ID = "[@id]";
  
  public static final String CONFIG_AUTHENTICATION_OAUTH_CLIENT_SECRET = "[@secret]";
  
  public static final String CONFIG_AUTHENTICATION_OAUTH_SCOPE = "scope";
  
  public static final String CONFIG_AUTHENTICATION_TOKEN = "token";
  
  public static final String CONFIG_AUTHENTICATION_TOKEN_ALGORITHM = "[@algorithm]";
    
  public static final String CONFIG_AUTHENTICATION_TOKEN_ENCRYPT = "encryption";
  
  public static final String CONFIG_AUTHENTICATION_TOKEN_DECRYPT = "decryption";  
  
  public static final String CONFIG_AUTHENTICATION_TOKEN_KEY_PATH = "path";
  
  public static final String CONFIG_AUTHENTICATION_TOKEN_ISSUER = "issuer";
  
  public static final String LOGGER_STORE = "storeLogger";
  
  private XMLConfiguration config;
  
  private LocalVerifier credentialVerifier;

  private Datastore datastore;
  
  private ChallengeScheme[] supportedSchemes = new ChallengeScheme[] { 
      ChallengeScheme.HTTP_DIGEST,
      ChallengeScheme.HTTP_BASIC,
      OAuthChallengeScheme.HTTP_OAUTH_BEARER,
      OAuthChallengeScheme.HTTP_OAUTH_MAC };
  
  public BaseDatastoreApplication() {
    super();
  }
  
  /**
   * Starts the application, registering the notification service and configured services.
   */
  @Override
  public synchronized void start() throws Exception {
    // This is a no-op on an already started application, so a repeated start does not re-register
    // services.
    if (this.isStopped()) {
      // The JVM-wide default zone is set to UTC before any service is built. This affects every
      // other application in the same JVM as well.
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
      
      // Add notification service
      NotificationService notificationService = getServices().get(NotificationService.class);
      // An existing NotificationService is kept, so a subclass or caller can register one before
      // start and skip the configuration below.
      if (notificationService == null) {
        notificationService = new NotificationService();
        // Missing APNS settings give a null keystore file, a null password and sandbox false.
        // getFile returns null for a null path.
        notificationService.configureApns(getFile(getConfigurationAsString(getConfiguration(), CONFIG_MESSAGING, CONFIG_MESSAGING_APNS_KEYSTORE_PATH)), 
                                          getConfigurationAsString(getConfiguration(), CONFIG_MESSAGING, CONFIG_MESSAGING_APNS_KEYSTORE_PASSWORD), 
                                          getConfigurationAsBoolean(getConfiguration(), CONFIG_MESSAGING, CONFIG_MESSAGING_APNS_SANDBOX));
        notificationService.configureGcm(getFile(getConfigurationAsString(getConfiguration(), CONFIG_MESSAGING, CONFIG_MESSAGING_GCM_API_KEY_PATH)));
        getServices().add(notificationService);
      }
      
      // Initializes services
      if (isConfigurationExists(getConfiguration(), CONFIG_SERVICES)) {
        // Services are configured before super.start(), so the task, status and mail services are
        // in place when the application starts.
        onConfigureService(getConfiguration(getConfiguration(), CONFIG_SERVICES));
      }
      
      super.start();
    }
  }
  
  /**
   * Stop the application.
   */
  @Override
  public synchronized void stop() throws Exception {
    if (this.isStarted()) {
      // The application is stopped before the database connection is closed, so no request is
      // still being served when the connection goes away.
      super.stop();
      // Close database connection
      if (getDatastore() != null)
        getDatastore().closeConnection();
    }
  }
  
  /**
   * Gets the parameter that matches the name specified in this application context.
   * 
   * @param name The name of the parameter
   * @param defaultValue The default value returned when the parameter is not found.
   * @return The parameter specified by the name.
   */
  public String getContextParameter(String name, String defaultValue) {
    final Parameter value = getContext().getParameters().getFirst(name);
    return value == null ? defaultValue : value.getValue();
  }
  
  /**
   * Gets the Long parameter that matches the name specified in this application context.
   * 
   * @param name The name of the parameter
   * @return A Long-typed parameter specified by the name.
   */
  public Long getContextParameterAsLong(String name, long defaultValue) {
    final Parameter value = getContext().getParameters().getFirst(name);
    try {
      // A missing parameter throws a NullPointerException here, and that is handled the same as an
      // unparsable value: a warning is logged and the default is returned.
      return Long.valueOf(value.getValue());
    } catch (Exception ex) {
      Context.getCurrentLogger().log(Level.WARNING, "Context parameter: "+ name +" is not set.");
    }
    return defaultValue;
  }
  
  /**
   * Gets the Integer parameter that matches the name specified in this application context.
   * 
   * @param name The name of the parameter
   * @return A Integer-typed parameter specified by the name.
   */
  public Integer getContextParameterAsInteger(String name, int defaultValue) {
    final Parameter value = getContext().getParameters().getFirst(name);
    try {
      return Integer.valueOf(value.getValue());
    } catch (Exception ex) {
      Context.getCurrentLogger().log(Level.WARNING, "Context parameter: "+ name +" is not set.");
    }
    return defaultValue;
  }
  
  /*
   * Routing methods
   */
  
  /**
   * Attach the target to the router with the specified path template
   * 
   * @param router The router to be used.
   * @param pathTemplate The path template.
   * @param target The target to be attached to.
   * @param trailingSlashOptional Indicates whether to make last trailing slash optional.
   * @return A route instance.
   */
  protected TemplateRoute attachRoute(Router router, String pathTemplate, Restlet target, boolean trailingSlashOptional) {
    // Returns null without attaching anything if any argument is null.
    TemplateRoute result = null;
    if (router != null && pathTemplate != null && target != null) {
      result = router.attach(pathTemplate, target);
      // Support optional trailing slash of the last token.
      if (pathTemplate.endsWith("/") && trailingSlashOptional) {
        // Both "x/" and "x" are attached to the same target. The returned route is the slash-less
        // one, so changes made through the result affect only that form.
        result = router.attach(pathTemplate.substring(0, pathTemplate.length() - 1), target);
      }
    }
    return result;
  }
  
  /**
   * Attach the target to the router with the specified path template and with trailing slash optional for last token.
   * 
   * @param router The router to be used.
   * @param pathTemplate The path template.
   * @param target The target to be attached to.  
   * @return A route instance.
   */
  protected TemplateRoute attachRoute(Router router, String pathTemplate, Restlet target) {
    return attachRoute(router, pathTemplate, target, true);
  }
  
  /**
   * Attach the target to the router with the specified path template.
   * 
   * @param router The router to be used.
   * @param pathTemplate The path template.
   * @param targetClass The target class to be attached to.
   * @param trailingSlashOptional Indicates whether to make last trailing slash optional.
   * @return A route instance.
   */
  protected TemplateRoute attachRoute(Router router, String pathTemplate, Class<? extends ServerResource> targetClass, boolean trailingSlashOptional) {
    TemplateRoute result = null;
    if (router != null && pathTemplate != null && targetClass != null) {
      result = router.attach(pathTemplate, targetClass);
      // Support optional trailing slash of the last token.
      if (pathTemplate.endsWith("/") && trailingSlashOptional) {
        // As above, the slash-less variant is attached last and returned.
        result = router.attach(pathTemplate.substring(0, pathTemplate.length() - 1), targetClass);
      }
    }
    return result;
  }
  
  /**
   * Attach the target to the router with the specified path template, and with trailing slash optional for last token.
   * 
   * @param router The router to be used.
   * @param pathTemplate The path template.
   * @param targetClass The target class to be attached to.
   * @return A route instance.
   */
  protected TemplateRoute attachRoute(Router router, String pathTemplate, Class<? extends ServerResource> targetClass) {
    return attachRoute(router, pathTemplate, targetClass, true);
  }
  
  /**
   * Attaches routes according to configuration data.
   * 
   * @param router The router to be used.
   * @param config Configuration data for route information.
   */
  protected void attachRoute(Router router, HierarchicalConfiguration config) {
    attachRoute(router, config, getServerResource(config == null ? null : config.getString(CONFIG_RESOURCE_CLASS), null));
  }
  
  /**
   * Attaches routes according to configuration data.
   * 
   * @param router The router to be used.
   * @param resConfig Configuration data for route information.
   * @param target The target to be attached to.
   */
  protected void attachRoute(Router router, HierarchicalConfiguration resConfig, Class<? extends ServerResource> target) {
    if (resConfig != null) {
      boolean isProtected = resConfig.getBoolean(CONFIG_RESOURCE_PROTECTED, false);
      String authorizerClass = resConfig.getString(CONFIG_RESOURCE_AUTHORIZER);
      Authorizer authorizer = getAuthorizer(authorizerClass);
      // The guarded chain is built once here and shared by the base, identity and action-less
      // routes of this resource. Actions build their own chain per class further down.
      Restlet guardedTarget = isProtected ? getGuardedTarget(target, authorizer) : null;
      
      String uri = resConfig.getString(CONFIG_RESOURCE_URI);
      // This records whether the URI was written with a slash before one is appended below. The
      // identity and action URIs then get a trailing slash if either this is true or the slash is
      // optional.
      boolean endsWithSlash = uri.endsWith("/");
      boolean trailingSlashOptional = resConfig.getBoolean(CONFIG_RESOURCE_URI_SLASH_OPTIONAL, true); 
      // An optional slash is normalised to a written one, so the four-argument attachRoute can
      // register both the "x/" and "x" forms. For example, "users" becomes "users/" and routes
      // both "users/" and "users".
      if (!endsWithSlash && trailingSlashOptional) {
        uri += "/";
      }
      
      if (isProtected) {
        attachRoute(router, uri, guardedTarget, trailingSlashOptional);
      } else {
        attachRoute(router, uri, target, trailingSlashOptional);
      }
      
      // Support for URI template
      String identity = resConfig.getString(CONFIG_RESOURCE_URI_IDENTITY);
      if (identity != null) {
        String idUri = uri;
        if (!idUri.endsWith("/")) {
          idUri += "/";
        }
        // For example, uri "users/" with identity "id" gives "users/{id}/" when a slash applies,
        // so both "users/{id}/" and "users/{id}" are routed.
        idUri += "{"+ identity +"}";
        if (endsWithSlash || trailingSlashOptional) {
          idUri += "/";
        }
        
        TemplateRoute templateRoute;
        if (isProtected) {
          templateRoute = attachRoute(router, idUri, guardedTarget, trailingSlashOptional);
        } else {
          templateRoute = attachRoute(router, idUri, target, trailingSlashOptional);
        }
        
        // This defaults to "" before lowercasing, so the null test after it can never fail. Only
        // "all" is recognised; any other value leaves the template's default variable type in
        // place.
        String variableMatchType = resConfig.getString(CONFIG_RESOURCE_URI_VARIABLE_MATCH_TYPE, "").toLowerCase();
        if (variableMatchType != null && variableMatchType.length() > 0) {
          int matchType = 0;
          boolean matchFound = false;
          if ("all".equals(variableMatchType)) {
            matchFound = true;
            matchType = Variable.TYPE_ALL;
          }
          if (matchFound) {
            Variable v = new Variable(matchType);
            // The variable is set only on the route returned by attachRoute. When both slash forms
            // were attached, that is the slash-less route, and the route with the slash keeps the
            // default type.
            templateRoute.getTemplate().getVariables().put(identity, v);
          }
        }
      }
      
      // Add child routes as actions
      List<HierarchicalConfiguration> actions = getConfigurations(resConfig, CONFIG_RESOURCE_ACTIONS, CONFIG_RESOURCE_ACTION);
      if (actions != null) {
        uri = uri.endsWith("/") ? uri : uri + "/";
        for (HierarchicalConfiguration action : actions) {
          String actionName = action.getString(CONFIG_RESOURCE_ACTION_NAME);
          String className = action.getString(CONFIG_RESOURCE_ACTION_CLASS);
          Class<? extends ServerResource> clazz = getServerResource(className, null);
          // The guard is built before the null check below. With a missing class and protection
          // on, getGuardedTarget receives null. Each action gets its own authorizer, since the
          // authorizer's next target is set to the action.
          Restlet guardedAction = isProtected ? getGuardedTarget(clazz, getAuthorizer(authorizerClass)) : null;
          
          // Actions without a name or a resolvable ServerResource class are skipped silently; only
          // the class lookup failure is logged.
          if (actionName == null || clazz == null) {
            continue;
          }
          
          String actionUri = uri;
          String id = action.getString(CONFIG_RESOURCE_ACTION_IDENTITY);
          if (id != null && !id.isEmpty()) {
            // An action identity is inserted before the action name. For example, "users/" with id
            // "id" and action "reset" gives "users/{id}/reset/".
            actionUri += "{"+ id +"}/";
          }
          actionUri += actionName;
          if (endsWithSlash || trailingSlashOptional) {
            actionUri += "/";
          }
          
          if (isProtected) {
            attachRoute(router, actionUri, guardedAction, trailingSlashOptional);
          } else {
            attachRoute(router, actionUri, clazz, trailingSlashOptional);
          }
        }
      }
    }
  }
  
  /*
   * Security methods
   */
  
  /**
   * Returns a secured target to a server resource class.
   * 
   * @param target The target to be guarded.
   * @return A secured target restlet.
   */
  protected Restlet getGuardedTarget(Class<? extends ServerResource> target) {
    return getGuardedTarget(target, null);
  }
  
  /**
   * Returns a secured target to a server resource class with the specified authorizer.
   * 
   * @param target The target to be guarded.
   * @param authorizer An authorizer to be added as a guard.
   * @return A secured target restlet.
   */
  protected Restlet getGuardedTarget(Class<? extends ServerResource> target, Authorizer authorizer) {
    Authorizer wrappedAuthorizer = null;
    if (authorizer != null) {
      // The custom authorizer sits between the scope authorizer and the resource. The chain order
      // is authenticator, then scope authorizer, then custom authorizer, then target.
      authorizer.setNext(target);
      wrappedAuthorizer = authorizer;
    }
    
    // Secure resource access with scopes.
    ScopeManager scopeManager = new DatastoreScopeManager(getDatastore());
    // A new scope manager is created on every call, so each guarded route has its own authorizer
    // instance.
    Authorizer auth = scopeManager.getAuthorizer(target);
    auth.setContext(getContext());
    if (wrappedAuthorizer == null)
      auth.setNext(target);
    else
      auth.setNext(wrappedAuthorizer);
    
    Restlet restlet = auth;
    
    // Secure resource access with authentication.
    ChallengeScheme scheme = getAuthenticationScheme();
    // With no supported scheme configured, the route is guarded by scope authorization only, with
    // no authenticator in front.
    if (scheme != null) {
      ServletContext ctx = (ServletContext) this.getContext().getAttributes().get(BaseDatastoreApplication.SERVLET_CONTEXT_ATTRIBUTE);
      // The realm comes from the servlet context, so this requires the Restlet servlet adapter to
      // have stored the ServletContext under SERVLET_CONTEXT_ATTRIBUTE.
      String realm = ctx.getServletContextName();

      // Obtain server secret
      String serverSecret = null;
      if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION)) {
        serverSecret = getConfiguration().getString(CONFIG_AUTHENTICATION_SECRET);
      }
             
      // Digest is used only when a server secret is configured. If the scheme is digest and the
      // secret is absent, no branch matches and no authenticator is added.
      if (ChallengeScheme.HTTP_DIGEST.equals(scheme) && serverSecret != null) {
        DigestAuthenticator authenticator = new DigestAuthenticator(this.getContext(), realm, serverSecret);
        authenticator.setWrappedVerifier(getCredentialVerifier());
        // The Digest verifier only sets the user, so the credential verifier enrols the user's roles.
        authenticator.setEnroler(getCredentialEnroler() != null ? getCredentialEnroler() : (Enroler) getCredentialVerifier());
        authenticator.setNext(restlet);
        restlet = authenticator;
      } else if (OAuthChallengeScheme.HTTP_OAUTH_BEARER.equals(scheme) || OAuthChallengeScheme.HTTP_OAUTH_MAC.equals(scheme)) {
        ChallengeAuthenticator authenticator = new ChallengeAuthenticator(this.getContext(), realm);
        // Tokens are checked against the introspection endpoint, which is resolved to an
        // application-level RIAP reference when it is configured as a relative path.
        final TokenVerifier verifier = new TokenVerifier(getAuthenticationEndpointRef(EndpointType.INTROSPECTION)); // Add client verifications
        if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_OAUTH)) {
          HierarchicalConfiguration clientConfig = getConfiguration(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_OAUTH, CONFIG_AUTHENTICATION_OAUTH_CLIENT);
          if (clientConfig != null) {
            verifier.setClientCredentials(clientConfig.getString(CONFIG_AUTHENTICATION_OAUTH_CLIENT_ID), clientConfig.getString(CONFIG_AUTHENTICATION_OAUTH_CLIENT_SECRET));
          }
        }
        // Configure Bearer
        verifier.registerValidator("Bearer", new TokenValidator());
        
        authenticator.registerVerifier(OAuthChallengeScheme.HTTP_OAUTH_BEARER, verifier);
        
        // Configure MAC, if enabled.
        if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_TOKEN)) {
          String issuer = getConfigurationAsString(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_TOKEN, CONFIG_AUTHENTICATION_TOKEN_ISSUER);
          String keyPath = getConfigurationAsString(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_TOKEN, CONFIG_AUTHENTICATION_TOKEN_DECRYPT, CONFIG_AUTHENTICATION_TOKEN_KEY_PATH);
          final File keyFile = getFile(keyPath);
          
          final SessionManager sessionManager = new MemorySessionManager();
          // The token validator reads the private decryption key, while the authorization server
          // issues tokens with the public encryption key. The two key paths must therefore be a
          // matching pair.
          // MAC keys are checked with the algorithm they are issued with (<token algorithm>, by default hmac-sha-256).
          HmacAlgorithm algorithm = HmacAlgorithm.toHmacAlgorithm(getConfigurationAsString(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_TOKEN, CONFIG_AUTHENTICATION_TOKEN_ALGORITHM));
          final TokenValidator tokenValidator = new JWTMacTokenValidator(issuer, RSAKey.getPrivate(keyFile), sessionManager,
              algorithm != null ? algorithm : HmacAlgorithm.HmacSHA256, JWTMacTokenValidator.MAX_ALLOWED_WINDOW);
          if (tokenValidator instanceof TokenCallback) {
            verifier.registerCallback((TokenCallback)tokenValidator);
          }
          
          verifier.registerValidator("mac", tokenValidator);
          // The same verifier instance serves both schemes and selects a validator by the "Bearer"
          // or "mac" name.
          authenticator.registerVerifier(OAuthChallengeScheme.HTTP_OAUTH_MAC, verifier);
        }

        authenticator.setNext(restlet);
        restlet = authenticator;
      } else if (ChallengeScheme.HTTP_BASIC.equals(scheme)) {
        ChallengeAuthenticator authenticator = new ChallengeAuthenticator(this.getContext(), realm);
        authenticator.registerVerifier(ChallengeScheme.HTTP_BASIC, getCredentialVerifier());
        authenticator.setEnroler(getCredentialEnroler());
        authenticator.setNext(restlet);
        restlet = authenticator;
      }
    }
    
    return restlet;
  }
  
  /**
   * Returns verifier to verify whether user credentials are authentic.
   * 
   * @return A lazily created credential verifier.
   */
  protected LocalVerifier getCredentialVerifier() {
    // The verifier is created lazily once and reused by every authenticator. Changing the user
    // type after the first call has no effect.
    if (credentialVerifier == null) {
      credentialVerifier = new CredentialVerifier(getDatastore(), getUserRawType());
    }
    return credentialVerifier;
  }
  
  /**
   * Returns enroler to enrol roles and groups.
   * 
   * @return A composite enroler or null if none is specified.
   */
  protected Enroler getCredentialEnroler() {
    // Custom roles, groups and scopes can be added here.
    return null;
  }
  
  /*
   * OAuth token methods
   */
  
  /**
   * Returns client manager for OAuth client access.
   * <p>
   * To customize this method, need to extend {@link ClientManager} to manage client data.
   * </p>
   * @return A ClientManager instance.
   */
  protected ClientManager getClientManager() {
    return new DatastoreClientManager(getDatastore());
  }
  
  /**
   * Returns token manager for OAuth token access.
   * 
   * To customize this method, need to extend {@link TokenManager} to manage token data.
   * 
   * @param producer Token producer to use.
   * @return A TokenManager instance.
   */
  protected TokenManager getTokenManager(TokenProducer producer) {
    return new DatastoreTokenManager(getDatastore(), producer, getUserRawType());
  }
  
  /**
   * Returns enroler to enrol OAuth client privileges.
   * 
   * @return A composite enroler or null if none is specified.
   */
  protected Enroler getOAuthClientEnroler() {
    // Custom roles, groups and scopes can be added here.
    return null;
  }
  
  /*
   * Configuration methods
   */
  
  /**
   * Returns a file either relative to application context root
   * or absolute path from URI.
   * 
   * @param path The path URI to file.
   * @return A file object on absolute path.
   */
  protected File getFile(String path) {
    if (path != null) {
      // Only values starting with the "file:" scheme are parsed as URIs. Anything else is
      // resolved against the web application's real root path.
      if (path.startsWith(Protocol.FILE.getSchemeName() + ":")) {
        try {
          URI uri = new URI(path);
          return new File(uri);
        } catch (URISyntaxException e) {
          Logger.getLogger(BaseDatastoreApplication.LOGGER_STORE).error("Invalid file URI", e);
        }
        return null;
      } else {
        ServletContext ctx = (ServletContext) this.getContext().getAttributes().get(SERVLET_CONTEXT_ATTRIBUTE);
        // getRealPath can return null for unexpanded archives, in which case File treats the path
        // as relative to the working directory.
        return new File(ctx.getRealPath("/"), path);
      }
    }
    return null;
  }
  
  /**
   * Gets application configuration.
   * 
   * @return A XML configuration object.
   */
  public XMLConfiguration getConfiguration() {
    // The configuration is loaded once and cached. It stays null if the metadata directory or the
    // datastore.xml file cannot be found, and callers such as getDatastore dereference it
    // directly.
    if (config == null) {
      ServletContext ctx = (ServletContext) this.getContext().getAttributes().get(SERVLET_CONTEXT_ATTRIBUTE);
      
      String path = ctx.getRealPath(BaseDatastoreApplication.APPLICATION_METADATA);
      if (path != null) {
        List<String> paths = FileSearch.search(new File(path), BaseDatastoreApplication.APPLICATION_CONFIGURATION);
        if (paths != null && !paths.isEmpty()) {
          try {
            // Only the first match of the file search is used, so which datastore.xml wins depends
            // on the search order.
            config = new XMLConfiguration(new File(paths.get(0)));
          } catch (ConfigurationException e) {
            Logger.getLogger(BaseDatastoreApplication.LOGGER_STORE).error("Unable to read application configuration.", e);
            // A parse failure yields an empty configuration rather than null, so startup continues
            // with no sections configured.
            config = new XMLConfiguration();
          }
        }
      }
    }
    return config;
  }
  
  /**
   * Checks if configuration exists at a specific path.
   * 
   * @param config The configuration to traverse. 
   * @param keys Configuration elements to traverse for path.
   * @return true if configuration exists at the path; false otherwise.
   */
  public boolean isConfigurationExists(HierarchicalConfiguration config, String... keys) {
    // The keys are joined with '.'; for example, ("authentication", "endpoints") gives
    // "authentication.endpoints".
    String key = StringUtils.join(keys, '.');
    return isConfigurationExists(config, key);
  }
  
  /**
   * Checks if configuration exists at a specific path.
   * 
   * @param config The configuration to traverse. 
   * @param key Path to traverse.
   * @return true if configuration exists at the path; false otherwise.
   */
  @SuppressWarnings("unchecked")
  public boolean isConfigurationExists(HierarchicalConfiguration config, String key) {
    boolean result = false;
    if (config != null) {
      try {
        // configurationAt throws IllegalArgumentException when the key matches no node or more
        // than one. Both cases count as "does not exist" here.
        result = config.configurationAt(key) != null;
      } catch (IllegalArgumentException ex) {}
    }
    return result;
  }
  
  /**
   * Gets configuration at a specific path.
   * 
   * @param config The configuration to traverse.
   * @param keys Configuration elements to traverse for path.
   * @return A sub-configuration specified by the key.
   */
  public HierarchicalConfiguration getConfiguration(HierarchicalConfiguration config, String... keys) {
    String key = StringUtils.join(keys, '.');
    return getConfiguration(config, key);
  }
  
  /**
   * Gets configuration at a specific path.
   * 
   * @param config The configuration to traverse.
   * @param key Path to traverse.
   * @return A sub-configuration at the path.
   */
  @SuppressWarnings("unchecked")
  public HierarchicalConfiguration getConfiguration(HierarchicalConfiguration config, String key) {
    // This returns null instead of throwing on a missing or ambiguous key, so callers can chain it
    // and null-check.
    return isConfigurationExists(config, key) ? config.configurationAt(key) : null;
  }

  /**
   * Gets configurations as specific path.
   * 
   * @param keys Configuration elements to traverse for path.
   * @return A list of sub-configurations specified by the keys.
   */
  public List<HierarchicalConfiguration> getConfigurations(HierarchicalConfiguration config, String... keys) {
    String key = StringUtils.join(keys, '.');
    return getConfigurations(config, key);
  }
  
  /**
   * Gets a list of sub-configurations at a specific path.
   * 
   * @param config The configuration to traverse.
   * @param key Path to traverse.
   * @return A list of sub-configurations at the path.
   */
  @SuppressWarnings("unchecked")
  public List<HierarchicalConfiguration> getConfigurations(HierarchicalConfiguration config, String key) {
    // This returns an empty list, not null, when nothing matches on a non-null config.
    return config != null ? config.configurationsAt(key) : null;
  }
  
  /**
   * Gets configuration item as String from a multi-layered configuration
   * 
   * @param config The configuration to traverse.
   * @param keys Configuration elements to traverse for path.
   * @return A sub-configuration item value as String.
   */
  @SuppressWarnings("unchecked")
  public String getConfigurationAsString(HierarchicalConfiguration config, String... keys) {
    String attr = null;
    String key = StringUtils.join(keys, '.');
    // With a single key, an attribute key is joined unchanged and passed to getConfiguration as a
    // node path rather than read as an attribute.
    if (keys != null && keys.length > 1) {
      // Identify the key as an attribute
      String last = keys[keys.length - 1];
      // Only a last key wrapped in square brackets, such as "[@host]", is treated as an attribute.
      // The "." joined before it is then cut off, so "a.b.[@host]" is looked up as node "a.b" plus
      // attribute "[@host]".
      if (last.matches("^\\[.*\\]$")) {
        attr = keys[keys.length - 1];
        
        // Remove attribute as key
        int lastIndex = key.lastIndexOf(".");
        key = key.substring(0, (lastIndex));
      }
    }
    HierarchicalConfiguration c = getConfiguration(config, key);
    // When the sub-node is missing but an attribute was asked for, the attribute is read from the
    // root config instead, so a same-named attribute at the top level can stand in for it. Plain
    // keys resolve to the node's own text via getString("").
    return c == null ? (attr != null ? (config == null ? null : config.getString(attr)) : null) :
                       (attr != null ? c.getString(attr) : c.getString(""));
  }
  
  /**
   * Gets configuration item as boolean type.
   * 
   * @param config The configuration to traverse.
   * @param keys Configuration elements to traverse for path.
   * @return A sub-configuration item value as boolean.
   */
  public boolean getConfigurationAsBoolean(HierarchicalConfiguration config, String... keys) {
    String val = getConfigurationAsString(config, keys);
    // A missing value gives false; any text other than a case-insensitive "true" also gives false.
    return Boolean.valueOf(val).booleanValue();
  }
  
  /**
   * Gets configuration item as boolean type with default value.
   * 
   * @param config The configuration to traverse.
   * @param defaultValue A default value when key returns null.
   * @param keys Configuration elements to traverse for path.
   * @return A sub-configuration item value as boolean.
   */
  public boolean getConfigurationAsBoolean(HierarchicalConfiguration config, boolean defaultValue, String... keys) {
    String val = getConfigurationAsString(config, keys);
    return val == null ? defaultValue : Boolean.valueOf(val).booleanValue();
  }
  
  /*
   * Configuration processing methods
   */
  
  /**
   * Initializes a new authorizer instance.
   * 
   * @param className Name of the authorizer class.
   * @return A new authorizer instance; null if it cannot be created.
   */
  protected Authorizer getAuthorizer(String className) {
    Authorizer result = null;
    if (className != null) {
      try {
        Class<?> clazz = Class.forName(className);
        if (Authorizer.class.isAssignableFrom(clazz)) {
          @SuppressWarnings("unchecked")
          Class<? extends Authorizer> authClass = (Class<? extends Authorizer>)clazz;
          // Authorizers need a no-argument constructor, which may be private. Instantiation
          // failures are logged and result in null, meaning no custom authorizer.
          Constructor<? extends Authorizer> constructor = authClass.getDeclaredConstructor();
          if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
          }
          result = constructor.newInstance();
        }
      } catch (Exception ex) {
        Logger.getLogger(BaseDatastoreApplication.LOGGER_STORE).error("Failed to instantiate " + className, ex);
      }
    }
    return result;
  }

  /**
   * Gets a server resource class.
   * 
   * @param className Class name string.
   * @return A resolved class instance when found; the default value otherwise. 
   */
  @SuppressWarnings("unchecked")
  protected Class<? extends ServerResource> getServerResource(String className, Class<? extends ServerResource> defaultValue) {
    // A class that exists but is not a ServerResource falls back to the default silently; only a
    // lookup failure is logged.
    Class<?> result = defaultValue;
    try {
      if (className != null) {
        Class<?> clazz = Class.forName(className);
        if (ServerResource.class.isAssignableFrom(clazz)) {
          result = clazz;
        }
      }
    } catch (Exception ex) { 
      Logger.getLogger(BaseDatastoreApplication.LOGGER_STORE).error(className +" does not exist.", ex);
    }
    return (Class<? extends ServerResource>)result;
  }
  
  /**
   * Gets an endpoint reference according to its type.
   * 
   * @param type Endpoint type.
   * @return A reference to the first matching endpoint in relative form or fully qualified URL form; null if none matches.
   */
  public Reference getAuthenticationEndpointRef(EndpointType type) {
    Reference reference = null;
    if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_ENDPOINTS)) {
      List<HierarchicalConfiguration> endpoints = getConfigurations(getConfiguration(), CONFIG_AUTHENTICATION, CONFIG_AUTHENTICATION_ENDPOINTS, CONFIG_AUTHENTICATION_ENDPOINT);
      if (endpoints != null) {
        for(HierarchicalConfiguration endpoint : endpoints) {
          // The first endpoint of the matching type wins, and later ones of the same type are
          // ignored.
          EndpointType endpointType = EndpointType.fromString(endpoint.getString(CONFIG_AUTHENTICATION_ENDPOINT_TYPE));
          if (endpointType == type) {
            reference = new Reference(endpoint.getString(""));
            // Normalize reference if it is relative and not defined.
            if (reference.isRelative() && reference.getSchemeProtocol() == null) {
              reference = LocalReference.createRiapReference(LocalReference.RIAP_APPLICATION, reference.getPath());
            }
            // Stop at the first matching endpoint.
            break;
          }
        }
      }
    }
    return reference;
  }
  
  /**
   * Returns default authentication endpoint targets.
   * 
   * @param type Endpoint type
   * @return A target server resource for the endpoint type.
   */
  public Class<? extends ServerResource> getDefaultAuthenticationEndpointTarget(EndpointType type) {
    Class<? extends ServerResource> result = null;
    // The default target depends on the configured scheme. Basic and digest have no introspection
    // or revocation endpoint, so null is returned and that endpoint is skipped.
    ChallengeScheme scheme = getAuthenticationScheme();
    if (type != null) {
      switch (type) {
      case AUTHORIZATION:
        if (ChallengeScheme.HTTP_BASIC.equals(scheme) || ChallengeScheme.HTTP_DIGEST.equals(scheme)) {
          result = CredentialAuthServerResource.class;
        } else if (OAuthChallengeScheme.HTTP_OAUTH_BEARER.equals(scheme) || OAuthChallengeScheme.HTTP_OAUTH_MAC.equals(scheme)) {
          result = TokenServerResource.class;
        }
        break;
      case INTROSPECTION:
        if (OAuthChallengeScheme.HTTP_OAUTH_BEARER.equals(scheme) || OAuthChallengeScheme.HTTP_OAUTH_MAC.equals(scheme)) {
          result = TokenIntrospectServerResource.class;
        }
        break;
      case REVOCATION:
        if (OAuthChallengeScheme.HTTP_OAUTH_BEARER.equals(scheme) || OAuthChallengeScheme.HTTP_OAUTH_MAC.equals(scheme)) {
          result = TokenRevokeServerResource.class;
        }
        break;
      }
    }
    return result;
  }
    
  /**
   * Returns the {@link Datastore} attached to this application for data access.
   * 
   * @return The Datastore attached to this application for data access.
   */
  public synchronized Datastore getDatastore() {
    // The connection is opened lazily from the database.* entries on first access.
    // getCredentialVerifier, token managers and guarded routes all share this one instance.
    if (datastore == null) {
      datastore = new Datastore(getConfiguration().getString(CONFIG_DATABASE_URL), 
                                getConfiguration().getString(CONFIG_DATABASE_USERNAME), 
                                getConfiguration().getString(CONFIG_DATABASE_PASSWORD));
    }
    return datastore;
  }
  
  /**
   * Sets a datastore instance for this application.
   * 
   * @param store The datastore instance to set.
   */
  public synchronized void setDatastore(Datastore store) {
    // Any previous datastore's connection is closed before replacement. Objects that already
    // captured the old instance, such as the cached credential verifier, keep using it.
    if (datastore != null) {
      datastore.closeConnection();
      datastore = null;
    }
    datastore = store;
  }
  
  /**
   * Returns the user type configured for the application.
   * 
   * @return Raw type of a user; null if none is configured or the class is not a {@link User}.
   */
  @SuppressWarnings("unchecked")
  public <T extends User> Class<T> getUserRawType() {
    Class<T> result = null;
    String className = getConfigurationAsString(getConfiguration(), CONFIG_CREDENTIALS, CONFIG_CREDENTIALS_USER, CONFIG_CREDENTIALS_USER_TYPE);
    try {
      if (className != null) {
        Class<?> clazz = Class.forName(className);
        if (User.class.isAssignableFrom(clazz)) {
          result = (Class<T>) clazz;
        }
      }
    } catch (Exception ex) {
      Logger.getLogger(BaseDatastoreApplication.LOGGER_STORE).error(className +" does not exist.", ex);
    }
    return result;
  }
  
  /**
   * Gets authentication scheme, otherwise default to null.
   * 
   * @return The {@link ChallengeScheme} of authentication; otherwise null
   */
  public ChallengeScheme getAuthenticationScheme() {
    ChallengeScheme result = null; 
    if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION)) {
      String schemeName = getConfiguration().getString(CONFIG_AUTHENTICATION_SCHEME);
      // valueOf is called on OAuthChallengeScheme so that the OAuth scheme names can resolve too.
      // Any scheme outside supportedSchemes is reported as null, meaning unauthenticated.
      ChallengeScheme scheme = OAuthChallengeScheme.valueOf(schemeName);
      result = Arrays.asList(supportedSchemes).contains(scheme) ? scheme : null;
    }
    return result;
  }
  
  /**
   * Returns true whether the logging option is enabled.
   * 
   * @return A flag to indicate whether the logging option is enabled.
   */
  public boolean isLoggingEnabled() {
    return getConfiguration().getBoolean(CONFIG_LOGGING_ENABLED, true);
  }
  
  /**
   * Creates a root connector to route inbound calls.
   * 
   * @return The root restlet responsible for filtering inbound calls.
   */
  public synchronized Restlet createInboundRoot() {
    final Router router = new Router(getContext());
    // The routing order matters because the router matches in attachment order by default.
    // Authentication endpoints are attached first so that they are not shadowed by generic
    // resource templates.
    configureInboundRoot(router);
    return router;
  }
  
  /**
   * Configures routing for the supplied router. It will add authentication, credential,
   * and other services.
   * 
   * @param router The router to configure.
   */
  private void configureInboundRoot(Router router) {
    // Add authentication resource
    if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION)) {
      onConfigureAuthenticationService(router, getConfiguration(getConfiguration(), CONFIG_AUTHENTICATION));
    }
    
    // Add credential service
    if (isConfigurationExists(getConfiguration(), CONFIG_CREDENTIALS)) {
      onConfigureCredentialService(router, getConfiguration(getConfiguration(), CONFIG_CREDENTIALS));
    }
    
    // Add metadata service for /manifest and /operation resources.
    if (isConfigurationExists(getConfiguration(), CONFIG_METADATA)) {
      onConfigureMetadataService(router, getConfiguration(getConfiguration(), CONFIG_METADATA));
    }
    
    // Add log service
    if (isLoggingEnabled() && isConfigurationExists(getConfiguration(), CONFIG_LOGGING)) {
      onConfigureLogService(router, getConfiguration(getConfiguration(), CONFIG_LOGGING));
    }
    
    // Add resources
    onConfigureResources(router, getConfigurations(getConfiguration(getConfiguration(), CONFIG_RESOURCES), 
                                                   CONFIG_RESOURCE));
    
    // Add geolocation service
    if (isConfigurationExists(getConfiguration(), CONFIG_GEOLOCATION)) {
      onConfigureGeolocationService(router, getConfiguration(getConfiguration(), CONFIG_GEOLOCATION));
    }
    
    // Add messaging service
    if (isConfigurationExists(getConfiguration(), CONFIG_MESSAGING)) {
      onConfigureMessagingService(router, getConfiguration(getConfiguration(), CONFIG_MESSAGING));
    }
  }
  
  /*
   * Overridable server configuration methods
   */
  
  /**
   * Initializes services specified in the configuration.
   * 
   * @param config Configuration hierarchy for services.
   */
  @SuppressWarnings("unchecked")
  protected void onConfigureService(HierarchicalConfiguration config) {
    if (config != null) {
      // The task pool defaults to 4 threads when no pool-size attribute is set.
      TaskService taskService = new TaskService(config.getInt(CONFIG_TASK_POOL_SIZE, 4));
      setTaskService(taskService);
      
      StatusService statusService = new JsonStatusService();
      setStatusService(statusService);
      
      // A services section without a mail entry gives null, and no mail service is set.
      HierarchicalConfiguration mailConfig = getConfiguration(config, CONFIG_MAIL);
      if (mailConfig != null) {
        String protocol = mailConfig.getString(CONFIG_ATTRIBUTE_PROTOCOL);
        if (protocol != null && "smtp".equalsIgnoreCase(protocol)) {
          String transport = mailConfig.getString(CONFIG_ATTRIBUTE_TRANSPORT);
          TransportStrategy strategy = TransportStrategy.SMTP_PLAIN;
          try {
            // A missing transport keeps plain SMTP.
            strategy = transport == null ? strategy : TransportStrategy.valueOf(transport);
          } catch (IllegalArgumentException e) {
            getLogger().log(Level.WARNING, "Failed to interpret mail transport, use plain SMTP by default", e);
          }
          MailService mailService = new MailService(mailConfig.getString(CONFIG_ATTRIBUTE_HOST), 
                                                    Integer.valueOf(mailConfig.getInt(CONFIG_ATTRIBUTE_PORT)), 
                                                    mailConfig.getString(CONFIG_ATTRIBUTE_USERNAME), 
                                                    mailConfig.getString(CONFIG_ATTRIBUTE_PASSWORD), 
                                                    strategy);
          getServices().set(mailService);
        }
      }
    }
  }
  
  /**
   * Initializes authentication servers which require a form of credential check (e.g. username and password)
   * or OAuth client verification.
   * 
   * @param router The parent router.
   * @param config Hierarchical configuration structure for this authentication service.
   */
  protected void onConfigureAuthenticationService(Router router, HierarchicalConfiguration config) {
    if (config != null && isConfigurationExists(config, CONFIG_AUTHENTICATION_ENDPOINTS)) {
      ChallengeScheme scheme = getAuthenticationScheme();
      // Without a supported scheme no authentication endpoints are routed at all.
      if (scheme == null) {
        return;
      }
      
      ServletContext ctx = (ServletContext) this.getContext().getAttributes().get(BaseDatastoreApplication.SERVLET_CONTEXT_ATTRIBUTE);
      String realm = ctx.getServletContextName();
      
      // Obtain server secret
      String serverSecret = null;
      if (isConfigurationExists(getConfiguration(), CONFIG_AUTHENTICATION)) {
        serverSecret = getConfiguration().getString(CONFIG_AUTHENTICATION_SECRET);
      }
      
      List<HierarchicalConfiguration> endpoints = getConfigurations(getConfiguration(config, CONFIG_AUTHENTICATION_ENDPOINTS), CONFIG_AUTHENTICATION_ENDPOINT);
      if (endpoints != null) {
        for(HierarchicalConfiguration endpoint : endpoints) {
          Reference endpointRef = new Reference(endpoint.getString(""));
          // Confirm relative or RIAP reference
          if (endpointRef.isRelative() || Protocol.RIAP.equals(endpointRef.getSchemeProtocol())) {
            EndpointType type = EndpointType.fromString(endpoint.getString(CONFIG_AUTHENTICATION_ENDPOINT_TYPE));
            String className = endpoint.getString(CONFIG_AUTHENTICATION_ENDPOINT_CLASS);
            Class<? extends ServerResource> target = className == null ? getDefaultAuthenticationEndpointTarget(type) : getServerResource(className, null);
            
            if (target == null) {
              continue;
            }
            
            // Add client manager in the context for Authorization Server.
            if (type == EndpointType.AUTHORIZATION) {
              ClientManager clientManager = getClientManager();
              if (clientManager != null) {
                getContext().getAttributes().put(ClientManager.class.getName(), clientManager);
              }
              
              // Add token manager in the context for Authorization Server.
              String issuer = getConfigurationAsString(config, CONFIG_AUTHENTICATION_TOKEN, CONFIG_AUTHENTICATION_TOKEN_ISSUER);
              String keyPath = getConfigurationAsString(config, CONFIG_AUTHENTICATION_TOKEN, CONFIG_AUTHENTICATION_TOKEN_ENCRYPT, CONFIG_AUTHENTICATION_TOKEN_KEY_PATH);
              final File keyFile = getFile(keyPath);
              
              // Tokens are produced with the public key from the encryption path, and they are
              // validated with the private key from the decryption path.
              TokenProducer producer = new JWTProducer(issuer, RSAKey.getPublic(keyFile));
              TokenManager manager = getTokenManager(producer);
              if (manager != null) {
                getContext().getAttributes().put(TokenManager.class.getName(), manager);
              }
            }
            
            // Attach routings
            if (ChallengeScheme.HTTP_DIGEST.equals(scheme) && serverSecret != null) {
              DigestAuthenticator authenticator = new DigestAuthenticator(getContext(), realm, serverSecret);
              authenticator.setWrappedVerifier(getCredentialVerifier());
              // The Digest verifier only sets the user, so the credential verifier enrols the user's roles.
              authenticator.setEnroler(getCredentialEnroler() != null ? getCredentialEnroler() : (Enroler) getCredentialVerifier());
              authenticator.setNext(target);
              attachRoute(router, endpointRef.getPath(), authenticator);
            } else if (ChallengeScheme.HTTP_BASIC.equals(scheme)) {
              ChallengeAuthenticator authenticator = new ChallengeAuthenticator(getContext(), realm);
              authenticator.registerVerifier(ChallengeScheme.HTTP_BASIC, getCredentialVerifier());
              authenticator.setEnroler(getCredentialEnroler());
              authenticator.setNext(target);
              attachRoute(router, endpointRef.getPath(), authenticator);
            } else if (OAuthChallengeScheme.HTTP_OAUTH_BEARER.equals(scheme) || OAuthChallengeScheme.HTTP_OAUTH_MAC.equals(scheme)) {
              if (type == EndpointType.AUTHORIZATION) {
                // Add credential authenticity provider in the context for Authorization Server.
                getContext().getAttributes().put(CredentialAuthenticityProvider.class.getName(), 
                                                 new ResourceOwnerAuthenticityProvider(getCredentialVerifier(), getCredentialEnroler()));
                
                // Add default scopes in the context for Authorization Server.
                String scope = getConfigurationAsString(config, CONFIG_AUTHENTICATION_OAUTH, CONFIG_AUTHENTICATION_OAUTH_SCOPE);
                // Without <oauth><scope> no default scope is stored (the context refuses null values).
                if (scope != null) {
                  getContext().getAttributes().put("defaultScope", scope);
                }
                
                // Add MAC algorithm in the context
                String tokenAlgorithm = getConfigurationAsString(config, CONFIG_AUTHENTICATION_TOKEN, CONFIG_AUTHENTICATION_TOKEN_ALGORITHM);
                HmacAlgorithm algorithm = HmacAlgorithm.toHmacAlgorithm(tokenAlgorithm);
                getContext().getAttributes().put("mac_algorithm", 
                                                 algorithm != null ? algorithm.getOAuthName() : "hmac-sha-256");
              }
              
              ChallengeAuthenticator authenticator = new ChallengeAuthenticator(getContext(), realm) {
                @Override
                protected int unauthenticated(Request request, Response response) {
                  // A refused client gets an OAuth error document (RFC 6749, 5.2).
                  response.setEntity(OAuthServerResource.responseErrorRepresentation(
                      new OAuthException(OAuthError.invalid_client, "Client authentication failed.", null)));
                  return super.unauthenticated(request, response);
                }
              };
              // OAuth endpoints authenticate the calling client with HTTP Basic using the client
              // id and secret, not the resource owner.
              authenticator.registerVerifier(ChallengeScheme.HTTP_BASIC, new ClientVerifier(getContext()));
              authenticator.setEnroler(getOAuthClientEnroler());
              authenticator.setNext(target);
              attachRoute(router, endpointRef.getPath(), authenticator);
            }
          }
        }
      }
    }
  }
  
  /**
   * Initializes credential service.
   * 
   * @param router The parent router.
   * @param config Hierarchical configuration structure for this credential service.
   */
  protected void onConfigureCredentialService(Router router, HierarchicalConfiguration config) {
    if (config != null) {
      // Each sub-resource is optional. A missing node passes null, and attachRoute ignores a null
      // configuration.
      attachRoute(router, getConfiguration(config, CONFIG_CREDENTIALS_USER, CONFIG_RESOURCE));
      attachRoute(router, getConfiguration(config, CONFIG_CREDENTIALS_ROLE, CONFIG_RESOURCE));
      attachRoute(router, getConfiguration(config, CONFIG_CREDENTIALS_SCOPE, CONFIG_RESOURCE));
    }
  }
  
  /**
   * Initializes metadata service.
   * 
   * @param router The parent router.
   * @param config Hierarchical configuration structure for this metadata service.
   */
  protected void onConfigureMetadataService(Router router, HierarchicalConfiguration config) {
    if (config != null) {
      // The configured class, if any, is ignored. These metadata routes always use the built-in
      // resource classes.
      attachRoute(router, getConfiguration(config, CONFIG_METADATA_MANIFEST, CONFIG_RESOURCE), ManifestServerResource.class);
      attachRoute(router, getConfiguration(config, CONFIG_METADATA_OPERATION, CONFIG_RESOURCE), OperationServerResource.class);
    }
  }
  
  /**
   * Initializes log service.
   * 
   * @param router The parent router.
   * @param config Hierarchical configuration structure for this log service.
   */
  protected void onConfigureLogService(Router router, HierarchicalConfiguration config) {
    if (config != null) {
      attachRoute(router, getConfiguration(config, CONFIG_RESOURCE), LogServerResource.class);
    }
  }
  
  /**
   * Initializes server resources specified in the configuration.
   * 
   * @param router The parent router.
   * @param resources Configurations of the resources to attach.
   */
  protected void onConfigureResources(Router router, List<HierarchicalConfiguration> resources) {
    if (resources != null) {
      for (Iterator<HierarchicalConfiguration> it = resources.iterator(); it.hasNext();) {
        HierarchicalConfiguration resConfig = it.next();
        attachRoute(router, resConfig);
      }
    }
  }
  
  /**
   * Initializes geolocation service.
   * 
   * @param router The parent router.
   * @param config Hierarchical configuration structure for this geolocation service.
   */
  protected void onConfigureGeolocationService(Router router, HierarchicalConfiguration config) {
    if (config != null) {
      attachRoute(router, getConfiguration(config, CONFIG_RESOURCE), GeolocationServerResource.class);
    }
  }
  
  /**
   * Initializes messaging service.
   * 
   * @param router The parent router.
   * @param config Hierarchical configuration structure for this messaging service.
   */
  protected void onConfigureMessagingService(Router router, HierarchicalConfiguration config) {
    if (config != null) {
      attachRoute(router, getConfiguration(config, CONFIG_MESSAGING_NOTIFICATION_BROADCAST, CONFIG_RESOURCE));
      attachRoute(router, getConfiguration(config, CONFIG_MESSAGING_NOTIFICATION_HISTORY, CONFIG_RESOURCE));
      attachRoute(router, getConfiguration(config, CONFIG_MESSAGING_DEVICE, CONFIG_RESOURCE));
      attachRoute(router, getConfiguration(config, CONFIG_MESSAGING_CONVERSATION, CONFIG_RESOURCE));
      attachRoute(router, getConfiguration(config, CONFIG_MESSAGING_CONVERSATION_MESSAGE, CONFIG_RESOURCE));
    }
  }

}

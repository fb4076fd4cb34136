/*
 * Stores Restlet OAuth clients as OAuthClient rows through ORMLite, using the Datastore's
 * connection source. Each operation gets its DAO from DaoManager on every call. SQL and other
 * errors are logged, not thrown, so failures show up as null results or as deletes that silently
 * do nothing.
 */
package com.cydenex.datastore.oauth;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.Datastore;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.ext.oauth.internal.AbstractClientManager;
import org.restlet.ext.oauth.internal.Client;

public class DatastoreClientManager extends AbstractClientManager
{
  protected Logger logger = Logger.getLogger("storeLogger");
  /**
   * The connection source is fetched from the datastore at the start of each operation.
   */
  protected final Datastore datastore;

  public DatastoreClientManager(Datastore datastore)
  {
    this.datastore = datastore;
  }
  
  public void deleteClient(String id)
  {
    ConnectionSource connectionSource = datastore.getConnectionSource();

    try
    {
      Dao<OAuthClient, String> dao =
          DaoManager.createDao(connectionSource, OAuthClient.class);
      
      dao.deleteById(id);
    }
    catch (Exception ex)
    {
      logger.error(this.getClass().getSimpleName() + " failed to delete client: " + id, ex);
    }
  }

  public Client findById(String id)
  {
    Client result = null;
    ConnectionSource connectionSource = datastore.getConnectionSource();

    try
    {
      Dao<OAuthClient, String> dao =
          DaoManager.createDao(connectionSource, OAuthClient.class);

      // Returns null both when no row has this id and when the query fails.
      result = dao.queryForId(id);
    }
    catch (Exception ex)
    {
      logger.error(this.getClass().getSimpleName() + " cannot find client: " + id, ex);
    }

    return result;
  }

  protected Client createClient(String clientId, char[] clientSecret,
                                Client.ClientType clientType, String[] redirectURIs,
                                @SuppressWarnings("rawtypes") Map properties)
  {
    Client result = null;
    ConnectionSource connectionSource = datastore.getConnectionSource();

    try
    {
      // The secret is stored as a String and the redirect URIs as one comma-joined value, so a and
      // b become "a,b".
      OAuthClient client = new OAuthClient
      (
        clientId, new String(clientSecret), StringUtils.join(redirectURIs, ",")
      );

      // properties is used without a null check, and its values are cast to String and Object[]; a
      // wrong type throws, which is caught and logged, so the method returns null.
      client.setApplicationName((String)properties.get("application_name"));
      client.setDescription((String)properties.get("description"));
      client.setIsConfidential(clientType == Client.ClientType.CONFIDENTIAL);

      Object[] supportedFlows =  (Object[])properties.get("supported_flows");

      if (supportedFlows != null)
      {
        for (Object flow : supportedFlows)
        {
          client.addSupportedFlow(flow);
        }
      }

      Dao<OAuthClient, String> dao =
          DaoManager.createDao(connectionSource, OAuthClient.class);

      // If a row with the same id already exists it is left unchanged, yet the new in-memory
      // client is still returned.
      dao.createIfNotExists(client);

    result = client;
    }
    catch (Exception ex)
    {
      logger.error("Client: " +  clientId + " cannot be created", ex);
    }

    return result;
  }
}

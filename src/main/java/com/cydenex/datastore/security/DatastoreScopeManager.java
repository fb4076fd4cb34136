package com.cydenex.datastore.security;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.Schema;

import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.resource.ServerResource;
import org.restlet.security.Authorizer;

/**
 * Represents the Scope Manager that manages the authenticated client scope.
 * 
 */
public class DatastoreScopeManager implements ScopeManager
{
    protected Logger logger = Logger.getLogger("storeLogger");
    protected final Datastore datastore;
    
    /**
     * Constructor.
     * @param datastore The datastore.
     */
    public DatastoreScopeManager(Datastore datastore)
    {
        if (datastore == null)
            throw new NullPointerException("Missing datastore");
            
        this.datastore = datastore;
    }
    
    /**
     * Get a default scope authorizer based on the scopes stored for the resource.
     * @param resource The resource.
     * @return The scope authorizer.
     */
    @Override
    public Authorizer getAuthorizer(Class<? extends ServerResource> resource)
    {
    	// Without an explicit default, a resource with no stored scope is refused.
    	return getAuthorizer(resource, Authorizer.NEVER);
    }
    
    /**
     * Get a default scope authorizer based on the scopes stored for the resource.
     * @param resource The resource.
     * @param defaultValue The default authorizer value when missing declared scope.
     * @return The scope authorizer.
     */
	@Override
	public Authorizer getAuthorizer(Class<? extends ServerResource> resource, Authorizer defaultValue)
	{
		Authorizer result = defaultValue == null ? Authorizer.NEVER : defaultValue;
    	List<Scope> scopes = getScope(resource);
    	
    	// Null (lookup failed) and empty (no rows) both leave the default authorizer as the
    	// result.
    	if (scopes != null && !scopes.isEmpty())
    	{
    		ScopeAuthorizer authorizer = new ScopeAuthorizer();
    		authorizer.addAuthenticatedScopes(scopes);
    		// The scope authorizer is chained after the default one, and the scope authorizer is
    		// what is returned.
    		result.setNext(authorizer);
    		result = authorizer;
    	}
    	
    	return result;
	}
	
	/**
	 * Retrieve the authorized scope for the given resource.
	 * @param resource The resource class.
	 * @return the authorized scope.
	 */
	protected List<Scope> getScope(Class<? extends ServerResource> resource)
	{
    	List<Scope> result = null;
        ConnectionSource connectionSource = datastore.getConnectionSource();
        
        try
        {
        	// For resource a.b.C this matches rows "a.b.C", "a.b.*", and then each parent package,
        	// here "a.*". Rows for the class and for every enclosing package wildcard are all
        	// returned.
        	String className = resource.getCanonicalName();
        	String packageName = resource.getPackage().getName();
        	String wildcard = packageName + ".*";
        	ModelAttributes attrs = Schema.getAttributes(Scope.class);
        	Dao<Scope, String> dao = DaoManager.createDao(connectionSource, Scope.class);
        	Where<Scope, String> where = dao.queryBuilder().where()
        		.eq(attrs.getColumnName("resource"), className).or()
        		.eq(attrs.getColumnName("resource"), wildcard);
        	
        	// now look for the parent packages.
        	int index = packageName.lastIndexOf('.');
        	
        	while (index != -1)
        	{
        		packageName = packageName.substring(0, index);
        		wildcard = packageName + ".*";
        		where = where.or().eq(attrs.getColumnName("resource"), wildcard);
        		index = packageName.lastIndexOf('.');
        	}
        	
        	result = where.query();
        }
        catch (Exception ex)
        {
        	// On error, null is returned, which getAuthorizer treats the same as having no scope.
        	logger.error("Failed to retrieve scope for " + resource, ex);
        }
        
        return result;
    }
}

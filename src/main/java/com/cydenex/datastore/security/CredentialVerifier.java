/*
 * Builds Restlet roles for an identifier. It queries the configured credential type by its id
 * column, treats the first match as a User and refreshes its role. Each scope of that role then
 * becomes a Restlet Role named by the scope id. Failures are logged and the roles collected so far
 * are returned, which may be none.
 */
package com.cydenex.datastore.security;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.Schema;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

public class CredentialVerifier extends DatastorePasswordVerifier {

	public CredentialVerifier(Datastore datastore, Class<?> clazz) {
		super(datastore, clazz);
	}

	@Override
	public List<org.restlet.security.Role> getRoles(String identifier, Request request, Response response) {
		// The request and response are not used; only the identifier and the configured class
		// matter.
		return getRoles(identifier, clazz);
	}

	private <U> List<org.restlet.security.Role> getRoles(String identifier, Class<U> clazz){
		List<org.restlet.security.Role> result = new ArrayList<org.restlet.security.Role>();
		ConnectionSource connectionSource = datastore.getConnectionSource();
		CloseableIterator<RoleScope> iterator = null;
		try {
			ModelAttributes attrs = Schema.getAttributes(clazz);
			Dao<U, ?> dao = DaoManager.createDao(connectionSource, clazz);
			// queryForFirst returns null when nothing matches. The calls on the role then throw,
			// and that exception is caught and logged, so an unknown identifier gives an empty
			// list.
			U credential = dao.queryBuilder().where()
				.eq(attrs.getColumnName(attrs.getIdField()), identifier)
				.queryForFirst();

			User user = (User)credential;
			user.getRole().refresh();
			iterator = user.getRole().getScopes().closeableIterator();
			while(iterator.hasNext()){
				RoleScope roleScope = iterator.next();
				// Each scope is refreshed from the store before its scope id is read.
				roleScope.getScope().refresh();
				result.add(new org.restlet.security.Role(null, roleScope.getScope().getScopeId(), null));
			}
		}catch(Exception ex){
			logger.error("Failed to retrieve scopes authenticated for " + identifier, ex);
		}finally{
			// Runs in finally so the iterator's database resources are released even when the loop
			// fails partway.
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}
		return result;
	}
}

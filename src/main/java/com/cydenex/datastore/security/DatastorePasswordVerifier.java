/*
 * Loads a user's stored password from the database and tells the inherited verification which
 * encryptor, if any, should check it. The model class is fixed at construction. Its schema
 * attributes are scanned for the first column marked as a password but not as a temporary
 * password. That column picks the encryptor through its PasswordField annotation and also names
 * the field read from the user's row. getSecret finds the user by the model's id column, and every
 * authenticated user gets one catch-all role.
 */
package com.cydenex.datastore.security;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.exception.CredentialNotFoundException;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Schema;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jasypt.util.password.PasswordEncryptor;
import org.restlet.Request;
import org.restlet.Response;

/**
 * This class is responsible for the retrieval of secrets from the database, as well as the password
 * validation through secret verifier.
 * 
 */
public abstract class DatastorePasswordVerifier extends PasswordVerifier
{
    protected Logger logger = Logger.getLogger("storeLogger");
    protected final Datastore datastore;
    protected final Class<?> clazz;

    public DatastorePasswordVerifier(Datastore datastore, Class<?> clazz)
    {
        // Both arguments are required, so a null fails here at construction instead of later
        // during a lookup.
        if (datastore == null || clazz == null)
            throw new NullPointerException("At least one of the parameters is null.");
        
        this.datastore = datastore;
        this.clazz = clazz;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected <E extends PasswordEncryptor> E getPasswordEncryptor() {
        // Stays null when the class has no usable password column, when the column lacks a
        // PasswordField annotation, or when the lookup or the instantiation throws.
        // PasswordVerifier then compares the plain secret directly.
        E result = null;
        
        try
        {
            String passwordFieldName = getPasswordFieldName(clazz);
            
            if (passwordFieldName != null)
            {
                ModelAttributes attrs = Schema.getAttributes(clazz);
                Field field = attrs.getColumns().get(passwordFieldName);
                PasswordField pwdField = field.getAnnotation(PasswordField.class);
                
                // A fresh encryptor is built on every call through the annotated class's
                // no-argument constructor, and the cast to E is unchecked.
                result = pwdField == null ? null : (E) pwdField.encryptorClass().newInstance();
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to retrieve password encryptor in " + clazz, e);
        }
        
        return result;
    }
    
    @Override
    public String getSecret(String identifier) {
        return getSecret(identifier, clazz);
    }

	/**
	 * The overridden method from PasswordVerifier class.
	 */
	@Override
	public List<org.restlet.security.Role> getRoles(String identifier, Request request,
				Response response) {
		// The same single role named "*" is returned for any identifier, and request and response
		// are never read, so enrole can pass nulls.
		return Arrays.asList(new org.restlet.security.Role(null, "*", "Role that covers all existing roles."));
	}
    
    /**
     * Retrieve the password field name of given class.
     * @return the field name of password.
     */
    private String getPasswordFieldName(Class<?> clazz)
    {
    	ModelAttributes attrs = Schema.getAttributes(clazz);
        Set<String> columns = attrs.getColumns().keySet();
        
        // The first match in the column map's iteration order wins, so with several non-temporary
        // password columns the choice depends on that map.
        for (String serializedName : columns)
        {
        	if (attrs.isPasswordColumn(serializedName) &&
                !attrs.isTemporaryPasswordColumn(serializedName))
                return serializedName;
        }
        
        return null;
    }
    
    /**
     * Retrieve the secret stored in database for the given user name.
     * @param identifier The user identifier.
     * @param clazz The source class.
     * @return the stored credential secret.
     */
    private <U> String getSecret(String identifier, Class<U> clazz) throws CredentialNotFoundException
    {
        String result = null;
        ConnectionSource connectionSource = datastore.getConnectionSource();
        
        try
        {
            ModelAttributes attrs = Schema.getAttributes(clazz);
            Dao<U, ?> dao = DaoManager.createDao(connectionSource, clazz);
            
            U user = dao.queryBuilder().where()
                .eq(attrs.getColumnName(attrs.getIdField()), identifier).queryForFirst();
            
            if (user == null)
            	throw new CredentialNotFoundException(identifier);
            
            // With no password column the name is null, and the field lookup or the access below
            // fails. That failure is caught below, and the method returns null.
            String passwordFieldName = getPasswordFieldName(clazz);
            Field field = attrs.getColumns().get(passwordFieldName);
            
            // pick the secret (and set accessible because it might be private).
            field.setAccessible(true);
            // A column value that is not a String makes this cast throw, which is also logged and
            // yields null.
            result = (String) field.get(user);
        }
        catch (Exception e)
        {
        	// CredentialNotFoundException is passed on so that PasswordVerifier.verify reports
        	// RESULT_UNKNOWN. Any other failure is only logged, and a null secret is returned.
        	if (e instanceof CredentialNotFoundException)
        		throw (CredentialNotFoundException) e;
        	
            logger.error("Failed to retrieve secret for " + identifier, e);
        }
        
        return result;
    }
}

package com.cydenex.datastore.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jasypt.util.password.BasicPasswordEncryptor;
import org.jasypt.util.password.PasswordEncryptor;

/**
 * Marks a password field; the encryptor defaults to the jasypt BasicPasswordEncryptor, and the
 * three flags all default to false, so a bare annotation neither marks the data temporary nor
 * encrypts it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PasswordField {
	/**
	 * The target encryptor class for the password.
	 * @return The target encryptor class.
	 */
	Class<? extends PasswordEncryptor> encryptorClass() default BasicPasswordEncryptor.class;
	
	/**
	 * The indicator whether the corresponding field data is temporary or not.
	 * @return The indicator whether the corresponding field data is temporary or not.
	 */
	boolean isTemporary() default false;
	
	/**
	 * The indicator whether the corresponding field data needs to be encrypted during serialization or not.
	 * @return The indicator whether the corresponding field data needs to be encrypted during serialization or not.
	 */
	boolean encryptSerialize() default false;    
    
	/**
	 * The indicator whether the corresponding field data needs to be encrypted during deserialization or not.
	 * @return The indicator whether the corresponding field data needs to be encrypted during deserialization or not.
	 */
	boolean encryptDeserialize() default false;    
}

/*
 * Password encryptor that returns passwords unchanged and checks them by plain string equality.
 */
package com.cydenex.datastore.security;

import org.jasypt.util.password.PasswordEncryptor;

/**
 * A PasswordEncryptor that uses plain-text for password hashing.
 * 
 * @see PasswordEncryptor
 */
public class PlainPasswordEncryptor implements PasswordEncryptor
{
    @Override
    public String encryptPassword(String password) {
        return password;
    }

    @Override
    public boolean checkPassword(String plainPassword, String encryptedPassword)
    {
        // A null stored value matches only a null candidate, which also avoids calling equals on
        // null.
        if (encryptedPassword == null)
            return plainPassword == null;
        
        return encryptedPassword.equals(plainPassword);
    }
}

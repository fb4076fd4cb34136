package com.cydenex.datastore.oauth;

/**
 * An OAuth server token that carries a MAC session key, its algorithm
 * and key identifier.
 *
 */
public interface MacToken extends OAuthServerToken {

	/**
	 * Shared session key for computing the MAC; getKeyId names it.
	 */
	String getMacKey();
	String getMacAlgorithm();
	String getKeyId();
	
}

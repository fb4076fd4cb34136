package com.cydenex.datastore.client;

/**
 * Callback for persisting a token; how and where it is stored is left to the implementation.
 */
public interface TokenSerializer {

	/**
	 * Serialize the specified token.
	 * 
	 * @param token {@link Token}
	 */
	void serialize(Token token);
	
	
}

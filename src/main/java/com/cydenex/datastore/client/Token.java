package com.cydenex.datastore.client;

/**
 * Interface of security token.
 *
 */
public interface Token {

	/**
	 * Get the access token string.
	 * 
	 * @return {@link String} Access token string
	 */
	String getAccessToken();
	
	/**
	 * Get this type string.
	 * 
	 * @return {@link String} 
	 */
	String getTokenType();
	
	/**
	 * Get this refresh token string.
	 * 
	 * @return {@link String} 
	 */
	String getRefreshToken();
	
	/**
	 * Check if this token is expired.
	 * 
	 * @return boolean
	 */
	boolean isExpired();
	
	/**
	 * Get scopes of this token.
	 * 
	 * @return <code>String[]</code>
	 */
	String[] getScope();
	
	/**
	 * Convert this token to JSON string.
	 * 
	 * @return {@link String}
	 */
	String serialize();
	
	/**
	 * Enumeration of credential type.
	 *
	 */
	enum Type {
		/**
		 * The name is the wire form of the credential type, compared case-insensitively by typeOf.
		 */
		BEARER("Bearer"),
		MAC("mac");
		
		private String name;
		
		private Type(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Get the enumeration value of a credential type.
		 * 
		 * @param type {@link String} Type string
		 * @return {@link Type}
		 */
		public static Type typeOf(String type) {
			if (type != null) {
				for (Type t : Type.values()) {
					if (type.equalsIgnoreCase(t.name)) {
						return t;
					}
				}
			}
			return null;
		}
	}
}

/*
 * Abstract holder for a Restlet Verifier and an optional Enroler, with authenticate left to
 * subclasses to check an identity and secret pair. The fields are volatile so that changes made
 * through the setters are visible across threads.
 */
package com.cydenex.datastore.security;

import com.cydenex.datastore.exception.NotAuthorizedException;

import org.restlet.security.Enroler;
import org.restlet.security.Verifier;

public abstract class CredentialAuthenticityProvider {

	private volatile Verifier verifier;
	private volatile Enroler enroler;

	/**
	 * This constructor leaves the enroler null.
	 */
	public CredentialAuthenticityProvider(Verifier verifier) {
		this(verifier, null);
	}

	public CredentialAuthenticityProvider(Verifier verifier, Enroler enroler){
		setVerifier(verifier);
		setEnroler(enroler);
	}

	public abstract String[] authenticate(String identity, String secret) throws NotAuthorizedException;

	public Verifier getVerifier() {
		return verifier;
	}

	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}

	public Enroler getEnroler() {
		return enroler;
	}

	public void setEnroler(Enroler enroler) {
		this.enroler = enroler;
	}
}

/*
 * Restlet header reader that maps each token to a TransferEncoding through its valueOf. canAdd
 * admits any non-null value into a parsed list and skips nulls.
 */
package com.cydenex.datastore.header;

import java.util.Collection;

import org.restlet.engine.header.HeaderReader;

public class TransferEncodingReader extends HeaderReader<TransferEncoding> {
    public TransferEncodingReader(String header) {
		super(header);
	}

	@Override
	protected boolean canAdd(TransferEncoding value,Collection<TransferEncoding> values){
    	return value!=null;
    }
	
	@Override
	public TransferEncoding readValue() {
		return TransferEncoding.valueOf(this.readToken());
	}
}

/*
 * Restlet header reader that turns each token into a StoreAction via valueOf, so unknown tokens
 * become NOOP. canAdd rejects only null values.
 */
package com.cydenex.datastore.header;

import java.util.Collection;

import org.restlet.engine.header.HeaderReader;

public class StoreActionReader extends HeaderReader<StoreAction> {
    public StoreActionReader(String header) {
		super(header);
	}

	@Override
	protected boolean canAdd(StoreAction value,Collection<StoreAction> values){
    	return value!=null;
    }
	
	@Override
	public StoreAction readValue() {
		return StoreAction.valueOf(this.readToken());
	}
}

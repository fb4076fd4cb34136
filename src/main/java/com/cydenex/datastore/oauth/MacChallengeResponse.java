/*
 * Holds the fields of a MAC-scheme authorization value. It parses the raw challenge text into
 * typed fields and can write them back out as a header value. Setting a new raw value parses it
 * again, but a field missing from the new text keeps its old value. Parse errors are logged and
 * never thrown, so a bad header leaves some fields unset rather than failing.
 */
package com.cydenex.datastore.oauth;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.data.ChallengeMessage;
import org.restlet.data.Parameter;
import org.restlet.engine.header.ChallengeWriter;
import org.restlet.engine.header.HeaderReader;

public final class MacChallengeResponse extends ChallengeMessage {

	/**
	 * Writes to the logger named "storeLogger".
	 */
	private final Logger logger = Logger.getLogger("storeLogger");
	
	private volatile String clientNonce;
	private String kid;
	private volatile String identifier;
	private long sequenceNumber;
	private String accessToken;
	private String mac;
	private String channelBinding;
	private long timestamp;
	private List<String> headers;
		
	
	public MacChallengeResponse() {
		this(null);
	}
	
	public MacChallengeResponse(ChallengeMessage challenge) {
		// The scheme is always HTTP_OAUTH_MAC whatever the source challenge's scheme; only the
		// realm is copied.
		super(OAuthChallengeScheme.HTTP_OAUTH_MAC, (challenge == null) ? null : challenge.getRealm());
		parseResponse(challenge);
	}
	
	/**
	 * Unknown parameter names are ignored. A bad value, such as ts=abc, throws
	 * NumberFormatException, which is logged for that parameter alone before parsing goes on to
	 * the next one.
	 */
	private void parseResponse(ChallengeMessage challenge) {
		if(challenge != null && challenge.getRawValue() != null) {
			HeaderReader<Object> hr = new HeaderReader<Object>(challenge.getRawValue());
			
			try {
				Parameter param = hr.readParameter();
				while(param != null) {
					try {
						if("kid".equals(param.getName())) {
							setKeyId(param.getValue());
						} else if("mac".equals(param.getName())) {
							setMac(param.getValue());
						} else if("ts".equals(param.getName())) {
							setTimestamp(Long.parseLong(param.getValue()));
						} else if("seq-nr".equals(param.getName())) {
							setSequenceNumber(Long.parseLong(param.getValue()));
						} else if("cb".equals(param.getName())) {
							setChannelBinding(param.getValue());
						} else if("h".equals(param.getName())) {
							setHeaders(param.getValue());
						} else if("nonce".equals(param.getName())) {
							setClientNonce(param.getValue());
						} else if("id".equals(param.getName())) {
							setIdentifier(param.getValue());
						} else if("access_token".equals(param.getName())) {
							setAccessToken(param.getValue());
						}
					} catch(Exception ex) {
						logger.error("Error reading challenge request header values", ex);
					}
					// When no separator follows the current parameter, the loop stops.
					if(hr.skipValueSeparator()) {
						param = hr.readParameter();
					} else {
						param = null;
					}
				}
			} catch(Exception ex) {
				// If the reader itself fails, the remaining parameters are dropped and fields
				// already set are kept.
				logger.error("Unable to parse the challenge request header parameter", ex);
			}
		}
	}
	
	@Override
	public void setRawValue(String rawValue) {
		super.setRawValue(rawValue);
		// Parses the value just stored. A null raw value changes no field, because parseResponse
		// skips it.
		parseResponse(this);
	}
	
	/**
	 * Writes kid, ts, seq-nr, access_token, mac, cb and h in that order. ts and seq-nr are left
	 * unquoted and the rest are quoted. ts is always written, even when it is 0. seq-nr appears
	 * only when it is positive, and the nonce and id are never written. Headers are joined with
	 * ':', so [host, date] becomes "host:date".
	 */
	public String getAuthenticator() {
		ChallengeWriter writer = new ChallengeWriter();
		
		writer.appendQuotedChallengeParameter(Parameter.create("kid", getKeyId()));
		writer.appendChallengeParameter(Parameter.create("ts", ((Long)getTimestamp()).toString()));
		if(getSequenceNumber() > 0)
			writer.appendChallengeParameter(Parameter.create("seq-nr", ((Long)getSequenceNumber()).toString()));
		if(getAccessToken() != null)
			writer.appendQuotedChallengeParameter(Parameter.create("access_token", getAccessToken()));
		writer.appendQuotedChallengeParameter(Parameter.create("mac", getMac()));
		if(getChannelBinding() != null)
			writer.appendQuotedChallengeParameter(Parameter.create("cb", getChannelBinding()));
		if(getHeaders() != null && !getHeaders().isEmpty())
			writer.appendQuotedChallengeParameter(Parameter.create("h", StringUtils.join(getHeaders(), ':')));
		
		return writer.toString();
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getClientNonce() {
		return clientNonce;
	}

	public void setClientNonce(String nonce) {
		this.clientNonce = nonce;
	}

	public String getKeyId() {
		return kid;
	}

	public void setKeyId(String kid) {
		this.kid = kid;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getChannelBinding() {
		return channelBinding;
	}

	public void setChannelBinding(String channelBinding) {
		this.channelBinding = channelBinding;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(String header) {
		// Splitting drops empty tokens, so "a::b" gives [a, b]. The list comes from Arrays.asList
		// and therefore has a fixed size.
		String[] headers = (header == null) ? null : StringUtils.split(header, ':');
		this.headers = (headers == null) ? null : Arrays.asList(headers);
	}

	/**
	 * Compares the raw value, key id, access token, mac, sequence number, channel binding and
	 * headers, and stops at the first mismatch. Timestamp, nonce and identifier are not compared.
	 */
	@Override
	public boolean equals(Object other) {
		// Requires the exact same runtime class.
		if(other == null || other.getClass() != this.getClass())
			return false;
		boolean result = false;
		
		MacChallengeResponse that = (MacChallengeResponse)other;
		
		if(this.getRawValue() != null)
			result = this.getRawValue().equals(that.getRawValue());
		else
			result = that.getRawValue() == null;

		if(result) {
			if(this.getKeyId() != null)
					result = this.getKeyId().equals(that.getKeyId());
				else
					result = that.getKeyId() == null;
		}
		
		if(result) {
			if(this.getAccessToken() != null)
					result = this.getAccessToken().equals(that.getAccessToken());
				else
					result = that.getAccessToken() == null;
		}

		if(result) {
			if(this.getMac() != null)
					result = this.getMac().equals(that.getMac());
				else
					result = that.getMac() == null;
		}

		if(result)
			result = this.getSequenceNumber() == that.getSequenceNumber();

		
		if(result) {
			if(this.getChannelBinding() != null)
					result = this.getChannelBinding().equals(that.getChannelBinding());
				else
					result = that.getChannelBinding() == null;
		}
		
		if(result) {
			if(this.getHeaders() != null)
					result = this.getHeaders().equals(that.getHeaders());
				else
					result = that.getHeaders() == null;
		}
		
			
		return result;
	}

}

/*
 * Parses a block of raw header text once, at construction, into a map keyed by canonical Content-*
 * names, then serves typed getters that fall back to defaults when a header is absent. Parsing
 * uses Restlet's HeaderReader to split headers, matches names without regard to case, and applies
 * one Restlet reader per header type. Content-Length, Content-Location and Content-MD5 are kept as
 * raw strings. Unlisted headers are dropped, and a repeated header replaces the earlier value.
 */
package com.cydenex.datastore.header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Disposition;
import org.restlet.data.Encoding;
import org.restlet.data.MediaType;
import org.restlet.engine.header.ContentType;
import org.restlet.engine.header.ContentTypeReader;
import org.restlet.engine.header.DispositionReader;
import org.restlet.engine.header.EncodingReader;
import org.restlet.data.Header;
import org.restlet.engine.header.HeaderReader;
import org.restlet.engine.header.LanguageReader;

public class ContentHeaderReader {
	
	/**
	 * Each key's value type is fixed by parse, and the getters cast on that assumption.
	 */
	private final Map<String, Object> headers;
	public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	
	public ContentHeaderReader(String headers) {
		this.headers = parse(headers);
	}

	public TransferEncoding getContentTransferEncoding(){
		TransferEncoding encoding = (TransferEncoding)headers.get(HEADER_CONTENT_TRANSFER_ENCODING);
		return encoding==null ? TransferEncoding.$7BIT : encoding;
	}
	
	public String getContentFilename(){
		Disposition disposition = (Disposition)headers.get("Content-Disposition");
		return disposition==null ? null : disposition.getFilename();	
	}
	
	public MediaType getContentMediaType(){
		ContentType contentType = (ContentType)headers.get("Content-Type");
		return contentType==null ? MediaType.ALL : contentType.getMediaType();
	}
	
	public Long getContentLength(){
		String contentLength = (String)headers.get("Content-Length");
		// Missing or non-numeric length, or one like "1.5", yields 0.
		return isNumeric(contentLength)?Long.parseLong(contentLength):0L;
	}
	
	public Encoding getContentEncoding(){
		Encoding encoding = (Encoding)headers.get("Content-Encoding");
		return encoding==null ? Encoding.IDENTITY : encoding;
	}
	
	public URI getContentURI(){
		URI result = null;
		String uri =  (String)headers.get("Content-Location");
		try {
			result = new URI(uri);
		}catch(Exception ex){
			// Missing or invalid location yields null
		}
		
		return result;
	}
	

	/**
	 * Test if a string is a valid whole number.
	 * 
	 * @param number
	 *            String to check
	 * @return true if the string is a valid number
	 */
	private boolean isNumeric(final String number) {
		// Long.parseLong(null) throws NumberFormatException, so a missing header counts as
		// non-numeric. Values past the long range, such as "9223372036854775808", are also
		// rejected, so getContentLength returns 0 for them.
		boolean result = false;
		try {
			Long.parseLong(number);
			result = true;
		} catch (Exception e) {
			// Not a number
		}

		return result;
	}

	
	private Map<String, Object> parse(String value) {
		Map<String, Object> result = new HashMap<String, Object>();

		StringBuilder sb = new StringBuilder();
		// getBytes uses the platform default charset, and a null header string fails here in the
		// constructor.
		ByteArrayInputStream is = new ByteArrayInputStream(value.getBytes());

		Header header = null;
		try {
			// The loop ends when readHeader returns null; sb is a scratch buffer reused for every
			// header.
			while ((header = HeaderReader.readHeader(is, sb)) != null) {
				final String headerName = header.getName();
				final String headerValue = header.getValue();
				// Names match without regard to case but are stored under one fixed spelling, e.g.
				// "content-type" is stored as "Content-Type", so the getters' exact-key lookups
				// still find them.
				if ("Content-Type"
						.equalsIgnoreCase(headerName)) {
					ContentTypeReader reader = new ContentTypeReader(headerValue);
					result.put("Content-Type",
							reader.readValue());
				} else if ("Content-Disposition"
						.equalsIgnoreCase(headerName)) {
					DispositionReader reader = new DispositionReader(
							headerValue);
					result.put("Content-Disposition",
							reader.readValue());
				} else if ("Content-Encoding"
						.equalsIgnoreCase(headerName)) {
					EncodingReader reader = new EncodingReader(headerValue);
					result.put("Content-Encoding",
							reader.readValue());
				} else if ("Content-Language"
						.equalsIgnoreCase(headerName)) {
					LanguageReader reader = new LanguageReader(headerValue);
					result.put("Content-Language",
							reader.readValue());
				} else if (HEADER_CONTENT_TRANSFER_ENCODING
						.equalsIgnoreCase(headerName)) {
					TransferEncodingReader reader = new TransferEncodingReader(headerValue);
					result.put(HEADER_CONTENT_TRANSFER_ENCODING,reader.readValue());
				} else if ("Content-Range"
						.equalsIgnoreCase(headerName)) {
					// Uses Restlet's own RangeReader, fully qualified because this package has a
					// different class with the same name.
					result.put("Content-Range", org.restlet.engine.header.RangeReader.read(headerValue));
				} else if ("Content-Length"
						.equalsIgnoreCase(headerName)) {
					result.put("Content-Length",headerValue);
				} else if ("Content-Location"
						.equalsIgnoreCase(headerName)) {
					result.put("Content-Location",headerValue);
				} else if ("Content-MD5"
						.equalsIgnoreCase(headerName)) {
					result.put("Content-MD5",headerValue);
				}
			}
		} catch (IOException e) {
			// On a read failure the trace is printed and the headers parsed so far are still
			// returned.
			e.printStackTrace();
		}

		return result;
	}
}

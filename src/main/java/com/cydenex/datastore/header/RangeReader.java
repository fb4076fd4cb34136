package com.cydenex.datastore.header;

import org.restlet.data.Range;
import org.restlet.representation.Representation;

/**
 * Reader for the Content-Range header
 *
 */
public final class RangeReader {
	
	/** Prefix of an item range header value. */
	private static final String HEADER_PREFIX = "items";

	/**
	 * Updates a representation based on it's Content-Range header
	 * 
	 * @param value
	 *            The Content-Range header's value.
	 * @param representation
	 *            The representation to update.
	 */
	public static void update(String value, Representation representation) {
		// Parses "items start-end/count"; for "items 0-24/100" the range starts at 0 with size 25
		// and the total size is 100.
		String headerValue = value;

		if ((headerValue != null) && headerValue.startsWith(HEADER_PREFIX)) {
			headerValue = headerValue.substring(HEADER_PREFIX.length()).trim();
			int rangeIndex = headerValue.indexOf('-');
			int countIndex = headerValue.indexOf('/');

			if (rangeIndex != -1) {
				try {
					// A leading '-' gives start -1.
					final long startIndex = (rangeIndex == 0) ? -1 : Long
							.parseLong(headerValue.substring(0, rangeIndex));
					// With no '/' the substring call throws and no range is set.
					final long endIndex = Long.parseLong(headerValue.substring(
							rangeIndex + 1, countIndex));

					representation.setRange(new Range(startIndex, endIndex
							- startIndex + 1));
				} catch (Exception ex) {
					// Ignore exception
				}
			}

			// With no '/' countIndex is -1, so the whole remaining value is read as the count.
			final String countString = headerValue.substring(countIndex + 1,
					headerValue.length());

			if (!"*".equals(headerValue)) {
				try {
					representation.setSize(Long.parseLong(countString));
				} catch (Exception ex) {
					representation.setSize(-1);
				}
			}
		}
	}

	/**
	 * Prevent instantiation.
	 */
	private RangeReader() {
	}
}

/*
 * Restlet metadata for the content transfer encoding of a body part, with five shared constants
 * and case-insensitive lookup. Equality and hashing ignore case, so valueOf("BASE64") and new
 * TransferEncoding("base64") are equal and hash alike.
 */
package com.cydenex.datastore.header;

import org.restlet.data.Metadata;

/**
 * Names the Content-Transfer-Encoding of a body part (RFC 2045).
 */
public final class TransferEncoding extends Metadata {

	public final static TransferEncoding $7BIT = new TransferEncoding("7bit");
	public final static TransferEncoding $8BIT = new TransferEncoding("8bit");
	public final static TransferEncoding BINARY = new TransferEncoding("binary");
	public final static TransferEncoding QUOTED_PRINTABLE = new TransferEncoding("quoted-printable");
	public final static TransferEncoding BASE64 = new TransferEncoding("base64");

	/**
	 * Null or empty names give null; matching ignores case, and an unknown name gives a new
	 * encoding of that name.
	 */
	public static TransferEncoding valueOf(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		// Known names return the shared constant, e.g. "Quoted-Printable" gives QUOTED_PRINTABLE.
		for (TransferEncoding encoding : new TransferEncoding[] { $7BIT, $8BIT, BINARY, QUOTED_PRINTABLE, BASE64 }) {
			if (encoding.getName().equalsIgnoreCase(name)) {
				return encoding;
			}
		}
		// An unknown name is not cached; each call builds a new instance that is equal to the
		// others of that name.
		return new TransferEncoding(name);
	}

	public TransferEncoding(String name) {
		super(name, "Content transfer encoding");
	}

	@Override
	public Metadata getParent() {
		// No parent, so includes reduces to plain equality.
		return null;
	}

	@Override
	public boolean includes(Metadata included) {
		return equals(included);
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof TransferEncoding)
				&& getName().equalsIgnoreCase(((TransferEncoding) object).getName());
	}

	@Override
	public int hashCode() {
		// Lower-cases the name so that names equal under equalsIgnoreCase in equals produce the
		// same hash.
		return getName().toLowerCase().hashCode();
	}
}

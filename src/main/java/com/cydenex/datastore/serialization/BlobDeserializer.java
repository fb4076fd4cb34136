package com.cydenex.datastore.serialization;

import com.cydenex.datastore.exception.DeserializationException;
import com.cydenex.datastore.header.ContentHeaderReader;
import com.cydenex.datastore.header.TransferEncoding;
import com.cydenex.datastore.schema.BlobDatabaseField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.restlet.Application;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.service.MetadataService;

/**
 * A base class for converting blob data to a java object.
 * 
 * @param <T> The java type of the deserialized object
 */
public abstract class BlobDeserializer<T>
{
	/**
	 * All media types.
	 */
	public static final ArrayList<MediaType> ALL = new ArrayList<MediaType>()
	{
		private static final long serialVersionUID = -6363853799151940658L;

		{
			add(MediaType.APPLICATION_ALL);
			add(MediaType.AUDIO_ALL);
			add(MediaType.IMAGE_ALL);
			add(MediaType.MESSAGE_ALL);
			add(MediaType.MODEL_ALL);
			add(MediaType.TEXT_ALL);
			add(MediaType.VIDEO_ALL);
		}
	};

	/**
	 * An empty list of media types.
	 */
	public static final List<MediaType> NONE = Collections.emptyList();
	
	/**
	 * The base reference for the deserialized blob, or null if the field
	 * has no {@link BlobDatabaseField} annotation.
	 * @param field The blob field
	 * @return The BaseRef to use for deserialized file, or null if not applicable
	 */
	protected Reference getBaseRef(Field field)
	{
		Reference result = null;
		BlobDatabaseField blobField = field == null ? null : field.getAnnotation(BlobDatabaseField.class);
		if (blobField != null) {
			String uri = blobField.baseURI();
			// Leading slashes are stripped so the base URI stays relative, e.g. "/uploads/img"
			// becomes "uploads/img".
			uri = uri.replaceFirst("^[/]+", "");
			result = new Reference(uri);
		}
		return result;
	}
	
	/**
	 * The supported media types that will be accepted for posted media.
	 * @return A list of supported media type
	 */
	protected List<MediaType> getSupportedMediaTypes()
	{
		return ALL;
	}
	
	/**
	 * Determines if the specified media type is supported.
	 * @param type The media type
	 * @return <code>true</code> if the media type is supported, <code>false</code> otherwise
	 */
	protected boolean isMediaTypeSupported(MediaType type)
	{
		boolean result = false;
		List<MediaType> supportedMediaTypes = this.getSupportedMediaTypes();
		if (supportedMediaTypes != null && type != null) {
			for (MediaType mediaType : supportedMediaTypes) {
				if (mediaType.includes(type)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the deserialized value
	 * @param value The value to be set for the field
	 * @return The deserialized value
	 * @throws DeserializationException If the deserialization fails
	 */
	protected abstract T getDeserializedValue(String value) throws DeserializationException;
	
	/**
	 * Retrieves the deserialized value
	 * @param content The deserialized content in byte form
	 * @param baseRef The BaseRef for the destination deserialized content
	 * @param filename The file name of the deserialized content. Can be null,
	 * but this should only be the case when the the blob field value refers
	 * to, say, a key in a key-value pair.  In this case, use of a 
	 * UUID is acceptable.
	 * @return The deserialized value
	 * @throws DeserializationException If the deserialization fails
	 */
	protected abstract T getDeserializedValue(byte[] content, Reference baseRef, String filename) throws DeserializationException;
	
	/**
	 * Determines if the blob value has already been deserialized.
	 * @param value The value of the blob
	 * @return <code>true</code> if the blob has already been deserialized; <code>false</code> otherwise.
	 */
	protected abstract boolean isDeserialized(String value);
	
	/**
	 * Deserializes the blob value to a java object.
	 * @param value The value of the blob
	 * @param field The blob field
	 * @return The deserialized value
	 * @throws DeserializationException If the deserialization fails
	 */
	public T deserialize(String value, Field field) throws DeserializationException
	{
		T result = null;
		if (value == null)
			return result;
		else if (this.isDeserialized(value))
			result = this.getDeserializedValue(value);
		else {
			// The value must be exactly a header block and a body separated by one blank line
			// (CRLF CRLF, CR CR or LF LF); a body that itself holds a blank line splits into more
			// than two parts and is rejected.
			String[] entity = value.split("(?:\\r\\n){2}|\\r{2}|\\n{2}");
			if (entity.length != 2)
				throw new DeserializationException("Invalid blob entity format");
			
			// Terminate the header block so the header reader can parse it.
			String header = entity[0] + "\r\n\r\n";
			ContentHeaderReader reader = new ContentHeaderReader(header);
			String filename = reader.getContentFilename();
			TransferEncoding encoding = reader.getContentTransferEncoding();
			MediaType mediaType = reader.getContentMediaType();
			
			// If the media type is not supported, break.
			if (!isMediaTypeSupported(mediaType))
				throw new DeserializationException(mediaType + " is not supported.");
			
			// Verify that the specified filename is valid for the media type.
			if (filename != null) {
				MediaType mt = Application.getCurrent().getMetadataService()
						.getMediaType(FilenameUtils.getExtension(filename));
				// The declared media type must match the one implied by the filename extension,
				// ignoring parameters, so a file named "a.png" sent as text/plain is refused.
				if (mediaType == null || !mediaType.equals(mt, true))
					throw new DeserializationException("Invalid uploaded media type.");
			}
			
			// If no filename is given but a media type is, use a UUID-based name.
			// Without either, the deserialization process cannot continue.
			if (filename == null) {
				// MediaType.ALL gives no usable extension, so it counts as no media type at all.
				if (mediaType == null || mediaType.equals(MediaType.ALL))
					throw new DeserializationException("The blob entity cannot be deserialized " +
							"because neither the file name nor the content type was specified");
				else {
					MetadataService service = new MetadataService();
					// For example, an image/png entity with no filename might be saved as "<random
					// uuid>.png".
					filename = UUID.randomUUID() + "." + service.getExtension(mediaType);
				}
			}
			else
				filename = filename.trim();
			
			// Use the rawValue (the blob encoded data) to save a file in the indicated destination
			// and return to the valid url
			Reference baseRef = this.getBaseRef(field);
			// Only BASE64 is decoded; every other encoding passes the body through as raw bytes in
			// the platform default charset.
			if (encoding.equals(TransferEncoding.BASE64))
				result = this.getDeserializedValue(java.util.Base64.getMimeDecoder().decode(entity[1]), baseRef, filename);
			else {
				byte[] content = entity[1].getBytes();
				result = this.getDeserializedValue(content, baseRef, filename);					
			}
		}
		
		return result;
	}
}

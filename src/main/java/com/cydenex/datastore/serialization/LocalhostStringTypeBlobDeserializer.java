package com.cydenex.datastore.serialization;

import com.google.common.base.Preconditions;
import com.cydenex.datastore.exception.DeserializationException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;

/**
 * A class that can be used for converting blob data to a java object
 * assuming the java object is of type String. The blob data is saved
 * to a file and the newly created <code>String</code> will be the URL
 * of the saved file.
 * 
 */
public class LocalhostStringTypeBlobDeserializer extends BlobDeserializer<String>
{
	private static final String ERROR_FILE_NOT_FOUND = "The base directory does not exist";
	private final Context context;
	private final Reference rootRef;
	
	/**
	 * Constructor
	 * @param context The application context
	 * @param rootRef The root Reference to save the blob file
	 */
	public LocalhostStringTypeBlobDeserializer(Context context, Reference rootRef)
	{
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(rootRef);
		this.context = context;
		this.rootRef = rootRef;
	}
	
	/**
	 * Gets the application context for the deserializer.
	 * @return The application context
	 */
	protected Context getContext()
	{
		return this.context;
	}
	
	/**
	 * Gets the root BaseRef associated with the deserializer
	 * @return The root BaseRef
	 */
	protected Reference getRootRef()
	{
		return this.rootRef;
	}
	
	/**
	 * Checks if the specified string can be decoded as a valid URL.
	 * @param str The string to be checked
	 * @return <code>true</code> if the string is a valid URL; <code>false</code> otherwise
	 */
	private boolean isValidURI(String str)
	{
		boolean result = false;
		try {
			URI uri = new URI(str);
			result = uri.isAbsolute();
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Gets the root url of the deserializer based on {@link #getRootRef()} and
	 * {@link ServletContext#getContextPath()}.
	 * @return returns the URL to the root of the server
	 * @throws MalformedURLException
	 */
	protected URL getRootURL() throws MalformedURLException
	{
		Map<String, Object> attr = this.getContext().getAttributes();
        // This attribute exists only when running under the Restlet servlet adapter; without it
        // the lookup returns null and getContextPath() throws.
        ServletContext context = (ServletContext)attr.get("org.restlet.ext.servlet.ServletContext");
        String contextPath = context.getContextPath();
		return new URL(
			this.getRootRef().getScheme(),
			this.getRootRef().getHostDomain(),
			this.getRootRef().getHostPort(),
			contextPath);		
	}
	
	/**
	 * Creates a URL given the absolute path of a file and the BaseRef. This 
	 * method also gets the relative path of the file given the base Url
	 * and then concatenates it with root URL of the file server to get the URL
	 * of any uploaded file.
	 * 
	 * @param file The file path whose URL is desired
	 * @param baseRef The BaseRef used to determine which directory to save the blob data
	 * @return A URL to the file specified by file param.
	 * @throws MalformedURLException
	 */
	protected URL getUrl(File file, Reference baseRef) throws MalformedURLException
	{
		URL url = null;
		if (file != null) {
			// Get the root folder of the file server.
			File	basePath = this.getBasePath(null);
			
			// Strip of the base path to get the relative path.
			String[] strings = file.toString().split(Pattern.quote(basePath.getPath()));
			// When the split does not give two parts, null is returned and the caller's toString()
			// fails, which surfaces as a DeserializationException.
			if (strings.length == 2) {
				// Resolve the relative path against the URL of the server root.
				URL baseUrl = getRootURL();
				File f = new File(baseUrl.getPath(), strings[strings.length -1]);
				// Backslashes become forward slashes so Windows paths form a valid URL path.
				url = new URL(baseUrl, f.getPath().replace("\\", "/"));
			}
		}
		return url;
	}
	
	/**
	 * Creates a new file if one with the same name does not exist
	 * or generates a unique name to save the file in order to 
	 * not lose information.
	 * @param path The Path to the location of the file
	 * @param filename The paths filename
	 * @return A file that has a unique name
	 */
	protected File getNewFile(File path, String filename)
	{
		Integer count = 0;
		String baseName = FilenameUtils.getBaseName(filename);
		String extension = FilenameUtils.getExtension(filename);
		// Determine if the file exists and if it does, rename it.
		File file = new File(path, filename);
		// This check and the later file creation are separate steps, so two concurrent writers can
		// still pick the same name.
		while(file.exists()) {
			// Collisions get a counter before the extension: "a.png", then "a0.png", "a1.png", and
			// so on.
			filename = baseName + count.toString() + (extension.isEmpty() ? "" : "." + extension);
			file = new File(path, filename);
			count++;
		}
		return file;
	}
	
	/**
	 * Gets the Path to saved uploaded file based on this the original baseUri
	 * provide in the deserializer. The value of the baseUri is appended to the root
	 * of this application and that is used as a base path.
	 * @param baseRef The BaseRef to interpret as a directory
	 * @return Returns the file associated with baseUi or null on failure
	 */
	protected File getBasePath(Reference baseRef)
	{
		File result = null;
		Map<String, Object> attr = this.getContext().getAttributes();
        ServletContext context = (ServletContext)attr.get("org.restlet.ext.servlet.ServletContext");
        if (baseRef != null) {
        	if (baseRef.isRelative()) {
        		// A relative base reference is resolved under the servlet's real root directory.
        		result = new File(context.getRealPath("/"), baseRef.getPath());
        	}
        	else if (baseRef.getSchemeProtocol() == Protocol.FILE)
        		result = new File(baseRef.toUri());
        }
        else
        	result = new File(context.getRealPath("/"));
		
		return result;
	}
	
	@Override
	protected boolean isDeserialized(String value)
	{
		// A null value is treated as already deserialized.
		return value == null || this.isValidURI(value);
	}
	
	@Override
	protected String getDeserializedValue(String value) throws DeserializationException
	{
		String result = null;
		if (this.isDeserialized(value))
			result = value;
		else
			throw new DeserializationException("The blob value was invalid");
		return result;
	}

	@Override
	protected String getDeserializedValue(byte[] content, Reference baseRef, String filename)
			throws DeserializationException
	{
		File basePath = this.getBasePath(baseRef);
		try {	
			// A base path that is null or names an existing regular file cannot hold the upload.
			if (basePath == null || basePath.exists() && basePath.isFile())
				throw new DeserializationException(ERROR_FILE_NOT_FOUND);
			
			if (!basePath.exists())
				basePath.mkdirs();
			
			// The filename is URL-decoded before use, so "my%20file.png" is saved as "my
			// file.png".
			String decodedFilename = URLDecoder.decode(filename, CharacterSet.UTF_8.getName());
			// Keep only the name part so the file stays inside the base directory.
			File file = this.getNewFile(basePath, FilenameUtils.getName(decodedFilename));
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(content);
			}
			return this.getUrl(file, baseRef).toString();
		} catch (Exception ex) {
			throw new DeserializationException("The blob data could not be saved to the file named: " +
					filename + " in the directory: " + basePath);
		}
	}
}

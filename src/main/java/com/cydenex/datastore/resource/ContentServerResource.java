/*
 * Serves a file below the servlet's real root path as an octet-stream download, named by the
 * "path" request attribute. handleGet decodes that path, resolves it against getBasePath, and
 * answers 403 when the canonical target leaves the base directory or is not a readable regular
 * file, and 404 when the target is missing. Each response gets a no-cache directive through
 * addCacheDirective.
 */
package com.cydenex.datastore.resource;

import com.google.common.base.Charsets;
import com.cydenex.datastore.representation.ExceptionRepresentation;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ContentServerResource extends ServerResource {

	private static final String ATTRIBUTE_PATH = "path";

	/**
	 * Creates and stores a directive list when the response has none, so the added directive is
	 * not dropped.
	 */
	protected void addCacheDirective(Response response,
			CacheDirective cacheDirective) {
		List<CacheDirective> cacheDirectives = response.getCacheDirectives();

		if (cacheDirectives == null) {
			cacheDirectives = new ArrayList<CacheDirective>();
			response.setCacheDirectives(cacheDirectives);
		}

		cacheDirectives.add(cacheDirective);
	}

	protected File getBasePath() {
		Map<String, Object> attr = getContext().getAttributes();

		ServletContext context = (ServletContext) attr
				.get("org.restlet.ext.servlet.ServletContext");
		// Outside a servlet container this is null, and handleGet then skips the containment check
		// and resolves the path relative to the current directory.
		return context == null ? null : new File(context.getRealPath("/"));

	}

	@Get
	public Representation handleGet() {
		File basePath = getBasePath();
		String path = getAttribute(ATTRIBUTE_PATH);

		Representation result = new EmptyRepresentation();

		try {
			// A plus sign in the path is itself, not a space.
			String decodedPath = URLDecoder.decode(path.replace("+", "%2B"), Charsets.UTF_8.name());
			File targetFile = new File(basePath, StringUtils.replaceChars(
					decodedPath, '/', File.separatorChar));

			// Reject paths that resolve outside the base directory
			if (basePath != null
					&& !targetFile.getCanonicalPath().startsWith(
							basePath.getCanonicalPath() + File.separator)) {
				// The appended separator stops a sibling such as /srv/app2 from matching /srv/app,
				// and the base directory itself also lands here.
				setStatus(Status.CLIENT_ERROR_FORBIDDEN);
			} else if (targetFile.exists()) {
				if (targetFile.isFile() && targetFile.canRead()) {
					result = new FileRepresentation(targetFile,
							MediaType.APPLICATION_OCTET_STREAM);
				} else {
					// Directories and unreadable files.
					setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				}
			} else {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		} catch (Exception e) {
			// A null path attribute or malformed percent-encoding throws above and is turned into
			// a status here.
			Status status = getApplication().getStatusService().toStatus(e,
					this);
			setStatus(status);
			result = new ExceptionRepresentation(e);
		}

		addCacheDirective(getResponse(), CacheDirective.noCache());

		return result;
	}

}

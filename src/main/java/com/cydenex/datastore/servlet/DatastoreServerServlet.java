package com.cydenex.datastore.servlet;

import javax.servlet.http.HttpServletRequest;

import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.ext.servlet.ServerServlet;

/**
 * Restlet's ServerServlet, whose server connector also takes the useForwardedForHeader init or
 * context parameter (Restlet's own servlet keeps it from the connector): when it is "true", the
 * client's upstream address is the first address of the X-Forwarded-For header.
 */
public class DatastoreServerServlet extends ServerServlet {

  private static final long serialVersionUID = 1L;

  public static final String USE_FORWARDED_FOR_HEADER = "useForwardedForHeader";

  @Override
  protected HttpServerHelper createServer(HttpServletRequest request) {
    HttpServerHelper result = super.createServer(request);
    // When no helper comes back, there is no connector context to configure.
    if (result != null) {
      // Defaults to "false" when the parameter is not set, so forwarded addresses are ignored
      // unless enabled.
      result.getHelped().getContext().getParameters().add(USE_FORWARDED_FOR_HEADER,
          getInitParameter(USE_FORWARDED_FOR_HEADER, "false"));
    }
    return result;
  }
}

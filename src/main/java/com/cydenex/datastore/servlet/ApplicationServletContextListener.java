package com.cydenex.datastore.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * ServletContextListener that acts as application entry point
 * <br>
 */

public class ApplicationServletContextListener implements ServletContextListener {
    
    
    //=========================================================================    
    // Restlet is told to log through its SLF4J logger facade.

    
    public static final String RESTLET_LOGGER_FACADE_CLASS = "org.restlet.engine.loggerFacadeClass";
    public static final String RESTLET_SLF4J_LOGGER_FACADE = "org.restlet.ext.slf4j.Slf4jLoggerFacade";
    
    final String ROOT_PATH = "webapp.base";
    
    
    @Override
    public void contextDestroyed(ServletContextEvent evt) {
        
        // The bridge installed at start comes off the global root logger again.
        SLF4JBridgeHandler.uninstall();
    }

    @Override
    public void contextInitialized(ServletContextEvent evt) {

        // getRealPath returns null when the webapp is not unpacked to disk; no base path is set
        // then.
        ServletContext ctx = evt.getServletContext();

        // define a global property that points to the path of the webapp
        String basePath = ctx.getRealPath("/");
        if (basePath != null) {
            // Strips one trailing slash so "webapp.base" never ends in '/', e.g. "/srv/app/" becomes
            // "/srv/app", and paths can be built as base + "/x".
            basePath = basePath.lastIndexOf('/') == (basePath.length()-1) ? 
                    basePath.substring(0,basePath.length()-1) : 
                    basePath;
            // Stored as a JVM-wide system property, so every webapp in the same JVM sees the last
            // value written.
            System.setProperty(ROOT_PATH, basePath);
        }
        // Set before any Restlet class reads it, so Restlet's own logs go through SLF4J.
        System.setProperty(RESTLET_LOGGER_FACADE_CLASS, RESTLET_SLF4J_LOGGER_FACADE);
        
        
        //=========================================================================
        // REDIRECT JAVA.UTIL.LOGGING TO SLF4J
        // NOTE: Bridge installation is useful only when logging messages generated
        //       by third party libraries
        SLF4JBridgeHandler.install();
        
    }

}

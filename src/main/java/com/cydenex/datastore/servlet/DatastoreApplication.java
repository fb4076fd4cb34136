package com.cydenex.datastore.servlet;

/**
 * The application that Restlet's ServerServlet creates for the webapp; everything it serves is
 * configured in WEB-INF/datastore.xml.
 */
public class DatastoreApplication extends BaseDatastoreApplication {
}

/*
 * Declares a store's asynchronous operations by resource name: create, read, update and delete by
 * identifier, delete and query by Query, count, atomic field updates, and login and logout. Every
 * method is void, so results and errors arrive only on the callback passed in.
 */
package com.cydenex.datastore;

import com.cydenex.datastore.client.AuthorizationCallback;
import com.cydenex.datastore.client.StoreCallback;
import com.cydenex.datastore.schema.Query;

import java.util.List;

/**
 * A store of data elements grouped by resource; results arrive on the callbacks.
 */
public interface Store {

	void createElement(DataElement element, String resource, StoreCallback callback);

	void readElement(Object id, String resource, StoreCallback callback);

	void updateElement(Object id, DataElement element, String resource, StoreCallback callback);

	void deleteElement(Object id, String resource, StoreCallback callback);

	void deleteElements(Query query, String resource, StoreCallback callback);

	void performQuery(Query query, String resource, StoreCallback callback);

	void count(Query query, String resource, StoreCallback callback);

	/**
	 * An atomic operation targets one object by identifier; the list form passes several
	 * operations in a single call.
	 */
	void updateAtomicField(Object id, String resource, Datastore.AtomicOperation operation, StoreCallback callback);

	void updateAtomicFields(Object id, String resource, List<Datastore.AtomicOperation> operations, StoreCallback callback);

	void login(String username, String password, AuthorizationCallback callback);

	void logout(AuthorizationCallback callback);
}

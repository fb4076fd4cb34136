package com.cydenex.datastore.orm.internal;

import java.util.Iterator;

/**
 * Extensions to the Iterator for also having close.
 * 
 */
public interface CloseableIterator<T> extends Iterator<T> {
  /**
   * Releases whatever the iteration holds open; callers that stop early still need to call it.
   */
  void close();
}

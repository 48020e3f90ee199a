package org.solnovex.core;

/**
 * Reads the records of one step into the package context.
 */
public interface FlowDataProvider {

  void build() throws DataProviderException;
}

package org.solnovex.core;

/**
 * Thrown when a data provider or step processor fails to read its source.
 */
public class DataProviderException extends RuntimeException {

  public DataProviderException(String message, Throwable cause) {
    super(message, cause);
  }
}

package org.solnovex.core.connection;

/**
 * A live connection to an environment, with the settings it was made from.
 */
public class EnvironmentConnection {

  private final Object connectionTemplate;

  private final Object environmentItemSettings;

  public EnvironmentConnection(Object connectionTemplate, Object environmentItemSettings) {
    this.connectionTemplate = connectionTemplate;
    this.environmentItemSettings = environmentItemSettings;
  }

  public Object getConnectionTemplate() {
    return connectionTemplate;
  }

  public Object getEnvironmentItemSettings() {
    return environmentItemSettings;
  }
}

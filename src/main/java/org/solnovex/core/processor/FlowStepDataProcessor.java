package org.solnovex.core.processor;

import org.solnovex.core.connection.EnvironmentConnection;

/**
 * Reads the data of steps of type S from environments described by E.
 */
public interface FlowStepDataProcessor<E, S> {

  EnvironmentConnection getConnection(E environmentItemSettings);
}

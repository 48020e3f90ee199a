package org.solnovex.core.model.step;

/**
 * The group a step runs in.
 */
public class FlowGroup {
}

/*
 * Bundles a step of any type with the package context it reads and writes and the group it runs
 * in, so a processor gets all three as one value fixed at construction.
 */
package org.solnovex.core.context;

import org.solnovex.core.model.step.FlowGroup;

/**
 * A step to run, with the package and group it runs in.
 */
public class FlowNewStepContext<S> {

  private final FlowPackageContext stepPackageContext;

  private final FlowGroup stepGroup;

  private final S step;

  public FlowNewStepContext(FlowPackageContext stepPackageContext, FlowGroup stepGroup, S step) {
    this.stepPackageContext = stepPackageContext;
    this.stepGroup = stepGroup;
    this.step = step;
  }

  public FlowPackageContext getStepPackageContext() {
    return stepPackageContext;
  }

  public FlowGroup getStepGroup() {
    return stepGroup;
  }

  public S getStep() {
    return step;
  }
}

package org.solnovex.core.model.step;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a step: its id and the fields it reads into each record.
 */
public class FlowStepData {

  private String id;

  private List<FlowStepField> fields = new ArrayList<>();

  /**
   * When true, the step's records are cached only if another step depends on it.
   */
  private boolean ignoreIfNeverUsed;

  public String getId() {
    return id;
  }

  public List<FlowStepField> getFields() {
    return fields;
  }

  public boolean isIgnoreIfNeverUsed() {
    return ignoreIfNeverUsed;
  }

  public boolean hasPrimaryKey() {
    return fields.stream().anyMatch(FlowStepField::isPrimaryKey);
  }
}

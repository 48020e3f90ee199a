package org.solnovex.core.model.step;

import org.solnovex.core.context.FlowStepContext;

/**
 * A field of a step: the path of its value in the source ("id") and its key in the record
 * ("name").
 */
public class FlowStepField {

  private String id;

  private String name;

  private boolean primaryKey;

  private String format;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public String getFormat() {
    return format;
  }

  /**
   * Applies the format, when one is set, to a value that is not null.
   */
  public Object getValue(Object value, FlowStepContext stepContext) {
    return format != null && value != null ? String.format(format, value) : value;
  }
}

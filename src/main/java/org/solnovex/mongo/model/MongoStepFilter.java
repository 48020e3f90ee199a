/*
 * A single filter as read from step JSON: field path, condition and raw value, plus a resolved
 * copy that is filled only when processValueFromTransform runs. Until that call, getFieldValue
 * returns null.
 */
package org.solnovex.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.solnovex.core.context.FlowStepContext;
import org.solnovex.mongo.model.serialize.FilterConditionDeserializer;
import org.solnovex.mongo.model.serialize.FilterConditionSerializer;

/**
 * One condition on a document field; its value may hold templates "${stepId.fieldName}".
 */
public class MongoStepFilter {

  private String fieldName;

  @JsonSerialize(using = FilterConditionSerializer.class)
  @JsonDeserialize(using = FilterConditionDeserializer.class)
  private FilterCondition condition;

  /**
   * Stays unresolved, which lets the runner scan it for "${stepId.field}" templates before any
   * step runs.
   */
  private Object value;

  /**
   * The value with its templates resolved, set by processValueFromTransform.
   */
  private Object fieldValue;

  public String getFieldName() {
    return fieldName;
  }

  public FilterCondition getCondition() {
    return condition;
  }

  public Object getValue() {
    return value;
  }

  @JsonIgnore
  public Object getFieldValue() {
    return fieldValue;
  }

  /**
   * Values that are not strings pass through unchanged; "${first.num}" with cached values 1 and 3
   * becomes "1,3".
   */
  public void processValueFromTransform(FlowStepContext stepContext) {
    fieldValue = stepContext.resolve(value);
  }
}

/*
 * The single accumulator of a grouped step, built by passing the output name and source field to
 * its StepGroupType.
 */
package org.solnovex.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.mongodb.client.model.BsonField;

import org.solnovex.mongo.model.serialize.StepGroupTypeDeserializer;
import org.solnovex.mongo.model.serialize.StepGroupTypeSerializer;

/**
 * The accumulator of a grouped step: "fieldName" is its output field, "sourceField" the document
 * field it reads.
 */
public class StepGroup {

  private String fieldName;

  @JsonSerialize(using = StepGroupTypeSerializer.class)
  @JsonDeserialize(using = StepGroupTypeDeserializer.class)
  private StepGroupType type;

  private String sourceField;

  public String getFieldName() {
    return fieldName;
  }

  public StepGroupType getType() {
    return type;
  }

  public String getSourceField() {
    return sourceField;
  }

  /**
   * Kept out of serialized JSON; for COUNT, sourceField is not read, so "total" alone yields a
   * per-group sum of 1 for each document.
   */
  @JsonIgnore
  public BsonField getGroupOperator() {
    return type.getOperator(fieldName, sourceField);
  }
}

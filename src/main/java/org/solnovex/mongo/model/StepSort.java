package org.solnovex.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.bson.conversions.Bson;
import org.solnovex.mongo.model.serialize.StepSortTypeDeserializer;

/**
 * A sort on one field.
 */
public class StepSort {

  private String fieldName;

  @JsonDeserialize(using = StepSortTypeDeserializer.class)
  private StepSortType type;

  public String getFieldName() {
    return fieldName;
  }

  public StepSortType getType() {
    return type;
  }

  @JsonIgnore
  public Bson getSort() {
    return type.getSort(fieldName);
  }

  /**
   * With a prefix, sorts the grouped key "prefix.fieldName" whose field name has no dots.
   */
  public Bson getSort(String prefix) {
    return prefix.isEmpty() ? getSort() : type.getSort(prefix + "." + fieldName.replace(".", ""));
  }
}

/*
 * Filters joined by one operator. Custom serializers read and write the operator, and the test
 * expects lower-case names such as "or" in the JSON.
 */
package org.solnovex.mongo.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.solnovex.mongo.model.serialize.StepFilterOperatorDeserializer;
import org.solnovex.mongo.model.serialize.StepFilterOperatorSerializer;

/**
 * Filters combined by one operator.
 */
public class StepFilterGroup {

  @JsonSerialize(using = StepFilterOperatorSerializer.class)
  @JsonDeserialize(using = StepFilterOperatorDeserializer.class)
  private StepFilterOperator type;

  /**
   * Starts empty, so a group without a filters key still streams cleanly in getAllFilters.
   */
  private List<MongoStepFilter> filters = new ArrayList<>();

  public StepFilterOperator getType() {
    return type;
  }

  public List<MongoStepFilter> getFilters() {
    return filters;
  }
}

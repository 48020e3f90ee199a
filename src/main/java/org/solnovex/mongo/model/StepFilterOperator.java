/*
 * Maps a group's operator to the driver's Filters.and or Filters.or, which take the group's built
 * Bson filters as one list.
 */
package org.solnovex.mongo.model;

import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.function.Function;

import org.bson.conversions.Bson;

/**
 * Combines the filters of a group.
 */
public enum StepFilterOperator {
  AND(Filters::and),
  OR(Filters::or);

  private final Function<List<Bson>, Bson> operatorFunction;

  StepFilterOperator(Function<List<Bson>, Bson> operatorFunction) {
    this.operatorFunction = operatorFunction;
  }

  public Function<List<Bson>, Bson> getOperatorFunction() {
    return operatorFunction;
  }
}

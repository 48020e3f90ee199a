/*
 * Each constant holds a function that builds a driver accumulator from the output field name and
 * the source field.
 */
package org.solnovex.mongo.model;

import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.BsonField;

import java.util.function.BiFunction;

/**
 * The accumulator of a group, from the output field name and the source field.
 */
public enum StepGroupType {
  /**
   * Ignores sourceField and sums the constant 1, so each document adds one to its group's count.
   */
  COUNT((fieldName, sourceField) -> Accumulators.sum(fieldName, 1)),
  /**
   * A "$" prefix turns the source into a field reference, for example "price" into "$price".
   */
  SUM((fieldName, sourceField) -> Accumulators.sum(fieldName, "$" + sourceField)),
  AVG((fieldName, sourceField) -> Accumulators.avg(fieldName, "$" + sourceField)),
  MIN((fieldName, sourceField) -> Accumulators.min(fieldName, "$" + sourceField)),
  MAX((fieldName, sourceField) -> Accumulators.max(fieldName, "$" + sourceField));

  private final BiFunction<String, String, BsonField> operatorFunction;

  StepGroupType(BiFunction<String, String, BsonField> operatorFunction) {
    this.operatorFunction = operatorFunction;
  }

  public BsonField getOperator(String fieldName, String sourceField) {
    return operatorFunction.apply(fieldName, sourceField);
  }
}

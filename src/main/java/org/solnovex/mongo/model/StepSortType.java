/*
 * Maps a sort direction to the driver's ascending or descending sort on a field name given at call
 * time.
 */
package org.solnovex.mongo.model;

import com.mongodb.client.model.Sorts;

import java.util.function.Function;

import org.bson.conversions.Bson;

/**
 * The direction of a sort.
 */
public enum StepSortType {
  ASC(fieldName -> Sorts.ascending(fieldName)),
  DESC(fieldName -> Sorts.descending(fieldName));

  private final Function<String, Bson> sortFunction;

  StepSortType(Function<String, Bson> sortFunction) {
    this.sortFunction = sortFunction;
  }

  public Bson getSort(String fieldName) {
    return sortFunction.apply(fieldName);
  }
}

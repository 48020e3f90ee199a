/*
 * Declares one method that exposes all of an object's MongoStepFilter instances as a single
 * stream.
 */
package org.solnovex.mongo.model;

import java.util.stream.Stream;

public interface HasStepFilters {

  Stream<MongoStepFilter> getAllFilters();
}

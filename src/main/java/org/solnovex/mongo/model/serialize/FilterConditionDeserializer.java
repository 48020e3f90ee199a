/*
 * Reads a FilterCondition from a JSON string by upper-casing its text and looking up the constant
 * by name, so "gte" and "GTE" both give GTE.
 */
package org.solnovex.mongo.model.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.solnovex.mongo.model.FilterCondition;

public class FilterConditionDeserializer extends JsonDeserializer<FilterCondition> {

  @Override
  public FilterCondition deserialize(
      JsonParser jsonParser,
      DeserializationContext deserializationContext) throws IOException {
    // An unknown name makes valueOf throw IllegalArgumentException rather than a Jackson mapping
    // error.
    return FilterCondition.valueOf(jsonParser.getText().toUpperCase());
  }
}

/*
 * Reads a StepSortType from a JSON string by upper-casing its text and looking up the constant by
 * name, so input in any letter case resolves.
 */
package org.solnovex.mongo.model.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.solnovex.mongo.model.StepSortType;

public class StepSortTypeDeserializer extends JsonDeserializer<StepSortType> {

  @Override
  public StepSortType deserialize(
      JsonParser jsonParser,
      DeserializationContext deserializationContext) throws IOException {
    // An unknown name makes valueOf throw IllegalArgumentException rather than a Jackson mapping
    // error.
    return StepSortType.valueOf(jsonParser.getText().toUpperCase());
  }
}

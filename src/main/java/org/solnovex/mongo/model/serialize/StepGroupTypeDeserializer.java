/*
 * Reads a StepGroupType from a JSON string by upper-casing its text and looking up the constant by
 * name, so input in any letter case resolves.
 */
package org.solnovex.mongo.model.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.solnovex.mongo.model.StepGroupType;

public class StepGroupTypeDeserializer extends JsonDeserializer<StepGroupType> {

  @Override
  public StepGroupType deserialize(
      JsonParser jsonParser,
      DeserializationContext deserializationContext) throws IOException {
    // An unknown name makes valueOf throw IllegalArgumentException rather than a Jackson mapping
    // error.
    return StepGroupType.valueOf(jsonParser.getText().toUpperCase());
  }
}

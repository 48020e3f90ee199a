/*
 * Writes a StepGroupType as its toString text in lower case, the form StepGroupTypeDeserializer
 * upper-cases and looks up again.
 */
package org.solnovex.mongo.model.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.solnovex.mongo.model.StepGroupType;

public class StepGroupTypeSerializer extends JsonSerializer<StepGroupType> {

  @Override
  public void serialize(
      StepGroupType stepGroupType,
      JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    // The round trip holds only while toString returns the constant name, because the deserializer
    // resolves through valueOf.
    jsonGenerator.writeString(stepGroupType.toString().toLowerCase());
  }
}

/*
 * Writes a FilterCondition as its lower-case constant name, for example GTE as "gte", the form
 * FilterConditionDeserializer reads back.
 */
package org.solnovex.mongo.model.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.solnovex.mongo.model.FilterCondition;

public class FilterConditionSerializer extends JsonSerializer<FilterCondition> {

  @Override
  public void serialize(
      FilterCondition filterCondition,
      JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider) throws IOException {
    // toString gives the constant name here, since FilterCondition does not override it.
    jsonGenerator.writeString(filterCondition.toString().toLowerCase());
  }
}

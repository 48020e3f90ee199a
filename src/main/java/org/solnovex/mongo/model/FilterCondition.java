/*
 * Maps each filter condition to a function that turns a MongoStepFilter's field name and value
 * into a MongoDB filter Bson; getFilter only applies the constant's function. Conditions that need
 * a non-string operand first convert the raw value through a FlowTransformFactory transform.
 */
package org.solnovex.mongo.model;

import com.mongodb.client.model.Filters;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;
import org.solnovex.core.factory.FlowTransformFactory;

public enum FilterCondition {
  GT(filter -> Filters.gt(filter.getFieldName(), filter.getFieldValue())),
  GTE(filter -> Filters.gte(filter.getFieldName(), filter.getFieldValue())),
  /**
   * The FILTER_BOOLEAN transform turns the value into the boolean operand of exists.
   */
  EXISTS(filter -> Filters.exists(filter.getFieldName(),
      FlowTransformFactory.FILTER_BOOLEAN.get().transform(filter.getFieldValue()))),
  LT(filter -> Filters.lt(filter.getFieldName(), filter.getFieldValue())),
  LTE(filter -> Filters.lte(filter.getFieldName(), filter.getFieldValue())),
  NE(filter -> Filters.ne(filter.getFieldName(), filter.getFieldValue())),
  /**
   * IN converts the value through the integer-set transform, while NIN uses the string-set
   * transform, so the two compare against differently typed elements.
   */
  IN(filter -> Filters.in(filter.getFieldName(),
      FlowTransformFactory.FILTER_SET_OF_INTEGER.get()
          .transform(filter.getFieldValue()))),
  NIN(filter -> Filters.nin(filter.getFieldName(),
      FlowTransformFactory.FILTER_SET_OF_STRING.get()
          .transform(filter.getFieldValue()))),
  SIZE(filter -> Filters
      .size(filter.getFieldName(),
          FlowTransformFactory.FILTER_INTEGER.get()
              .transform(filter.getFieldValue()))),
  /**
   * The value is compiled as a case-insensitive regex, so characters such as "." or "(" keep their
   * regex meaning, and a malformed value throws PatternSyntaxException when the filter is built.
   */
  REGEX(
      filter -> Filters.regex(
        filter.getFieldName(),
        Pattern.compile(
            Optional.ofNullable(filter.getFieldValue()).map(String::valueOf).orElse(StringUtils.EMPTY),
            Pattern.CASE_INSENSITIVE
        )
      )
  ),
  /**
   * Values whose string form is "true" or "false" in any case, such as "TRUE" or Boolean.FALSE,
   * match as booleans; any other value is compared as a String and must already be one.
   */
  EQ(filter -> {
    if (StringUtils.equalsAnyIgnoreCase(String.valueOf(filter.getFieldValue()), "true", "false")) {
      Boolean eqValue = FlowTransformFactory.FILTER_BOOLEAN.get()
          .transform(filter.getFieldValue());
      return Filters.eq(filter.getFieldName(), eqValue);
    } else {
      return Filters.eq(filter.getFieldName(), (String) filter.getFieldValue());
    }
  });


  private final Function<MongoStepFilter, Bson> filterFunction;


  FilterCondition(Function<MongoStepFilter, Bson> filterFunction) {
    this.filterFunction = filterFunction;
  }

  public Bson getFilter(MongoStepFilter filter) {
    return this.filterFunction.apply(filter);
  }
}

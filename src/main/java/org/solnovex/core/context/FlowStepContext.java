package org.solnovex.core.context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solnovex.core.model.step.FlowGroup;
import org.solnovex.core.model.step.FlowStepData;

/**
 * The context a step's filters read their values from.
 */
public class FlowStepContext {

  /**
   * A template "${stepId.fieldName}" in a filter value.
   */
  public static final Pattern TEMPLATE = Pattern.compile("\\$\\{([^.}]+)\\.([^}]+)}");

  private final FlowPackageContext stepPackageContext;

  public FlowStepContext(FlowPackageContext stepPackageContext, FlowGroup stepGroup,
      FlowStepData step) {
    this.stepPackageContext = stepPackageContext;
  }

  /**
   * Replaces each template with the cached values of that step's key field, joined by commas; a
   * value that is not a string is returned as it is.
   */
  public Object resolve(Object value) {
    if (!(value instanceof String)) {
      return value;
    }
    return TEMPLATE.matcher((String) value).replaceAll(template -> Matcher.quoteReplacement(
        stepPackageContext.getKeyValues(template.group(1), template.group(2)).stream()
            .map(String::valueOf).collect(Collectors.joining(","))));
  }
}

package org.solnovex.core.factory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Transforms that turn a filter value into the type its condition needs.
 */
public final class FlowTransformFactory<T> {

  public static final FlowTransformFactory<Boolean> FILTER_BOOLEAN =
      new FlowTransformFactory<>(value -> Boolean.valueOf(String.valueOf(value).trim()));

  public static final FlowTransformFactory<Integer> FILTER_INTEGER =
      new FlowTransformFactory<>(value -> value instanceof Number ? ((Number) value).intValue()
          : Integer.valueOf(String.valueOf(value).trim()));

  public static final FlowTransformFactory<Set<Integer>> FILTER_SET_OF_INTEGER =
      new FlowTransformFactory<>(value -> items(value).map(Integer::valueOf)
          .collect(Collectors.toCollection(LinkedHashSet::new)));

  public static final FlowTransformFactory<Set<String>> FILTER_SET_OF_STRING =
      new FlowTransformFactory<>(value -> items(value)
          .collect(Collectors.toCollection(LinkedHashSet::new)));

  private final FlowTransform<T> transform;

  private FlowTransformFactory(FlowTransform<T> transform) {
    this.transform = transform;
  }

  public FlowTransform<T> get() {
    return transform;
  }

  /**
   * The items of a JSON list, or of a comma-separated string, trimmed; empty ones are skipped.
   */
  private static Stream<String> items(Object value) {
    Stream<?> items = value instanceof Collection ? ((Collection<?>) value).stream()
        : Stream.of(String.valueOf(value).split(","));
    return items.map(item -> String.valueOf(item).trim()).filter(item -> !item.isEmpty());
  }

  /**
   * Turns a value into a T.
   */
  public interface FlowTransform<T> {

    T transform(Object value);
  }
}

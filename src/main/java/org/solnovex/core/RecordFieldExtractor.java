package org.solnovex.core;

import java.util.List;
import java.util.Map;

/**
 * Reads a value from a record by a dot-separated path; a part "[n]" takes item n of a list.
 */
public class RecordFieldExtractor {

  /**
   * Returns null when a part of the path, or a list index, is missing.
   */
  public Object getValue(Map<String, Object> record, String path) {
    Object value = record;
    for (String part : path.split("\\.")) {
      if (value instanceof Map) {
        value = ((Map<?, ?>) value).get(part);
      } else if (value instanceof List && part.matches("\\[\\d+]")) {
        List<?> list = (List<?>) value;
        int index = Integer.parseInt(part.substring(1, part.length() - 1));
        value = index < list.size() ? list.get(index) : null;
      } else {
        return null;
      }
    }
    return value;
  }
}

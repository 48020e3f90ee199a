package org.solnovex.core;

import java.util.LinkedHashMap;

/**
 * One record read by a step: field name to value, in the order of the step's fields.
 */
public class ExtractedRecord extends LinkedHashMap<String, Object> {
}

/*
 * Holds the caches of one package run, keyed by step id: whole records in the order they are
 * added, and per-key lists of primary-key values that templates of later steps read back. Both
 * maps fill lazily on the first add and nothing is removed, so a read for an unknown step gets an
 * empty list rather than null.
 */
package org.solnovex.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solnovex.core.ExtractedRecord;
import org.solnovex.core.model.step.FlowStepData;

/**
 * The shared state of one package run: the records and primary-key values of its steps.
 */
public class FlowPackageContext {

  /**
   * Ids of the steps that other steps read.
   */
  private final Set<String> stepDependencies = new HashSet<>();

  private final Map<String, List<ExtractedRecord>> records = new HashMap<>();

  /**
   * Step id to record key to every value added under it; duplicates are kept, so a value added
   * twice appears twice in the joined template text.
   */
  private final Map<String, Map<String, List<Object>>> keyValues = new HashMap<>();

  public Set<String> getStepDependencies() {
    return stepDependencies;
  }

  public void addRecordInCache(FlowStepData step, ExtractedRecord record) {
    records.computeIfAbsent(step.getId(), id -> new ArrayList<>()).add(record);
  }

  public void addRecordInCache(FlowStepData step, String key, Object value) {
    keyValues.computeIfAbsent(step.getId(), id -> new HashMap<>())
        .computeIfAbsent(key, name -> new ArrayList<>()).add(value);
  }

  public List<ExtractedRecord> getRecords(String stepId) {
    return records.getOrDefault(stepId, List.of());
  }

  /**
   * Falls back at both levels, so a known step with an unknown key also gives an empty immutable
   * list.
   */
  public List<Object> getKeyValues(String stepId, String key) {
    return keyValues.getOrDefault(stepId, Map.of()).getOrDefault(key, List.of());
  }
}

package org.solnovex.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solnovex.core.model.step.FlowStepData;

/**
 * A step that reads a MongoDB collection: a find, or an aggregation when it has a group.
 */
public class MongoStep extends FlowStepData implements HasStepFilters {

  /**
   * The name of the environment the step reads from.
   */
  private String environment;

  /**
   * Zero or less reads every match.
   */
  private Integer limit = 0;

  private List<StepSort> sort = new ArrayList<>();

  /**
   * Null for a find.
   */
  private StepGroup group;

  private List<StepFilterGroup> filterGroups = new ArrayList<>();

  public String getEnvironment() {
    return environment;
  }

  public Integer getLimit() {
    return limit;
  }

  public List<StepSort> getSort() {
    return sort;
  }

  public StepGroup getGroup() {
    return group;
  }

  public List<StepFilterGroup> getFilterGroups() {
    return filterGroups;
  }

  @JsonIgnore
  @Override
  public Stream<MongoStepFilter> getAllFilters() {
    return filterGroups.stream().flatMap(group -> group.getFilters().stream());
  }
}

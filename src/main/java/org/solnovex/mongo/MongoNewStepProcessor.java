/*
 * Reads documents from a MongoDB collection for a flow step, either as a find query or, when the
 * step has a group, as an aggregation pipeline. getConnection wraps a MongoTemplate whose client
 * is cached per URI. process unpacks that template and the environment's collection name, builds
 * the filter, sort and projection from the step, and hands them to retrieveData, which picks the
 * query form. Clients stay in the shared map until destroy closes them.
 */
package org.solnovex.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.solnovex.core.DataProviderException;
import org.solnovex.core.connection.EnvironmentConnection;
import org.solnovex.core.context.FlowNewStepContext;
import org.solnovex.core.context.FlowStepContext;
import org.solnovex.core.processor.FlowStepDataProcessor;
import org.solnovex.mongo.model.MongoEnvironment;
import org.solnovex.mongo.model.MongoStep;
import org.solnovex.mongo.model.StepSort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.dao.DataAccessException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * As a Spring bean implementing DisposableBean, this processor has destroy called on context
 * shutdown, which is what releases the cached clients.
 */
@Component
public class MongoNewStepProcessor implements FlowStepDataProcessor<MongoEnvironment, MongoStep>,
    DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(MongoNewStepProcessor.class);

  /**
   * One client a URI, shared by the connections made from it, and closed by destroy.
   */
  private final Map<String, MongoClient> clients = new ConcurrentHashMap<>();

  @Override
  public EnvironmentConnection getConnection(MongoEnvironment environmentItemSettings) {
    // Connections to the same URI share one MongoClient, which destroy closes.
    return new EnvironmentConnection(mongoTemplate(environmentItemSettings),
        environmentItemSettings);
  }

  /**
   * Returns null rather than an empty iterator when connection is null, after logging the step's
   * environment, so callers must check for null. Only DataAccessException is wrapped in
   * DataProviderException; other runtime exceptions pass through unchanged.
   */
  public Iterator<Document> process(FlowNewStepContext<MongoStep> flowStepContext,
      EnvironmentConnection connection) {
    Iterator<Document> iterator = null;
    if (connection != null) {
      try {
        // Both casts assume the connection came from getConnection of this class; any other
        // settings or template type throws ClassCastException here.
        MongoEnvironment mongoEnvironment = (MongoEnvironment) connection.getEnvironmentItemSettings();
        MongoTemplate mongoTemplate = (MongoTemplate) connection.getConnectionTemplate();
        MongoCollection<Document> collection = mongoTemplate
            .getCollection(mongoEnvironment.getCollection());

        // Rebuilds a FlowStepContext from the new context's package context, group and step,
        // because the filter transforms in buildAggregateFilter take that type.
        final FlowStepContext stepContext = new FlowStepContext(
            flowStepContext.getStepPackageContext(),
            flowStepContext.getStepGroup(),
            flowStepContext.getStep());

        // All three are built up front, though the aggregation path uses only the filter and
        // rebuilds its sort from the step.
        Bson filter = buildAggregateFilter(flowStepContext.getStep(), stepContext);
        Bson sort = buildFindSorts(flowStepContext.getStep());
        Bson projection = buildProjection(flowStepContext.getStep());

        iterator = retrieveData(flowStepContext.getStep(),
            collection, filter, projection, sort,
            flowStepContext.getStep().getLimit()).iterator();
      } catch (DataAccessException e) {
        throw new DataProviderException("Data Provider Exception", e);
      }
    } else {
      logger.error("Error: couldn't find connection for environment: {}",
          flowStepContext.getStep().getEnvironment());
    }
    return iterator;
  }


  /**
   * Builds the stages match, then group, then an optional sort, so the group sees only filtered
   * documents. The group key maps each field id with its dots removed to a $-path; for example,
   * field id "address.city" gives key "addresscity" with value "$address.city".
   */
  private List<Bson> buildGroupPipeline(MongoStep step, Bson filter) {
    Document aggregateFields = new Document();
    step.getFields().forEach(field -> {
      String fieldName = field.getId().replace(".", "");
      String fieldKey = "$".concat(field.getId());
      aggregateFields.append(fieldName, fieldKey);
    });
    BsonField aggregator = step.getGroup().getGroupOperator();

    List<Bson> aggregatedParams = new ArrayList<>();
    aggregatedParams.add(Aggregates.match(filter));
    aggregatedParams.add(Aggregates.group(aggregateFields, aggregator));
    // getSort() must not be null here; an empty list adds no sort stage.
    if (!step.getSort().isEmpty()) {
      aggregatedParams.add(Aggregates.sort(getAggregatedSorts(step)));
    }
    return aggregatedParams;
  }

  /**
   * Each StepSort contributes its own sort in list order, and orderBy gives earlier entries
   * precedence; an empty list yields an empty sort document.
   */
  private Bson buildFindSorts(MongoStep step) {
    List<Bson> sorts = step.getSort().stream().map(StepSort::getSort).collect(Collectors.toList());
    return Sorts.orderBy(sorts);
  }

  /**
   * The group stage puts every step field under _id (see buildGroupPipeline), so each sort gets
   * the "_id" prefix unless its field name equals the group's field name, ignoring case. For
   * example, with group field "total", sorts on "city" and "TOTAL" call getSort("_id") and getSort
   * with an empty prefix.
   */
  private Bson getAggregatedSorts(MongoStep step) {
    String prefix = "_id";
    String groupName = step.getGroup().getFieldName();
    List<Bson> sorts = step.getSort().stream()
        .map(sort -> {
          String currentPrefix =
              sort.getFieldName().equalsIgnoreCase(groupName) ? StringUtils.EMPTY : prefix;
          return sort.getSort(currentPrefix);
        })
        .collect(Collectors.toList());
    return Sorts.orderBy(sorts);
  }

  /**
   * Cuts each field id at the first ".[", so a path into an array element projects its whole
   * parent; for example, "items.[0].name" includes "items". Only the find path applies this
   * projection.
   */
  private Bson buildProjection(MongoStep step) {
    List<String> ids = step.getFields().stream().map(field -> {
      if (field.getId().contains(".[")) {
        return field.getId().substring(0, field.getId().indexOf(".["));
      } else {
        return field.getId();
      }
    }).collect(Collectors.toList());
    return Projections.fields(
        Projections.include(ids)
    );
  }

  /**
   * Each filter group becomes one Bson: every filter first resolves its value with
   * processValueFromTransform, then its condition builds the Bson, and the group type's operator
   * function combines them. Two or more groups are joined with or, and a single group is wrapped
   * in and.
   */
  private Bson buildAggregateFilter(MongoStep step, FlowStepContext stepContext) {
    List<Bson> filterGroups = new ArrayList<>();
    step.getFilterGroups().forEach(group -> {
      Bson groupedFilter = group.getType().getOperatorFunction()
          .apply(group.getFilters().stream().map(filter -> {
            filter.processValueFromTransform(stepContext); //process templates and transforms
            return filter.getCondition().getFilter(filter); //build filter
          }).collect(Collectors.toList()));
      filterGroups.add(groupedFilter);
    });
    return filterGroups.size() > 1 ? Filters.or(filterGroups) : Filters.and(filterGroups);
  }

  /**
   * A non-null group selects the aggregation pipeline, where the projection, sort and limit
   * arguments go unused. allowDiskUse lets large sorts or groups spill to disk, and
   * noCursorTimeout stops the server from closing an idle find cursor, so it stays open until
   * exhausted or closed.
   */
  private Iterable<Document> retrieveData(
      MongoStep step,
      MongoCollection<Document> collection, Bson filter, Bson projection, Bson sort, Integer limit
  ) {
    if (step.getGroup() != null) {
      List<Bson> groupPipeline = buildGroupPipeline(step, filter);
      return collection.aggregate(groupPipeline)
          .allowDiskUse(true);
    } else {
      FindIterable<Document> findResults = collection
          .find(filter)
          .projection(projection)
          .sort(sort)
          .allowDiskUse(true)
          .noCursorTimeout(true);
      // A limit of zero or below applies no limit.
      if (limit > 0) {
        findResults.limit(limit);
      }
      return findResults;
    }
  }

  /**
   * Clearing the map after closing means a later getConnection creates a fresh client instead of
   * reusing a closed one.
   */
  @Override
  public void destroy() {
    clients.values().forEach(MongoClient::close);
    clients.clear();
  }

  /**
   * computeIfAbsent on the ConcurrentHashMap creates at most one client per URI string, even under
   * concurrent calls. URIs that differ only in text, such as option order, get separate clients.
   */
  private MongoClient mongoClient(MongoEnvironment settings) {
    return clients.computeIfAbsent(settings.getUri(), MongoClients::create);
  }

  /**
   * A new template is created on each call, but every template for a URI shares the cached client;
   * the database name comes from each environment.
   */
  private MongoTemplate mongoTemplate(MongoEnvironment settings) {
    return new MongoTemplate(mongoClient(settings), settings.getDatabase());
  }
}

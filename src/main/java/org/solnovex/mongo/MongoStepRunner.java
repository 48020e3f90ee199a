package org.solnovex.mongo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.bson.Document;
import org.solnovex.core.ExtractedRecord;
import org.solnovex.core.connection.EnvironmentConnection;
import org.solnovex.core.context.FlowNewStepContext;
import org.solnovex.core.context.FlowPackageContext;
import org.solnovex.core.context.FlowStepContext;
import org.solnovex.core.model.step.FlowGroup;
import org.solnovex.mongo.model.MongoEnvironment;
import org.solnovex.mongo.model.MongoStep;

/**
 * Runs the steps of a steps JSON file, in order, against the environments of an environments
 * JSON file, and prints the records each step caches: the part of the flow engine that this
 * plug-in needs.
 */
public class MongoStepRunner {

  /**
   * Arguments: the environments file (name to {"uri", "database", "collection"}) and the steps
   * file (an array of steps).
   */
  public static void main(String[] args) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    Map<String, MongoEnvironment> environments =
        mapper.readValue(new File(args[0]), new TypeReference<Map<String, MongoEnvironment>>() { });
    List<MongoStep> steps =
        mapper.readValue(new File(args[1]), new TypeReference<List<MongoStep>>() { });

    MongoNewStepProcessor processor = new MongoNewStepProcessor();
    Map<String, EnvironmentConnection> connections = new HashMap<>();
    environments.forEach((name, environment) ->
        connections.put(name, processor.getConnection(environment)));

    FlowPackageContext packageContext = new FlowPackageContext();
    FlowGroup group = new FlowGroup();
    // A step that a filter of another step reads by template is a dependency of the package.
    steps.forEach(step -> step.getAllFilters().forEach(filter -> {
      Matcher template = FlowStepContext.TEMPLATE.matcher(String.valueOf(filter.getValue()));
      while (template.find()) {
        packageContext.getStepDependencies().add(template.group(1));
      }
    }));

    MongoDataProvider dataProvider = new MongoDataProvider();
    for (MongoStep step : steps) {
      FlowStepContext stepContext = new FlowStepContext(packageContext, group, step);
      Iterator<Document> documents = processor.process(
          new FlowNewStepContext<>(packageContext, group, step),
          connections.get(step.getEnvironment()));
      if (documents != null) {
        documents.forEachRemaining(document ->
            dataProvider.saveRecord(step, document, stepContext, packageContext));
      }
      for (ExtractedRecord record : packageContext.getRecords(step.getId())) {
        System.out.println(step.getId() + " " + mapper.writeValueAsString(record));
      }
    }

    processor.destroy();
  }
}

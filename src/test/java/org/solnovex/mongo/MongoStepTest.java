/*
 * Runs the step processor, data provider, JSON model and runner against an in-memory MongoDB
 * server started once for the class. Setup binds the server, builds one shared connection from an
 * environment JSON string and inserts the documents of stubs/people.json into flow.people. Each
 * test then builds steps from single-quoted JSON and checks the documents returned, the records
 * cached or the lines printed. All tests share the static processor and connection, so they depend
 * on setup having run.
 */
package org.solnovex.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solnovex.core.connection.EnvironmentConnection;
import org.solnovex.core.context.FlowNewStepContext;
import org.solnovex.core.context.FlowPackageContext;
import org.solnovex.core.model.step.FlowGroup;
import org.solnovex.mongo.model.MongoEnvironment;
import org.solnovex.mongo.model.MongoStep;
import org.solnovex.mongo.model.StepSortType;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Runs steps against mongo-java-server in-process, loaded with the stand-in's sample data.
 */
class MongoStepTest {

  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * destroy is called only on a separate instance, never on this shared one.
   */
  private static final MongoNewStepProcessor processor = new MongoNewStepProcessor();

  private static MongoServer server;

  /**
   * Environment JSON holding the server's connection string, reused by the destroy test and the
   * runner test.
   */
  private static String environment;

  private static EnvironmentConnection connection;

  @BeforeAll
  static void startServer() throws Exception {
    server = new MongoServer(new MemoryBackend());
    // The connection string is known only once the server is bound, so the environment JSON is
    // built at runtime.
    environment = json("{'uri': '" + server.bindAndGetConnectionString()
        + "', 'database': 'flow', 'collection': 'people'}");
    connection = processor.getConnection(mapper.readValue(environment, MongoEnvironment.class));
    // Wrapping the file's array in an object lets Document.parse read it, since parse needs a
    // top-level document. The relative path resolves against the working directory.
    String documents = "{\"documents\": " + Files.readString(Path.of("stubs/people.json")) + "}";
    ((MongoTemplate) connection.getConnectionTemplate()).getCollection("people")
        .insertMany(Document.parse(documents).getList("documents", Document.class));
  }

  @AfterAll
  static void stopServer() {
    server.shutdownNow();
  }

  /**
   * Every apostrophe becomes a double quote, so test values cannot contain one.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }

  private static MongoStep step(String text) throws Exception {
    return mapper.readValue(json(text), MongoStep.class);
  }

  /**
   * Uses a fresh package context on each call; if process returned null, forEachRemaining would
   * throw NullPointerException.
   */
  private static List<Document> process(MongoStep step) {
    List<Document> documents = new ArrayList<>();
    processor.process(new FlowNewStepContext<>(new FlowPackageContext(), new FlowGroup(), step),
        connection).forEachRemaining(documents::add);
    return documents;
  }

  /**
   * A find of "name", sorted by num ascending, with the given filter as the only member of an AND
   * group; it returns the names in that order.
   */
  private static List<Object> names(String filter) throws Exception {
    return process(step("{'id': 'names', 'fields': [{'id': 'name'}], 'sort': [{'fieldName': 'num',"
        + " 'type': 'asc'}], 'filterGroups': [{'type': 'and', 'filters': [" + filter + "]}]}"))
        .stream().map(document -> document.get("name")).collect(Collectors.toList());
  }

  @Test
  void findStepOrsItsGroupsThenSortsLimitsAndProjects() throws Exception {
    // Two groups: active and num >= 3 with AND, and a name regex "^b" in an OR group.
    List<Document> documents = process(step("{'id': 'find', 'limit': 2,"
        + " 'fields': [{'id': 'num'}, {'id': 'items.[0].name'}],"
        + " 'sort': [{'fieldName': 'num', 'type': 'asc'}], 'filterGroups': ["
        + "{'type': 'and', 'filters': [{'fieldName': 'active', 'condition': 'eq', 'value': 'true'},"
        + " {'fieldName': 'num', 'condition': 'gte', 'value': 3}]},"
        + "{'type': 'or', 'filters': [{'fieldName': 'name', 'condition': 'regex', 'value': '^b'}]}]}"));

    // Num 2 fails num >= 3, so it can only come from the regex group, which means the groups are
    // OR-ed; limit 2 cuts the ascending list after two.
    assertEquals(List.of(2, 3), documents.stream().map(document -> document.get("num"))
        .collect(Collectors.toList()));
    // The path "items.[0].name" still returns items as a list of documents, and the first one is
    // expected to have the name "hat".
    assertEquals("hat", documents.get(0).getList("items", Document.class).get(0).get("name"));
    // "name" is not a step field, so the projection drops it even though a filter reads it.
    assertFalse(documents.get(0).containsKey("name"));
  }

  @Test
  void groupedStepCountsByNestedFieldSortedByCountThenKey() throws Exception {
    // Counts documents with num >= 1 per address.city, then sorts by total descending and by city
    // ascending.
    List<Document> documents = process(step("{'id': 'cities',"
        + " 'fields': [{'id': 'address.city'}, {'id': 'total'}],"
        + " 'group': {'fieldName': 'total', 'type': 'count'}, 'sort': [{'fieldName': 'total',"
        + " 'type': 'desc'}, {'fieldName': 'address.city', 'type': 'asc'}], 'filterGroups': "
        + "[{'type': 'and', 'filters': [{'fieldName': 'num', 'condition': 'gte', 'value': 1}]}]}"));

    // Grouped keys sit under _id with the dots taken out of the path, so address.city is read as
    // "addresscity"; the tie on count 1 puts Lima before Rome.
    assertEquals(List.of("Oslo 2", "Lima 1", "Rome 1"), documents.stream()
        .map(document -> document.get("_id", Document.class).get("addresscity") + " "
            + document.get("total")).collect(Collectors.toList()));
  }

  @Test
  void connectionsShareAClientThatDestroyClosesAndNoConnectionReturnsNull() throws Exception {
    // A separate processor, so destroy does not touch the shared one.
    MongoNewStepProcessor own = new MongoNewStepProcessor();
    MongoEnvironment settings = mapper.readValue(environment, MongoEnvironment.class);
    List<MongoTemplate> templates = List.of(
        (MongoTemplate) own.getConnection(settings).getConnectionTemplate(),
        (MongoTemplate) own.getConnection(settings).getConnectionTemplate());
    own.destroy();

    // Both templates, made by two getConnection calls, are expected to fail after a single
    // destroy.
    templates.forEach(template -> assertThrows(IllegalStateException.class,
        () -> template.getCollection("people").countDocuments()));
    // A null connection, which is what the runner passes for an unknown environment name, makes
    // process return null instead of throwing.
    assertNull(processor.process(new FlowNewStepContext<>(new FlowPackageContext(),
        new FlowGroup(), step("{'id': 'lost', 'environment': 'nowhere'}")), null));
  }

  @Test
  void buildCachesRecordsAndKeys() throws Exception {
    FlowPackageContext context = new FlowPackageContext();
    // Only "used" and "cities" are dependencies, so "unused", which sets ignoreIfNeverUsed, caches
    // no records.
    context.getStepDependencies().addAll(List.of("used", "cities"));
    // The shared tail of three steps: ignoreIfNeverUsed, num <= 2 ascending, and address.city
    // renamed "city". It is left open so each step appends its own fields.
    String step = "'ignoreIfNeverUsed': true, 'sort': [{'fieldName': 'num', 'type': 'asc'}],"
        + " 'filterGroups': [{'type': 'and', 'filters': [{'fieldName': 'num', 'condition': 'lte',"
        + " 'value': 2}]}], 'fields': [{'id': 'address.city', 'name': 'city'}, ";
    for (String text : List.of("{'id': 'used', " + step + "{'id': 'num', 'name': 'key',"
        + " 'primaryKey': true}, {'id': 'name', 'name': 'label', 'format': 'Name: %s'},"
        + " {'id': 'items.[1].name', 'name': 'second'}]}",
        "{'id': 'unused', " + step + "{'id': 'num', 'name': 'key', 'primaryKey': true}]}",
        "{'id': 'cities', " + step + "{'id': 'total'}], 'group': {'fieldName': 'total', 'type':"
        + " 'count'}}")) {
      // Each step gets a new provider, configured through chained setters before build.
      new MongoDataProvider().setConnection(connection).setStepPackageContext(context)
          .setStep(step(text)).setStepGroup(new FlowGroup()).build();
    }

    // Record keys keep field order and the renamed names; "Name: %s" gives "Name: Ann", and a
    // missing second item gives null instead of dropping the key.
    assertEquals(mapper.readValue(json("[{'city': 'Oslo', 'key': 1, 'label': 'Name: Ann', "
        + "'second': 'cup'}, {'city': 'Rome', 'key': 2, 'label': 'Name: Bob', 'second': null}]"),
        List.class), context.getRecords("used"));
    assertTrue(context.getRecords("unused").isEmpty());
    // Primary-key values are still kept for templates even when the records are not.
    assertEquals(List.of(1, 2), context.getKeyValues("unused", "key"));
    // Sorted before comparing, so the check does not depend on the order the groups come back in.
    assertEquals(List.of("Oslo", "Rome"), context.getRecords("cities").stream()
        .map(record -> record.get("city")).sorted().collect(Collectors.toList()));
  }

  @Test
  void filterConditions() throws Exception {
    // "Ann, Bob" is expected to be split on commas and trimmed into two names.
    assertEquals(List.of("Cid", "Dee"),
        names("{'fieldName': 'name', 'condition': 'nin', 'value': 'Ann, Bob'}"));
    // The string "TRUE" is expected to match documents whose active field is boolean true.
    assertEquals(List.of("Ann", "Cid", "Dee"),
        names("{'fieldName': 'active', 'condition': 'eq', 'value': 'TRUE'}"));
    assertEquals(List.of("Cid"), names("{'fieldName': 'name', 'condition': 'regex', 'value': 'C'}"));
    // "2" is expected to be read as a number of array items.
    assertEquals(List.of("Ann", "Dee"),
        names("{'fieldName': 'items', 'condition': 'size', 'value': '2'}"));
    // Matches only documents whose items array has a first element.
    assertEquals(List.of("Ann", "Bob", "Dee"),
        names("{'fieldName': 'items.0', 'condition': 'exists', 'value': 'true'}"));
    // "1, 2" must become integers to match the numeric num field.
    assertEquals(List.of("Ann", "Bob"),
        names("{'fieldName': 'num', 'condition': 'in', 'value': '1, 2'}"));
  }

  @Test
  void stepJsonReadsAndWritesLowerCaseNames() throws Exception {
    String text = "{'id': 's', 'sort': [{'fieldName': 'num', 'type': 'desc'}], 'group': "
        + "{'fieldName': 'total', 'type': 'count'}, 'filterGroups': [{'type': 'or', 'filters': "
        + "[{'fieldName': 'num', 'condition': 'gte', 'value': 1}]}]}";
    MongoStep step = step(text);
    String written = mapper.writeValueAsString(step);

    // Lower-case "desc" is read as DESC.
    assertEquals(StepSortType.DESC, step.getSort().get(0).getType());
    // The written JSON doubles as the failure message.
    assertTrue(written.contains(json("'type':'count'")) && written.contains(json("'type':'or'"))
        && written.contains(json("'condition':'gte'")), written);
    // An unknown condition name fails deserialization instead of becoming null.
    assertThrows(JsonMappingException.class, () -> step(text.replace("gte", "like")));
  }

  @Test
  void runnerPrintsCachedRecordsAndReadsTemplatesOfEarlierSteps(@TempDir Path dir)
      throws Exception {
    // "local" is the only environment, so "lost" with environment "nowhere" gets no connection.
    Path environments = Files.writeString(dir.resolve("environments.json"),
        "{\"local\": " + environment + "}");
    // "first" sets ignoreIfNeverUsed but becomes a dependency because "second" reads ${first.num},
    // so "second" filters num in the values cached by "first".
    Path steps = Files.writeString(dir.resolve("steps.json"), json("["
        + "{'id': 'first', 'environment': 'local', 'ignoreIfNeverUsed': true, 'fields': [{'id': "
        + "'num', 'name': 'num', 'primaryKey': true}], 'filterGroups': [{'type': 'and', 'filters':"
        + " [{'fieldName': 'name', 'condition': 'regex', 'value': '^[ac]'}]}]},"
        + "{'id': 'lost', 'environment': 'nowhere', 'fields': [{'id': 'num', 'name': 'num'}]},"
        + "{'id': 'second', 'environment': 'local', 'fields': [{'id': 'name', 'name': 'name'}],"
        + " 'sort': [{'fieldName': 'num', 'type': 'desc'}], 'filterGroups': [{'type': 'and',"
        + " 'filters': [{'fieldName': 'num', 'condition': 'in', 'value': '${first.num}'}]}]}]"));
    // System.out is swapped to capture what main prints; the finally block restores it even if
    // main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      MongoStepRunner.main(new String[] {environments.toString(), steps.toString()});
    } finally {
      System.setOut(out);
    }

    // "first" prints nums 1 and 3, "lost" prints nothing, and "second" prints Cid before Ann
    // because it sorts num in descending order.
    assertEquals(List.of("first {\"num\":1}", "first {\"num\":3}", "second {\"name\":\"Cid\"}",
        "second {\"name\":\"Ann\"}"), printed.toString().lines().collect(Collectors.toList()));
  }
}

/*
 * Reads one flow step's records from a MongoDB collection and pushes each one into the shared
 * package context. The setters must be called before build, which reads the connection, step,
 * group and package context. build takes the collection from the connection's settings and builds
 * a filter, sort and projection. It runs either an aggregation pipeline, when the step has a
 * group, or a plain find. Every resulting document then goes through saveRecord, which extracts
 * and formats field values and caches the record and its primary key values.
 */
package org.solnovex.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.solnovex.core.DataProviderException;
import org.solnovex.core.ExtractedRecord;
import org.solnovex.core.FlowDataProvider;
import org.solnovex.core.RecordFieldExtractor;
import org.solnovex.core.connection.EnvironmentConnection;
import org.solnovex.core.context.FlowPackageContext;
import org.solnovex.core.context.FlowStepContext;
import org.solnovex.core.model.step.FlowGroup;
import org.solnovex.core.model.step.FlowStepData;
import org.solnovex.mongo.model.MongoEnvironment;
import org.solnovex.mongo.model.MongoStep;
import org.solnovex.mongo.model.StepSort;
import org.springframework.dao.DataAccessException;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongoDataProvider implements FlowDataProvider {

    private EnvironmentConnection connection;

    private FlowPackageContext stepPackageContext;

    private MongoStep step;

    private FlowGroup stepGroup;

    /**
     * Each setter returns this so that calls can be chained. The fields are read only later, by
     * build and retrieveData.
     */
    public MongoDataProvider setConnection(EnvironmentConnection connection) {
        this.connection = connection;
        return this;
    }

    public MongoDataProvider setStepPackageContext(FlowPackageContext stepPackageContext) {
        this.stepPackageContext = stepPackageContext;
        return this;
    }

    public MongoDataProvider setStep(MongoStep step) {
        this.step = step;
        return this;
    }

    public MongoDataProvider setStepGroup(FlowGroup stepGroup) {
        this.stepGroup = stepGroup;
        return this;
    }

    @Override
    public void build() throws DataProviderException {
        try {

            // Both casts assume the connection was opened for MongoDB. Any other settings or
            // template type throws ClassCastException, which is not wrapped below.
            MongoEnvironment mongoEnvironment = (MongoEnvironment) connection.getEnvironmentItemSettings();
            MongoTemplate mongoTemplate = (MongoTemplate) connection.getConnectionTemplate();
            MongoCollection<Document> collection = mongoTemplate.getCollection(mongoEnvironment.getCollection());
            // This context is shared by the filter value transforms and by the per-field
            // formatting in saveRecord.
            FlowStepContext stepContext = new FlowStepContext(stepPackageContext, stepGroup, step);
            Bson filter = buildAggregateFilter(step, stepContext);
            Bson sort = buildFindSorts(step);
            Bson projection = buildProjection(step);
            // The projection and sort are used only by the find branch. The grouped pipeline
            // builds its own sort and ignores the limit.
            MongoIterable<Document> result = retrieveData(collection, filter, projection, sort, step.getLimit());
            // The cursor has no server timeout, so it is closed even when a record fails.
            try (MongoCursor<Document> cursor = result.iterator()) {
                cursor.forEachRemaining(document -> saveRecord(step, document, stepContext, stepPackageContext));
            }

        } catch (DataAccessException e) {
            // Only Spring's DataAccessException is wrapped. Other runtime exceptions, including
            // any thrown from saveRecord, propagate unchanged.
            throw new DataProviderException("Data Provider Exception", e);
        }
    }

    private List<Bson> buildGroupPipeline(MongoStep step, Bson filter) {

        // PRE-GROUP AGGREGATE
        // Group key: each field id without dots, mapped to its "$" path
        Document aggregateFields = new Document();
        step.getFields().forEach(field -> {
            // For example, the id "address.city" becomes the key "addresscity" mapped to
            // "$address.city". saveRecord rebuilds the same dot-free name to read the value back.
            String fieldName = field.getId().replace(".", "");
            String fieldKey = "$" + field.getId();
            aggregateFields.append(fieldName, fieldKey);
        });

        // GROUP AGGREGATE
        BsonField aggregator = step.getGroup().getGroupOperator();
        List<Bson> aggregatedParams = new ArrayList<>();
        // Matching comes first, so only filtered documents reach the group stage.
        aggregatedParams.add(Aggregates.match(filter));
        // The composite field document becomes the group _id. The step's accumulator adds its
        // output field next to _id.
        aggregatedParams.add(Aggregates.group(aggregateFields, aggregator));

        // POST-GROUP SORT
        // Aggregate sorts applies on the _id values
        if (!step.getSort().isEmpty()) {
            aggregatedParams.add(Aggregates.sort(getAggregatedSorts(step)));
        }

        return aggregatedParams;
    }

    private Bson buildFindSorts(MongoStep step) {
        // Sort names are used as given, since find results keep the original document shape.
        List<Bson> sorts = step.getSort().stream().map(StepSort::getSort).collect(Collectors.toList());
        return Sorts.orderBy(sorts);
    }

    private Bson getAggregatedSorts(MongoStep step) {
        String prefix = "_id";
        String groupName = step.getGroup().getFieldName();
        // A sort on the group field itself gets no prefix; other fields are sorted under _id
        List<Bson> sorts = step.getSort().stream().map(sort -> {
            // The check ignores case. With group field "total", a sort on "Total" gets no prefix,
            // while a sort on "city" becomes a sort under "_id".
            String currentPrefix = sort.getFieldName().equalsIgnoreCase(groupName) ? "" : prefix;
            return sort.getSort(currentPrefix);
        }).collect(Collectors.toList());
        return Sorts.orderBy(sorts);
    }

    private Bson buildProjection(MongoStep step) {
        List<String> ids = step.getFields().stream().map(field -> {
            // Project only the path before an array index part ".["
            if (field.getId().contains(".[")) {
                // For example, "items.[0].name" projects just "items", so the whole array is
                // returned and the index is resolved later on the record.
                return field.getId().substring(0, field.getId().indexOf(".["));
            } else {
                return field.getId();
            }
        }).collect(Collectors.toList());
        // MongoDB still returns _id unless it is excluded explicitly.
        return Projections.fields(Projections.include(ids));
    }

    private Bson buildAggregateFilter(MongoStep step, FlowStepContext stepContext) {

        List<Bson> filterGroups = new ArrayList<>();
        step.getFilterGroups().forEach(group -> {
            // Each group's filters are combined by that group's own operator function.
            Bson groupedFilter = group.getType().getOperatorFunction()
                    .apply(group.getFilters().stream().map(filter -> {
                        // The transform must run before getFilter so the condition sees the value
                        // resolved against the step context. It changes the filter object in
                        // place.
                        filter.processValueFromTransform(stepContext);
                        return filter.getCondition().getFilter(filter);
                    }).collect(Collectors.toList()));
            filterGroups.add(groupedFilter);
        });

        // Two or more groups are ORed together. A single group is wrapped in an AND of one, which
        // matches the same documents as that group alone.
        return filterGroups.size() > 1 ? Filters.or(filterGroups) : Filters.and(filterGroups);
    }

    private MongoIterable<Document> retrieveData(MongoCollection<Document> collection, Bson filter, Bson projection, Bson sort, Integer limit) {

        // The step is read from the field, not passed in, so setStep must have been called.
        if (step.getGroup() != null) {
            List<Bson> groupPipeline = buildGroupPipeline(step, filter);
            // allowDiskUse lets large group and sort stages spill to disk instead of failing on
            // the server memory limit.
            return collection.aggregate(groupPipeline).allowDiskUse(true);
        } else {
            FindIterable<Document> findResults =
                collection.find(filter).projection(projection).sort(sort).allowDiskUse(true).noCursorTimeout(true);
            if (limit > 0) { // only a positive limit is applied
                findResults.limit(limit);
            }

            return findResults;
        }
    }

    /**
     * recordData is the raw document, since a Document is a Map. The step is cast to MongoStep, so
     * only Mongo steps may be passed in.
     */
    public void saveRecord(FlowStepData step, Map<String, Object> recordData, FlowStepContext stepContext, FlowPackageContext stepPackageContext) {
        MongoStep mongoStep = (MongoStep) step;
        RecordFieldExtractor recordFieldExtractor = new RecordFieldExtractor();

        ExtractedRecord extractedRecord = new ExtractedRecord();
        Map<String, Object> primaryKeyValue = new HashMap<>();

        step.getFields().forEach(field -> {
            Object value;

            if (mongoStep.getGroup() != null) {
                // Grouped field: the group field is read directly, other fields within the "_id" sub document
                String fieldName = field.getId().equalsIgnoreCase(mongoStep.getGroup().getFieldName()) ? field.getId() : "_id." + field.getId().replace(".", "");
                value = recordFieldExtractor.getValue(recordData, fieldName);

            } else {
                // Get the value from document
                value = recordFieldExtractor.getValue(recordData, field.getId());
            }

            // Get field value with format
            value = field.getValue(value, stepContext);

            extractedRecord.put(field.getName(), value);
            if (field.isPrimaryKey()) {
                // Primary key values are the same formatted values that were stored in the record,
                // keyed by field name.
                primaryKeyValue.put(field.getName(), value);
            }
        });

        // Push records in the package context for the next step uses
        // but only if the next step depends on this step or it is a always import step
        if (stepPackageContext.getStepDependencies().contains(step.getId()) || !step.isIgnoreIfNeverUsed()) {
            stepPackageContext.addRecordInCache(step, extractedRecord);
        }

        // Primary key values are cached even when the record itself was skipped above. Each key
        // field is cached as its own entry.
        if (step.hasPrimaryKey()) {
            // Store primary key fields for lookup
            primaryKeyValue.forEach((key, value) -> {
                stepPackageContext.addRecordInCache(step, key, value);
            });
        }
    }
}

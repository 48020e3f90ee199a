package org.solnovex.mongo.model;

/**
 * Where a step reads from: the connection URI, the database and the collection.
 */
public class MongoEnvironment {

  private String uri;

  private String database;

  private String collection;

  public String getUri() {
    return uri;
  }

  public String getDatabase() {
    return database;
  }

  public String getCollection() {
    return collection;
  }
}

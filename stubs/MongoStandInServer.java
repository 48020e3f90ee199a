import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;

/**
 * Stand-in for a MongoDB server, which these machines do not have: mongo-java-server's in-memory
 * backend on 127.0.0.1. Arguments: the port, then "database.collection=file.json" for each JSON
 * array of documents to insert. It runs until stopped.
 */
public class MongoStandInServer {

  public static void main(String[] args) throws Exception {
    MongoServer server = new MongoServer(new MemoryBackend());
    server.bind("127.0.0.1", Integer.parseInt(args[0]));
    try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + args[0])) {
      for (int i = 1; i < args.length; i++) {
        String[] target = args[i].split("=", 2);
        String[] names = target[0].split("\\.", 2);
        String documents = "{\"documents\": " + Files.readString(Path.of(target[1])) + "}";
        client.getDatabase(names[0]).getCollection(names[1])
            .insertMany(Document.parse(documents).getList("documents", Document.class));
      }
    }
    System.out.println("MongoDB stand-in ready on 127.0.0.1:" + args[0]);
    Thread.currentThread().join();
  }
}

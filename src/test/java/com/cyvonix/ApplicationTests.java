/*
 * Integration tests that boot the application against an in-memory MongoDB server on a free local
 * port. The server's backend accepts only user tester with password secret. The server is built in
 * the dynamic property hook before the shared context starts, its port is passed in as
 * mongodb.address, and it is shut down after all tests. The static field lets the second test
 * start its own contexts against the same server.
 */
package com.cyvonix;

import com.mongodb.MongoClient;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;

import mongo.MongoServerStub;

import de.bwaldvogel.mongo.MongoServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(properties = { "mongodb.database=jobs", "mongodb.username=tester", "mongodb.password=secret",
        "mongodb.options.connections-per-host=16" })
class ApplicationTests {

    private static MongoServer server;

    @Autowired
    private MongoDbFactory mongoDbFactory;

    @Autowired
    private MongoClient mongoClient;

    @DynamicPropertySource
    static void mongoAddress(DynamicPropertyRegistry registry) throws Exception {
        server = new MongoServer(new MongoServerStub("tester", "secret"));
        // bind() with no arguments picks a free local port, so no fixed port is needed; the
        // supplier is read when the context resolves the property.
        registry.add("mongodb.address", () -> "localhost:" + server.bind().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    @Test
    void writesAndReadsThroughTheFactory() {
        assertEquals("jobs", this.mongoDbFactory.getDb().getName());
        MongoCollection<Document> jobs = this.mongoDbFactory.getDb().getCollection("jobs");
        List<Document> written = List.of(new Document("_id", 1), new Document("_id", 2));
        jobs.insertMany(written);
        // This equality needs the collection to start empty and find to return insertion order;
        // the server is new for this class and nothing else writes to jobs.
        assertEquals(written, jobs.find().into(new ArrayList<>()));
        // 16 comes from the connections-per-host property above, replacing the default of 64
        // asserted in MongoPropertiesTests.
        assertEquals(16, this.mongoClient.getMongoClientOptions().getConnectionsPerHost());
    }

    @Test
    void logsInOnlyWhenAPasswordIsSet() {
        String address = "--mongodb.address=localhost:" + server.getLocalAddress().getPort();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).run(address,
                "--mongodb.username=tester", "--mongodb.password=wrong")) {
            MongoDbFactory factory = context.getBean(MongoDbFactory.class);
            // The context started fine, so the wrong password only surfaces when first() makes the
            // driver connect and authenticate.
            assertThrows(MongoSecurityException.class, () -> factory.getDb().getCollection("jobs").find().first());
        }
        // spring.config.name=none keeps application config files from being read, so this context
        // has no username or password; the drop succeeds because the stub runs commands for
        // connections that never logged in.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).run(address,
                "--spring.config.name=none", "--mongodb.database=open")) {
            context.getBean(MongoDbFactory.class).getDb().drop();
        }
    }
}

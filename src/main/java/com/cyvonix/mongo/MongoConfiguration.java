/*
 * Builds the MongoDB client and database factory beans from the bound MongoProperties. The client
 * takes its server addresses, optional credential and options from those properties, and the
 * factory then pairs that client with the configured database name.
 */
package com.cyvonix.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

@Configuration
@EnableConfigurationProperties({ MongoProperties.class })
public class MongoConfiguration {

    @Resource
    private MongoProperties mongoProperties;

    @Bean public MongoClient mongoClient() {
        List<ServerAddress> serverAddresses = mongoProperties.serverAddresses();
        MongoCredential mongoCredential = mongoProperties.mongoCredentials();
        MongoClientOptions mongoClientOptions = mongoProperties.mongoClientOptions();
        // A null credential builds a client without authentication; otherwise the same addresses
        // and options are used together with the credential.
        if (null == mongoCredential) {
            return new MongoClient(serverAddresses, mongoClientOptions);
        }
        return new MongoClient(serverAddresses, mongoCredential, mongoClientOptions);
    }

    // Spring passes in the client bean built by mongoClient(), so the factory shares that client.
    @Bean public MongoDbFactory mongoDbFactory(MongoClient mongoClient) {
        return new SimpleMongoDbFactory(mongoClient, mongoProperties.getDatabase());
    }
}

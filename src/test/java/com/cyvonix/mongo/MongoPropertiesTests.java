/*
 * Unit tests for MongoProperties that check how the comma-separated address string becomes driver
 * ServerAddress values, and which MongoClientOptions are built by default and with a replica set
 * name.
 */
package com.cyvonix.mongo;

import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MongoPropertiesTests {

    @Test
    void serverAddresses() {
        MongoProperties properties = new MongoProperties();
        // A space after the comma is tolerated, and a host without a port gets 27017, MongoDB's
        // default port.
        properties.setAddress("host1:27018, host2");
        assertEquals(List.of(new ServerAddress("host1", 27018), new ServerAddress("host2", 27017)),
                properties.serverAddresses());
        // An empty address gives an empty list rather than an entry for a blank host.
        properties.setAddress("");
        assertTrue(properties.serverAddresses().isEmpty());
    }

    @Test
    void mongoClientOptions() {
        MongoProperties properties = new MongoProperties();
        MongoClientOptions defaults = properties.mongoClientOptions();
        assertEquals(8, defaults.getMinConnectionsPerHost());
        assertEquals(64, defaults.getConnectionsPerHost());
        // With 64 connections and multiplier 4, up to 256 threads per host may wait for a
        // connection.
        assertEquals(4, defaults.getThreadsAllowedToBlockForConnectionMultiplier());
        // Times are in milliseconds: 5 minutes idle, 2 minutes wait, 10 seconds to connect.
        assertEquals(300000, defaults.getMaxConnectionIdleTime());
        assertEquals(120000, defaults.getMaxWaitTime());
        assertEquals(10000, defaults.getConnectTimeout());
        assertEquals(null, defaults.getRequiredReplicaSetName());
        MongoProperties.Options options = new MongoProperties.Options();
        options.setReplicaSetName("rs0");
        properties.setOptions(options);
        assertEquals("rs0", properties.mongoClientOptions().getRequiredReplicaSetName());
    }
}

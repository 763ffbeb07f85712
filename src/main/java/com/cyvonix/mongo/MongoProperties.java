/*
 * Binds settings under the "mongodb" prefix and turns them into MongoDB driver objects: server
 * addresses, an optional credential and client options. The three package-private builder methods
 * only read the bound fields, so they can be called in any order once binding is done. When no
 * options are configured, the pool and timeout values fall back to the defaults held in the nested
 * Options class.
 */
package com.cyvonix.mongo;

import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

/**
 * MongoDB 配置属性
 */
@ConfigurationProperties(prefix = "mongodb")
public class MongoProperties {

    /**
     * Comma-separated list of host or host:port entries, parsed by serverAddresses.
     */
    private String address;

    private String database;

    private String username;

    private String password;

    /**
     * Stays null when no nested options are configured, which mongoClientOptions handles by using
     * defaults.
     */
    private Options options;

    /**
     * 将地址字符串转换为服务器地址集合
     * @return 服务器地址集合
     */
    List<ServerAddress> serverAddresses() {
        // A null or blank address yields an empty list rather than an error.
        List<ServerAddress> serverAddresses = new ArrayList<>();
        if (StringUtils.hasText(this.address)) {
            String[] addresses = this.address.split(",");
            for (String address : addresses) {
                // For example, "db1:27018, db2" gives ServerAddress("db1", 27018) and
                // ServerAddress("db2") on the driver's default port. Only the first two parts of
                // each entry are read, so anything after a second colon is ignored.
                String[] hostAndPort = address.split(":");
                String host = hostAndPort[0].trim();
                if (hostAndPort.length > 1) {
                    // A non-numeric port makes parseInt throw NumberFormatException, which aborts
                    // building the whole list.
                    int port = Integer.parseInt(hostAndPort[1].trim());
                    serverAddresses.add(new ServerAddress(host, port));
                }
                else {
                    serverAddresses.add(new ServerAddress(host));
                }
            }
        }
        return serverAddresses;
    }

    MongoCredential mongoCredentials() {
        // Whether a credential exists depends only on the password: null means none, but an empty
        // password still creates one.
        if (null == this.password) {
            return null;
        }
        // The configured database also serves as the authentication source.
        return MongoCredential.createCredential(this.username, this.database, this.password.toCharArray());
    }

    /**
     * 生成 MongoDB 连接属性
     * @return MongoDB 连接属性
     */
    MongoClientOptions mongoClientOptions() {
        // Copied to a local so the default Options never replaces the bound field.
        Options options = this.options;
        if (null == options) {
            options = new Options();
        }
        // The time values are passed to the driver as milliseconds. With the defaults, up to 64 *
        // 4 = 256 threads may wait for a connection per host.
        MongoClientOptions.Builder builder = MongoClientOptions.builder()
                .minConnectionsPerHost(options.minConnectionsPerHost)
                .connectionsPerHost(options.connectionsPerHost)
                .threadsAllowedToBlockForConnectionMultiplier(options.threadsAllowedToBlock)
                .maxConnectionIdleTime(options.maxConnectionIdleTime)
                .maxWaitTime(options.maxWaitTime)
                .connectTimeout(options.connectTimeout);
        // The driver is only told to require a replica set name when one is non-blank.
        if (StringUtils.hasText(options.replicaSetName)) {
            builder.requiredReplicaSetName(options.replicaSetName);
        }
        return builder.build();
    }

    public String getAddress() {
        return this.address;
    }

    public String getDatabase() {
        return this.database;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public Options getOptions() {
        return this.options;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setDatabase(final String database) {
        this.database = database;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Spring Boot binds nested options keys through this setter.
     */
    public void setOptions(final Options options) {
        this.options = options;
    }

    /**
     * MongoDB 连接属性
     */
    public static class Options {

        private String replicaSetName;

        /**
         * Defaults apply whenever the corresponding key is absent.
         */
        private int minConnectionsPerHost = 8;

        private int connectionsPerHost = 64;

        private int threadsAllowedToBlock = 4;

        /**
         * 300000 ms is five minutes of idle time before a pooled connection is closed.
         */
        private int maxConnectionIdleTime = 300000;

        /**
         * 120000 ms, or two minutes, is how long a thread waits for a free connection.
         */
        private int maxWaitTime = 120000;

        /**
         * 10000 ms, or ten seconds, is the time allowed to open a socket.
         */
        private int connectTimeout = 10000;

        public String getReplicaSetName() {
            return this.replicaSetName;
        }

        public int getMinConnectionsPerHost() {
            return this.minConnectionsPerHost;
        }

        public int getConnectionsPerHost() {
            return this.connectionsPerHost;
        }

        public int getThreadsAllowedToBlock() {
            return this.threadsAllowedToBlock;
        }

        public int getMaxConnectionIdleTime() {
            return this.maxConnectionIdleTime;
        }

        public int getMaxWaitTime() {
            return this.maxWaitTime;
        }

        public int getConnectTimeout() {
            return this.connectTimeout;
        }

        public void setReplicaSetName(final String replicaSetName) {
            this.replicaSetName = replicaSetName;
        }

        public void setMinConnectionsPerHost(final int minConnectionsPerHost) {
            this.minConnectionsPerHost = minConnectionsPerHost;
        }

        public void setConnectionsPerHost(final int connectionsPerHost) {
            this.connectionsPerHost = connectionsPerHost;
        }

        public void setThreadsAllowedToBlock(final int threadsAllowedToBlock) {
            this.threadsAllowedToBlock = threadsAllowedToBlock;
        }

        public void setMaxConnectionIdleTime(final int maxConnectionIdleTime) {
            this.maxConnectionIdleTime = maxConnectionIdleTime;
        }

        public void setMaxWaitTime(final int maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
        }

        public void setConnectTimeout(final int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

    }

}

/*
 * Builds a MongoTemplate for the named database, and every template shares one MongoClient that is
 * created on first use from MONGO_URI.
 */
package com.ixravan.db;

import com.ixravan.Envs;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.springframework.data.mongodb.core.MongoTemplate;

public class connectDB {

    private static MongoClient client;

    public MongoTemplate connect(String applicationId) {
        return new MongoTemplate(client(), applicationId);
    }

    /**
     * Synchronized so that concurrent first calls create only one client.
     */
    static synchronized MongoClient client() {
        if (client == null) {
            client = MongoClients.create(Envs.mongo_uri);
        }
        return client;
    }
}

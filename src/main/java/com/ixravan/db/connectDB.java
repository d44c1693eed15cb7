package com.ixravan.db;

import com.ixravan.Envs;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.springframework.data.mongodb.core.MongoTemplate;

public class connectDB {

    private static MongoClient client;
    private static String clientUri;

    public MongoTemplate connect(String applicationId) {
        return new MongoTemplate(client(), applicationId);
    }

    static synchronized MongoClient client() {
        if (client == null || !Envs.mongo_uri.equals(clientUri)) {
            client = MongoClients.create(Envs.mongo_uri);
            clientUri = Envs.mongo_uri;
        }
        return client;
    }
}

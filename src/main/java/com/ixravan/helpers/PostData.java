/*
 * Sends a JSON payload as an HTTP POST with a bearer token through one shared HttpClient. It
 * returns the response body as text whatever the status code, or null when sending fails.
 */
package com.ixravan.helpers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

public class PostData {

    private static final HttpClient client = HttpClient.newHttpClient();

    public static String SendHttpPost(String url, JSONObject data, String token) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(data == null ? "" : data.toString()))
                .build();
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}

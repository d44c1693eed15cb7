/*
 * Collects a status, a success flag and a message through setters, then turns them into a Spring
 * ResponseEntity whose body holds the success flag and the message.
 */
package com.ixravan.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ResponseResult {

    private HttpStatus status;
    private boolean success;
    private String message;

    public void setStatus(HttpStatus status) {
        this.status = status;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResponseEntity<Map<String, Object>> response() {
        // LinkedHashMap keeps success ahead of message in the serialized body.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("message", message);
        return new ResponseEntity<>(body, status);
    }
}

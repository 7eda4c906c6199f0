package com.garnolor.dqc.web.controller;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the host server framework's REST failure: Spring answers with its status and text.
 */
public class ResponseException extends ResponseStatusException {

    public ResponseException(String message, HttpStatus status) {
        super(status, message);
    }
}

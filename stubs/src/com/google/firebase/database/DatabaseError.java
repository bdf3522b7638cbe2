/*
 * Stand-in for the Firebase Realtime Database library's DatabaseError, written for this project
 * from its callers; not the library. It carries the message of a failed read.
 */
package com.google.firebase.database;

/**
 * Unlike the library's, it carries no error code or details.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

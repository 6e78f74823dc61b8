// Stand-in for Firebase (not to be had here): why a read or write failed.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        // Firebase returns a DatabaseException here.
        return new RuntimeException(message);
    }
}

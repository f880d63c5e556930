// Stand-in for the Realtime Database's DatabaseException, thrown on a value it can't store or read.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}

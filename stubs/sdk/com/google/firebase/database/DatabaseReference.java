// Stand-in for Firebase Realtime Database's DatabaseReference (not served by any registry here): a location in the in-process store, to read, write and push under.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(path), Params.NONE);
    }

    /** The location at pathString ("a" or "a/b/c") below this one. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(parsePath(pathString));
        return new DatabaseReference(childPath);
    }

    /**
     * A new child with a key made from the current time and random characters, so keys pushed
     * later sort after keys pushed earlier.
     */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /**
     * Replaces the value here: a String, Boolean, number, Map, List or an object whose public
     * fields and getters become children (null removes it). Listeners are told on the main thread.
     */
    public void setValue(Object value) {
        LocalTree.get().write(path, ValueMapper.toTree(value));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("local-firebase:/");
        for (String key : path) {
            s.append('/').append(key);
        }
        return s.toString();
    }

    static List<String> parsePath(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException(
                        "Invalid Firebase Database path: " + pathString + ". Paths must not contain '.', '#', '$', '[', or ']'");
            }
            keys.add(key);
        }
        return keys;
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameMillisecond = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        if (!sameMillisecond) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        } else {
            // Count up, so keys made in the same millisecond still sort in order.
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }
}

// Stand-in for Firebase Realtime Database's Query (not served by any registry here): an ordered, limited view of a location in the in-process store, and its listeners.
package com.google.firebase.database;

import java.util.List;

/**
 * Children are always in Firebase key order (orderByKey states it; nothing here sets priorities),
 * and limitToLast keeps the last n of them. Listeners run on the main thread.
 */
public class Query {

    final List<String> path;
    final Params params;

    Query(List<String> path, Params params) {
        this.path = path;
        this.params = params;
    }

    public Query orderByKey() {
        return new Query(path, new Params(true, params.limitToLast));
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(path, new Params(params.orderByKey, limit));
    }

    /**
     * onChildAdded comes at once for every child there is now, then for each one added later;
     * onChildChanged and onChildRemoved follow the changes.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.get().addChildListener(path, params, listener);
        return listener;
    }

    /** The listener hears nothing more from here on. */
    public void removeEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.get().removeChildListener(listener);
    }

    /** onDataChange comes once, with the value there is now (a snapshot with a null value if none). */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        LocalTree.get().readOnce(path, params, listener);
    }

    static final class Params {
        static final Params NONE = new Params(false, 0);

        final boolean orderByKey;
        /** 0 for no limit. */
        final int limitToLast;

        Params(boolean orderByKey, int limitToLast) {
            this.orderByKey = orderByKey;
            this.limitToLast = limitToLast;
        }

        boolean isFiltered() {
            return limitToLast > 0;
        }
    }
}

// Stand-in for Firebase Realtime Database's sync tree (not served by any registry here): the in-process store behind FirebaseDatabase, which keeps the data and tells listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One tree per process. A node is null (absent), a String, Long, Double or Boolean leaf, or a
 * SortedMap of child key to node ordered as Firebase orders keys. Nodes are never changed once
 * made: a write copies the maps on its path, so snapshots keep the tree they were taken from.
 * Writes take effect at once; listeners hear of them on the main thread, after the writing code
 * has returned, in the order the changes were made.
 */
final class LocalTree {

    /** Firebase key order: keys that are 32-bit integers first, by value; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final LocalTree INSTANCE = new LocalTree();

    private Object root;
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();
    private Handler mainHandler;

    private LocalTree() {
    }

    static LocalTree get() {
        return INSTANCE;
    }

    static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Sets the node at path (null removes it) and tells the listeners whose view changed. */
    synchronized void write(List<String> path, Object value) {
        root = replace(root, path, 0, value);
        for (ChildRegistration registration : childRegistrations) {
            deliverChanges(registration);
        }
    }

    synchronized void addChildListener(List<String> path, Query.Params params, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(path, params, listener);
        childRegistrations.add(registration);
        deliverChanges(registration);
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        for (Iterator<ChildRegistration> it = childRegistrations.iterator(); it.hasNext(); ) {
            if (it.next().listener == listener) {
                it.remove();
            }
        }
    }

    synchronized void readOnce(List<String> path, Query.Params params, final ValueEventListener listener) {
        Object node = read(path);
        if (params.isFiltered() && node instanceof SortedMap) {
            TreeMap<String, Object> filtered = new TreeMap<>(KEY_ORDER);
            filtered.putAll(view(node, params));
            node = filtered.isEmpty() ? null : filtered;
        }
        final DataSnapshot snapshot = new DataSnapshot(lastKey(path), node);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private void deliverChanges(final ChildRegistration registration) {
        LinkedHashMap<String, Object> now = view(read(registration.path), registration.params);
        final ChildEventListener listener = registration.listener;
        for (Map.Entry<String, Object> old : registration.last.entrySet()) {
            if (!now.containsKey(old.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(old.getKey(), old.getValue());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            final String previousKey = previous;
            final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            if (!registration.last.containsKey(entry.getKey())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!registration.last.get(entry.getKey()).equals(entry.getValue())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = entry.getKey();
        }
        registration.last = now;
    }

    /** The children of node that the query selects, in key order. */
    private static LinkedHashMap<String, Object> view(Object node, Query.Params params) {
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        if (!(node instanceof SortedMap)) {
            return children;
        }
        @SuppressWarnings("unchecked")
        SortedMap<String, Object> map = (SortedMap<String, Object>) node;
        int skip = params.limitToLast > 0 ? Math.max(0, map.size() - params.limitToLast) : 0;
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if (skip > 0) {
                skip--;
                continue;
            }
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            copy.putAll(map);
        }
        String key = path.get(index);
        Object child = replace(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    private static final class ChildRegistration {
        final List<String> path;
        final Query.Params params;
        final ChildEventListener listener;
        /** The children last reported to the listener. */
        LinkedHashMap<String, Object> last = new LinkedHashMap<>();

        ChildRegistration(List<String> path, Query.Params params, ChildEventListener listener) {
            this.path = path;
            this.params = params;
            this.listener = listener;
        }
    }
}

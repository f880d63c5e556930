// Stand-in for the Firebase Realtime Database (a server, replaced here by a small working copy):
// one in-memory tree for this process. Writes replace the maps along their path, so a snapshot is
// the tree as it stood; after each write the registered listeners are told what changed, and every
// callback runs on the main looper, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Keys that are 32-bit integers come first, in number order, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static Integer asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static Object getAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = setAt(map.get(path.get(index)), path, index + 1, value);
        if (child == null) map.remove(path.get(index));
        else map.put(path.get(index), child);
        return map.isEmpty() ? null : map;
    }

    /** Numbers become Long or Double, lists become maps keyed 0..n-1, empty maps vanish. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(entry.getKey().toString(), child);
            }
        } else {
            // Any other type throws here, unlike Firebase, which stores a bean by its public
            // fields and getters.
            throw new DatabaseException("Can't store a value of type " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    synchronized Object read(List<String> path) {
        return getAt(root, path);
    }

    /** Applies every update (path to value, null removes) at once, then tells the listeners. */
    synchronized void write(Map<List<String>, Object> updates) {
        Object newRoot = root;
        for (Map.Entry<List<String>, Object> update : updates.entrySet()) {
            newRoot = setAt(newRoot, update.getKey(), 0, normalize(update.getValue()));
        }
        root = newRoot;
        for (Registration registration : new ArrayList<>(registrations)) {
            Object now = getAt(root, registration.reference.path);
            if (!Objects.equals(now, registration.last)) {
                Object before = registration.last;
                registration.last = now;
                registration.tell(before, now);
            }
        }
    }

    synchronized void register(Registration registration) {
        registration.last = getAt(root, registration.reference.path);
        registrations.add(registration);
        registration.tell(null, registration.last);
    }

    synchronized void unregister(DatabaseReference reference, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.reference.path.equals(reference.path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** A lasting value or child listener on one path. */
    static class Registration {
        final DatabaseReference reference;
        final Object listener;
        Object last;
        volatile boolean active = true;

        Registration(DatabaseReference reference, Object listener) {
            this.reference = reference;
            this.listener = listener;
        }

        void post(Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) event.run();
            });
        }

        void tell(Object before, Object now) {
            if (listener instanceof ValueEventListener) {
                final DataSnapshot snapshot = new DataSnapshot(reference, now);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            final ChildEventListener childListener = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new TreeMap<>();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : new TreeMap<>();
            String previous = null;
            for (Map.Entry<?, ?> entry : cur.entrySet()) {
                final String key = entry.getKey().toString();
                final String previousKey = previous;
                final DataSnapshot snapshot = new DataSnapshot(reference.child(key), entry.getValue());
                if (!old.containsKey(key)) {
                    post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(old.get(key), entry.getValue())) {
                    post(() -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = key;
            }
            // Removals are posted last here, unlike Firebase, which delivers all removals first,
            // then additions, then changes.
            for (Map.Entry<?, ?> entry : old.entrySet()) {
                if (!cur.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(reference.child(entry.getKey().toString()), entry.getValue());
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
        }
    }
}

// Stand-in for the Realtime Database's DatabaseReference: a path in the FirebaseDatabase
// stand-in's tree, with the writes, reads and listeners the app uses.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount;

    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        List<String> full = new ArrayList<>(path);
        // Path parts are not checked here, unlike Firebase, which throws DatabaseException on '.',
        // '#', '$', '[' or ']'.
        for (String part : childPath.split("/")) {
            if (!part.isEmpty()) full.add(part);
        }
        return new DatabaseReference(database, full);
    }

    /** A new key: eight characters of the time, then a counter, so later keys sort after. */
    public DatabaseReference push() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        long count;
        synchronized (DatabaseReference.class) {
            count = ++pushCount;
        }
        for (int i = 7; i >= 0; i--, time /= 64) key[i] = PUSH_CHARS.charAt((int) (time % 64));
        // The last twelve characters come from a process-wide counter, unlike Firebase, whose push
        // IDs end in random characters.
        for (int i = 19; i >= 8; i--, count /= 64) key[i] = PUSH_CHARS.charAt((int) (count % 64));
        return child(new String(key));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        // The write and its task complete at once, unlike Firebase, whose task completes after the
        // server accepts the write.
        database.write(Collections.singletonMap(path, value));
        return done();
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            updates.put(child(entry.getKey()).path, entry.getValue());
        }
        database.write(updates);
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<DataSnapshot> get() {
        Task<DataSnapshot> task = new Task<>();
        task.setResult(new DataSnapshot(this, database.read(path)));
        return task;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new FirebaseDatabase.Registration(this, listener));
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.Registration once = new FirebaseDatabase.Registration(this, listener);
        once.tell(null, database.read(path));
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(this, listener);
    }

    private static Task<Void> done() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}

// Stand-in for Firebase (not to be had here): a path in the in-memory tree. Like a database whose rules ask
// for a signed-in user, a write without one is refused.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final List<String> keys = new ArrayList<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, String.join("/", keys) + "/" + path);
    }

    public void setValue(Object value, CompletionListener listener) {
        // The listener runs before setValue returns in this stub; Firebase calls it later, once
        // the write settles.
        listener.onComplete(write(resolve(value, System.currentTimeMillis())), this);
    }

    public Task<Void> removeValue() {
        DatabaseError error = write(null);
        // Already complete in this stub; Firebase's task completes once the server answers.
        return error == null ? Tasks.forResult(null) : Tasks.forException(error.toException());
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node = database.root;
        for (String key : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        // Delivered at once in this stub, unlike Firebase, which calls onDataChange later on the
        // main thread.
        listener.onDataChange(new DataSnapshot(node));
    }

    private DatabaseError write(Object value) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return new DatabaseError("Permission denied");
        database.root = put(database.root, 0, value);
        return null;
    }

    /** The node with value at keys[i..]; maps are copied, and a node left empty is dropped. */
    private Object put(Object node, int i, Object value) {
        if (i == keys.size()) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(keys.get(i)), i + 1, value);
        if (child == null) map.remove(keys.get(i));
        else map.put(keys.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** A copy of value with each ServerValue.TIMESTAMP turned into the time of the write. */
    private static Object resolve(Object value, long now) {
        if (ServerValue.TIMESTAMP.equals(value)) return now;
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = resolve(entry.getValue(), now);
            if (child != null) copy.put(String.valueOf(entry.getKey()), child);
        }
        return copy.isEmpty() ? null : copy;
    }
}

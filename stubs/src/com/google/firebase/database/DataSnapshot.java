/*
 * Stand-in for the Firebase Realtime Database library's DataSnapshot, written for this project from
 * its callers; not the library. It wraps one node of a JSON tree read by DatabaseReference.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A key that is not there gives a snapshot with no value and no children. */
    public DataSnapshot child(String path) {
        // The library accepts a slash-separated path such as "a/b"; this stub looks up the whole
        // string as one key of this node.
        JsonElement childValue = value != null && value.isJsonObject() ? value.getAsJsonObject().get(path) : null;
        return new DataSnapshot(path, childValue);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** Null when the node has no value. */
    public <T> T getValue(Class<T> valueType) {
        return GSON.fromJson(value, valueType);
    }
}

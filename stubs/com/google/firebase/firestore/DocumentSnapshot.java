package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore): null data = no document. */
public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }
}

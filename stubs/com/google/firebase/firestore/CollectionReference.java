package com.google.firebase.firestore;

/** Stand-in for Firestore's CollectionReference (see FirebaseFirestore). */
public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String id) {
        // Ids go unchecked here, unlike Firestore.
        return new DocumentReference(store, path + "/" + id);
    }
}

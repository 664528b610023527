package com.lanlaren.metroapp

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source

/** Schema read: scheduled server refresh, otherwise Firestore cache, then empty-cache → server. */
fun Query.getScheduled(
    context: Context,
    key: String,
    allowEmptyCache: Boolean = false,
    onSuccess: (QuerySnapshot) -> Unit,
    onFailure: (Exception) -> Unit,
) {
    // If the server read fails, cached data is used instead; if the cache also fails, the server
    // error is reported.
    fun fromServer() {
        get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.metadata.isFromCache) {
                    // A default get() can return cached data when offline; marking it fetched then
                    // would postpone the next refresh while the data is stale.
                    SchemaSyncPolicy.markFetched(context, key)
                }
                onSuccess(snapshot)
            }
            .addOnFailureListener { e ->
                get(Source.CACHE)
                    .addOnSuccessListener(onSuccess)
                    .addOnFailureListener { onFailure(e) }
            }
    }

    if (SchemaSyncPolicy.isRefreshDue(context, key)) {
        Log.i("SchemaSyncPolicy", "[$key] refresh from server")
        fromServer()
        return
    }

    get(Source.CACHE)
        .addOnSuccessListener { snapshot ->
            if (!snapshot.isEmpty || allowEmptyCache) {
                onSuccess(snapshot)
            } else {
                // An empty cache usually means nothing was synced yet, so it counts as a miss
                // unless allowEmptyCache is set.
                fromServer()
            }
        }
        .addOnFailureListener { fromServer() }
}

/** Single schema doc: cache first, server on miss/error/empty. */
fun DocumentReference.getCacheFirst(
    onSuccess: (DocumentSnapshot) -> Unit,
    onFailure: (Exception) -> Unit,
) {
    get(Source.CACHE)
        .addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                // Once the document is cached, the server is never contacted again.
                onSuccess(snapshot)
            } else {
                get()
                    .addOnSuccessListener(onSuccess)
                    .addOnFailureListener(onFailure)
            }
        }
        .addOnFailureListener {
            get().addOnSuccessListener(onSuccess).addOnFailureListener(onFailure)
        }
}

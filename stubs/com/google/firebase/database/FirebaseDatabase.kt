// Stand-in for Firebase Realtime Database (a server, not served by the registries here): a small
// in-memory tree that really reads, writes and answers listeners, seeded from firebase-seed.json in
// stubs/. Reads are answered later on the main thread; while offline they are cancelled.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.TreeMap

class FirebaseDatabase private constructor(private val root: MutableMap<String, Any?>) {

    private var online = true

    fun getReference(path: String) = DatabaseReference(this, segments(path))

    fun goOffline() {
        online = false
    }

    fun goOnline() {
        online = true
    }

    internal fun read(path: List<String>, listener: ValueEventListener, ref: DatabaseReference) {
        Handler(Looper.getMainLooper()).post {
            if (!online) {
                listener.onCancelled(DatabaseError("Client is offline"))
            } else {
                val value = synchronized(root) { copy(walk(root, path)) }
                listener.onDataChange(DataSnapshot(ref, value))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun write(path: List<String>, value: Any?) = synchronized(root) {
        var node = root
        for (key in path.dropLast(1)) {
            node = node[key] as? MutableMap<String, Any?> ?: TreeMap<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    companion object {
        private val database by lazy {
            val seed = FirebaseDatabase::class.java.getResourceAsStream("/firebase-seed.json")!!
                .bufferedReader().use { it.readText() }
            FirebaseDatabase(fromJson(JSONObject(seed)))
        }

        @JvmStatic
        fun getInstance() = database

        internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun walk(node: Any?, path: List<String>) = path.fold(node) { parent, key -> (parent as? Map<*, *>)?.get(key) }

        private fun fromJson(json: JSONObject): MutableMap<String, Any?> = TreeMap<String, Any?>().apply {
            for (key in json.keys()) {
                val value = json.get(key)
                put(key, if (value is JSONObject) fromJson(value) else value)
            }
        }

        private fun copy(value: Any?): Any? =
            if (value is Map<*, *>) TreeMap(value.entries.associate { it.key as String to copy(it.value) }) else value
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {

    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.segments(pathString))

    fun setValue(value: Any?) = database.write(path, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.read(path, listener, this)
}

class DataSnapshot internal constructor(val ref: DatabaseReference, private val value: Any?) {

    val key: String? get() = ref.key

    // Sorted by key, as the tree keeps its maps.
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(ref.child(it.key as String), it.value) } ?: emptyList()

    fun child(path: String) = DataSnapshot(ref.child(path), FirebaseDatabase.walk(value, FirebaseDatabase.segments(path)))

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = convert(value, valueType) as T?

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == String::class.java -> value as String
        // The stub sets matching fields declared on the class itself, private ones included,
        // directly and without setters. The Firebase SDK maps through public fields and setters,
        // and covers inherited properties as well.
        value is Map<*, *> -> type.getDeclaredConstructor().newInstance().also { target ->
            for (field in type.declaredFields) if (value.containsKey(field.name)) {
                field.isAccessible = true
                field.set(target, convert(value[field.name], field.type))
            }
        }
        else -> throw DatabaseException("Can't convert $value to ${type.name}")
    }
}

class DatabaseError internal constructor(val message: String) {
    fun toException() = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

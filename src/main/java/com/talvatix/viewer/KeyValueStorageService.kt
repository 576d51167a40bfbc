package com.talvatix.viewer

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent key-value store for the PIN, the stored token and the biometrics flag. init must be
 * called before any other member.
 */
object KeyValueStorageService {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("key_value_storage", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun setBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun delete(key: String) {
        preferences.edit().remove(key).apply()
    }
}

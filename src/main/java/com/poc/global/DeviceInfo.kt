/*
 * Provides a persistent numeric user id. The first call generates one and stores it in private
 * shared preferences, and later calls return the stored value until clearUserId removes it. On
 * Android 9 and below with READ_PHONE_STATE granted, generation takes the last 11 digits of the
 * IMEI or device id. Otherwise it uses digits from ANDROID_ID, then from a random UUID, then
 * purely random digits. Each of these paths yields an 11-digit string.
 */
package com.poc.global

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object DeviceInfo {

    private const val PREF_NAME = "device_info_pref"
    private const val KEY_USER_ID = "user_id"

    /**
     * Mengambil User ID.
     * Jika belum ada, akan digenerate dan disimpan.
     */
    fun getUserId(context: Context): String {
        val prefs = getPrefs(context)
        
        // 1. Cek apakah sudah ada ID yg disimpan
        val savedId = prefs.getString(KEY_USER_ID, null)
        // A blank stored value is treated as absent and replaced with a new id.
        if (!savedId.isNullOrBlank()) {
            return savedId
        }

        // 2. Jika belum, generate yang baru & SIMPAN
        val newId = generateUniqueNumericId(context)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate second call reads this id.
        prefs.edit().putString(KEY_USER_ID, newId).apply()
        return newId
    }

    // =========================
    // INTERNAL LOGIC
    // =========================

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun generateUniqueNumericId(context: Context): String {
        // On Android 10 (Q) and above the hardware identifiers are not read at all.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - Selalu gunakan fallback
            generateFallbackId(context)
        } else {
            // Android 9 dan bawah - Coba gunakan IMEI jika ada permission
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
                try {
                    // A missing telephony service gives a null id, which leads to the fallback
                    // below.
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    // imei is used from Android 8 (O) onwards; deviceId is used on older versions.
                    val id =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm?.imei
                        else @Suppress("DEPRECATION") tm?.deviceId

                    // Non-digit characters are removed before the length check.
                    val digits = id
                        ?.filter { it.isDigit() }

                    // e.g. the digits 123456789012345 keep their last 11 digits, 56789012345;
                    // fewer than 11 digits falls back.
                    if (!digits.isNullOrBlank() && digits.length >= 11) {
                        digits.takeLast(11)
                    } else {
                        generateFallbackId(context)
                    }
                } catch (e: Exception) {
                    // Any exception thrown while reading the identifier falls back, so id creation
                    // still returns a value.
                    generateFallbackId(context)
                }
            } else {
                generateFallbackId(context)
            }
        }
    }

    /**
     * Builds an 11-digit string from ANDROID_ID digits, else from a random UUID's digits, else
     * from random digits.
     */
    private fun generateFallbackId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

        // Letters are dropped; fewer than 11 remaining digits, or a null ANDROID_ID, moves to the
        // UUID path.
        val numeric = androidId.filter { it.isDigit() }

        return when {
            // Keeps the first 11 digits here, whereas the IMEI path keeps the last 11.
            numeric.length >= 11 -> numeric.take(11)

            else -> {
                // A random UUID usually has more than 11 decimal digits, but this is not
                // guaranteed, so the branch below covers the shortfall.
                val uuidNumeric = java.util.UUID.randomUUID().toString()
                    .filter { it.isDigit() }

                when {
                    uuidNumeric.length >= 11 ->
                        uuidNumeric.take(11)

                    else ->
                        (1..11).map {
                            // The first position draws from 1 to 9 and the rest from 0 to 9, so
                            // the id never starts with 0, e.g. 40381957226.
                            kotlin.random.Random.nextInt(
                                if (it == 1) 1 else 0,
                                10
                            ).toString()
                        }.joinToString("")
                }
            }
        }
    }

    // =========================
    // HELPER
    // =========================

    private fun getPrefs(context: Context): SharedPreferences {
        // Both getUserId and clearUserId use this private preferences file.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The next getUserId call then builds the id again: the IMEI and ANDROID_ID paths derive it
     * from the device, while the UUID and random paths give a new value.
     */
    fun clearUserId(context: Context) {
        getPrefs(context).edit().remove(KEY_USER_ID).apply()
    }
}

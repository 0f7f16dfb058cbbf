package com.poc.global

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.util.Log
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Last known position and reverse geocoding. Callbacks arrive on a worker thread; a missing
 * position is reported as 0.0, 0.0.
 */
object LocationHelper {

    private const val TAG = "LocationHelper"

    fun getLastKnownLocation(context: Context, callback: (Double, Double, Float, String?) -> Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val best: Location? = try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission missing")
            null
        }
        if (best == null) {
            callback(0.0, 0.0, 0f, null)
            return
        }
        getAddress(context, best.latitude, best.longitude) { address ->
            callback(best.latitude, best.longitude, best.accuracy, address)
        }
    }

    @Suppress("DEPRECATION")
    fun getAddress(context: Context, lat: Double, lon: Double, callback: (String?) -> Unit) {
        thread(name = "Geocoder-Worker") {
            val address = try {
                if (Geocoder.isPresent()) {
                    Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0)
                } else null
            } catch (e: Exception) {
                Log.e(TAG, "Geocoder failed: ${e.message}")
                null
            }
            callback(address)
        }
    }
}

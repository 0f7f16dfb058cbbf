package com.poc.global

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Writes the PTT_SETTINGS keys that SoundManager, PTTManager, AudioUtils, BootReceiver and the PTT
 * screens read, and makes them take effect at once.
 */
class SettingActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "PTT_SETTINGS"
        private const val KEY_MIC_GAIN = "MIC_GAIN_VALUE"
        private const val KEY_PTT_CODE = "PTT_KEY_CODE"
        private const val KEY_PTT_SOURCE = "PTT_SOURCE"
        private const val KEY_PTT_MAC = "PTT_LOCKED_MAC"
        private const val GAIN_REDUCE = 5
        private const val GAIN_NORMAL = 10
        private const val GAIN_ON = 15
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var tvMicGainValue: TextView
    private lateinit var layoutRecordingOverlay: View
    private lateinit var tvDetectedKey: TextView
    private lateinit var tvSource: TextView
    private lateinit var tvMacAddress: TextView
    private var isRecordingKey = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        bindCheckBox(R.id.cbSoundPush, "ENABLE_SOUND_PUSH", true)
        bindCheckBox(R.id.cbSoundEnd, "ENABLE_SOUND_END", true)
        bindCheckBox(R.id.cbSoundRx, "ENABLE_SOUND_RX", true)
        bindCheckBox(R.id.cbStartOnBoot, "ENABLE_START_ON_BOOT", false)
        bindCheckBox(R.id.cbOutdoorMode, "OUTDOOR_MODE_ENABLED", false)
        bindCheckBox(R.id.cbPttToggle, "PTT_TOGGLE_ENABLED", false)
        bindCheckBox(R.id.cbShowVirtualPtt, "SHOW_VIRTUAL_PTT", true)

        tvMicGainValue = findViewById(R.id.tvMicGainValue)
        val rgMicGain = findViewById<RadioGroup>(R.id.rgMicGain)
        val gain = prefs.getInt(KEY_MIC_GAIN, GAIN_NORMAL)
        rgMicGain.check(if (gain < GAIN_NORMAL) R.id.rbGainReduce else if (gain > GAIN_NORMAL) R.id.rbGainOn else R.id.rbGainNormal)
        showMicGain(gain)
        rgMicGain.setOnCheckedChangeListener { _, checkedId ->
            val value = when (checkedId) {
                R.id.rbGainReduce -> GAIN_REDUCE
                R.id.rbGainOn -> GAIN_ON
                else -> GAIN_NORMAL
            }
            save { putInt(KEY_MIC_GAIN, value) }
            showMicGain(value)
        }

        layoutRecordingOverlay = findViewById(R.id.layoutRecordingOverlay)
        tvDetectedKey = findViewById(R.id.tvDetectedKey)
        tvSource = findViewById(R.id.tvSource)
        tvMacAddress = findViewById(R.id.tvMacAddress)
        findViewById<Button>(R.id.btnSetPtt).setOnClickListener { setRecording(true) }
        findViewById<Button>(R.id.btnCancelRecording).setOnClickListener { setRecording(false) }
        findViewById<Button>(R.id.btnResetToDefault).setOnClickListener {
            save { remove(KEY_PTT_CODE); remove(KEY_PTT_SOURCE); remove(KEY_PTT_MAC) }
            showPttKey()
        }
        showPttKey()
    }

    private fun bindCheckBox(id: Int, key: String, default: Boolean) {
        val cb = findViewById<CheckBox>(id)
        cb.isChecked = prefs.getBoolean(key, default)
        cb.setOnCheckedChangeListener { _, checked -> save { putBoolean(key, checked) } }
    }

    private fun save(edit: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(edit).commit()
        SoundManager.getInstance(this).refreshSettings()
        PTTManager.getInstance(this).refreshSettings()
    }

    private fun showMicGain(value: Int) {
        tvMicGainValue.text = "${value / 10f}x"
    }

    private fun showPttKey() {
        val code = prefs.getInt(KEY_PTT_CODE, 0)
        val key = if (code > 0) KeyEvent.keyCodeToString(code) else "Bawaan"
        tvSource.text = "Tombol: $key, Sumber: ${prefs.getString(KEY_PTT_SOURCE, "Default")}"
        tvMacAddress.text = "MAC: ${prefs.getString(KEY_PTT_MAC, "00:00:00:00:00:00")}"
    }

    private fun setRecording(recording: Boolean) {
        isRecordingKey = recording
        layoutRecordingOverlay.visibility = if (recording) View.VISIBLE else View.GONE
        if (recording) tvDetectedKey.text = "Tekan tombol PTT..."
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isRecordingKey) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) learnKey(event)
        return true
    }

    /**
     * The source is the input device's name; one that a paired Bluetooth device carries is stored
     * as "Bluetooth: name" with its MAC, so PTTManager.isPttKey follows the adapter state.
     */
    private fun learnKey(event: KeyEvent) {
        val deviceName = event.device?.name ?: "Default"
        val paired = try {
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull { it.name == deviceName }
        } catch (e: SecurityException) { null }
        val source = if (paired != null) "Bluetooth: $deviceName" else deviceName
        val mac = paired?.address ?: "00:00:00:00:00:00"
        save { putInt(KEY_PTT_CODE, event.keyCode); putString(KEY_PTT_SOURCE, source); putString(KEY_PTT_MAC, mac) }
        tvDetectedKey.text = KeyEvent.keyCodeToString(event.keyCode)
        setRecording(false)
        showPttKey()
    }
}

/*
 * Lists the Bluetooth devices that a classic scan finds, and connects the one the user taps
 * through CardReaders. onStart asks for any missing permissions and scans once all are granted;
 * onStop ends the scan. The devices list and the names adapter grow together, so a tapped row's
 * position indexes its device. Connecting runs on one background thread and reports back on the UI
 * thread, and with the finish-on-connect extra the screen closes after a success.
 */
package com.zalsavel.payments.android.ui.readers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothScanner
import com.zalsavel.payments.android.bluetooth.ScannerSettings
import com.zalsavel.payments.android.readers.core.CardReaders
import com.zalsavel.payments.android.ui.R
import java.util.concurrent.Executors

/**
 * Finds card readers with a classic Bluetooth scan, lists them, and connects the one the user taps;
 * it becomes CardReaders' connected reader.
 */
class CardReadersActivity : Activity() {

    companion object {
        private const val EXTRA_FINISH_ON_CONNECT = "CardReadersActivity::FinishOnConnect"

        /** With [finishOnConnect], the screen closes once a reader is connected. */
        fun newIntent(context: Context, finishOnConnect: Boolean): Intent =
            Intent(context, CardReadersActivity::class.java).putExtra(EXTRA_FINISH_ON_CONNECT, finishOnConnect)
    }

    private val devices = mutableListOf<BluetoothDevice>()
    /**
     * One thread, so taps made while a connect is running queue up and run one after another.
     */
    private val connector = Executors.newSingleThreadExecutor()
    private lateinit var names: ArrayAdapter<String>
    private lateinit var status: TextView
    private var scanner: BluetoothScanner? = null

    /**
     * A getter, so the version check runs on each read. Below S the two Bluetooth permissions
     * become null and listOfNotNull drops them, which leaves only location.
     */
    private val permissions: Array<String>
        get() = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
            Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }
        ).toTypedArray()

    private val listener = object : BluetoothScanner.Listener {
        override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
            // Skips a device already listed, matched by address, so devices and names keep one
            // entry each and stay in step.
            if (devices.any { it.address == device.address }) return
            devices += device
            names.add(device.name ?: device.address)
        }

        // Shows the finished text only while a scanner is still held, so a stop report that comes
        // after stopScan has cleared it leaves the status alone.
        override fun onScanStopped() {
            if (scanner != null) status.setText(R.string.card_readers_scan_finished)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.card_readers_activity)
        status = findViewById(R.id.card_readers_status)!!
        names = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.card_readers_list)!!.apply {
            adapter = names
            setOnItemClickListener { _, _, position, _ -> connect(devices[position]) }
        }
    }

    override fun onStart() {
        super.onStart()
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) scan() else {
            status.setText(R.string.card_readers_permission)
            requestPermissions(missing.toTypedArray(), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as when the request is interrupted, counts as refused, and the screen
        // then stays without a scan until the next onStart.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) scan()
    }

    override fun onStop() {
        stopScan()
        super.onStop()
    }

    override fun onDestroy() {
        connector.shutdown()
        super.onDestroy()
    }

    private fun scan() {
        // onStart and a permission grant can both call this, so it keeps to one scan at a time.
        if (scanner != null) return
        status.setText(R.string.card_readers_scanning)
        scanner = Bluetooth.create(this).scan(ScannerSettings(ScannerSettings.Type.Classic)).also { it.start(listener) }
    }

    private fun stopScan() {
        scanner?.stop()
        scanner = null
    }

    private fun connect(device: BluetoothDevice) {
        stopScan()
        val name = device.name ?: device.address
        status.text = getString(R.string.card_readers_connecting, name)
        val readers = CardReaders.get(this)
        // The connect call runs off the UI thread. Its outcome, including a thrown error, is
        // caught and shown back on the UI thread.
        connector.execute {
            val result = runCatching { readers.connect(device) }
            runOnUiThread {
                result.onSuccess {
                    status.text = getString(R.string.card_readers_connected, name)
                    if (intent.getBooleanExtra(EXTRA_FINISH_ON_CONNECT, false)) finish()
                }.onFailure {
                    // If the error has no message, its toString is shown instead.
                    status.text = getString(R.string.card_readers_failed, it.message ?: it.toString())
                }
            }
        }
    }
}

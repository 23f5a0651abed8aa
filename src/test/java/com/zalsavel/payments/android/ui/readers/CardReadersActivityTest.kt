/*
 * Grants location and Bluetooth permissions, enables the shadow adapter and starts Bluetooth, then
 * opens CardReadersActivity. It checks the scanned list holds only "Datecs Touch 0001". A click on
 * that row connects the reader, after which the activity must finish, CardReaders must hold a
 * reader of model DatecsTouchV1 and Bluetooth must be Working. tearDown closes the connected
 * reader and the StandInReader.
 */
package com.zalsavel.payments.android.ui.readers

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.widget.ListView
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.readers.core.CardReaders
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.standin.StandInReader
import com.zalsavel.payments.android.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardReadersActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val reader = StandInReader()

    @After
    fun tearDown() {
        CardReaders.get(app).connected.value?.close()
        reader.close()
    }

    @Test
    fun `scan lists the stand-in reader and a tap connects it`() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Bluetooth.create(app).start()

        val activity = Robolectric.buildActivity(CardReadersActivity::class.java, CardReadersActivity.newIntent(app, true)).setup().get()
        // Runs posted main-looper work so the list holds the scan result before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ListView>(R.id.card_readers_list)!!
        assertEquals(listOf("Datecs Touch 0001"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        shadowOf(list).performItemClick(0)
        // Polls up to 501 times with 10 ms sleeps, about five seconds, running posted main-looper
        // work on each pass until the activity finishes.
        for (i in 0..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(10)
        }
        // Fails if the loop ran out before the activity finished.
        assertTrue(activity.isFinishing)
        assertEquals(ReaderModel.DatecsTouchV1, CardReaders.get(app).connected.value?.model)
        assertEquals(Bluetooth.State.Working, Bluetooth.create(app).state.value)
    }
}

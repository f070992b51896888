/*
 * Robolectric tests of the Bluetooth service against TestApp's fake controller cover connecting
 * from the main screen, the handshake with its timed retries, and how replies, writes and a
 * disconnect reach the floating window. A Recorder listener collects every callback in one list,
 * so the order across state, data and handshake events is checked. The main looper is driven by
 * hand, with idle for queued work and idleFor for timeouts, so retry timing is exact.
 */
package com.rennorix.vtpnva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ui.IdRes;
import app.ui.StringRes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    /** A listener that writes down what it is told. */
    private static class Recorder implements BluetoothService.BluetoothCallback {
        /**
         * One list for all callback kinds keeps their relative order: ints are states, UUIDs are
         * data and booleans are handshake results.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(int state) {
            events.add(state);
        }

        @Override
        public void onDataReceived(UUID uuid, byte[] data) {
            events.add(uuid);
        }

        @Override
        public void onHandshakeResult(boolean success) {
            events.add(success);
        }
    }

    private static void forgetWrites(BluetoothGatt gatt) {
        // Clears the shadow's record of written bytes, so a later null from getLatestWrittenBytes
        // proves nothing was written since.
        ReflectionHelpers.setField(shadowOf(gatt), "writtenBytes", null);
    }

    private static void waitSeconds(int seconds) {
        // Advances the main looper's clock, running each delayed task that falls due, such as
        // handshake retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void connectFromMainActivityDiscoversEnablesNotificationsAndSendsTheHandshake() {
        BluetoothService bluetooth = TestApp.bluetooth();
        Recorder recorder = new Recorder();
        // Registered before connecting so all three states, 0, 1 and 2, are caught.
        bluetooth.addListener(recorder);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BluetoothDevice device = TestApp.controller();
        // The controller must be bonded for the chooser to list it, under its name "Pad".
        shadowOf(TestApp.app().getSystemService(BluetoothManager.class).getAdapter())
                .setBondedDevices(Set.of(device));

        activity.findViewById(IdRes.buttonConnect).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Pad", chooser.getItems()[0]);
        chooser.clickOnItem(0);
        BluetoothGatt gatt = TestApp.accept(device);
        // Runs the queued GATT steps; each write only follows the callback of the one before.
        TestApp.idle();

        assertEquals(List.of(0, 1, 2), recorder.events);
        // Each GATT write waits for the one before it: both notifications, then the handshake.
        String first = BluetoothService.characteristicUuid.toString();
        assertEquals(List.of("notify " + first, "notify " + BluetoothService.secondaryCharacteristicUuid, first),
                TestApp.writes);
        for (UUID uuid : new UUID[]{BluetoothService.characteristicUuid, BluetoothService.secondaryCharacteristicUuid}) {
            BluetoothGattCharacteristic c = gatt.getServices().get(0).getCharacteristic(uuid);
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(TestApp.CCC).getValue());
        }
        // The last write is the handshake, whose bytes are empty here.
        assertArrayEquals(new byte[0], shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Pad: " + activity.getString(StringRes.stateConnected),
                ((TextView) activity.findViewById(IdRes.textStatus)).getText().toString());
    }

    @Test
    public void aReplyStopsTheHandshakeElseItRetriesTwiceAndFails() {
        BluetoothService bluetooth = TestApp.bluetooth();
        BluetoothGatt gatt = TestApp.connect(bluetooth);
        TestApp.floatingWindow();
        Recorder recorder = new Recorder();
        bluetooth.addListener(recorder);
        // A reply on the primary characteristic ending in 0x01 ends the handshake with success;
        // the listener sees true and then the same reply as data.
        TestApp.reply(gatt, BluetoothService.characteristicUuid, 0xC1, 0xAA, 0, 0, 0, 0, 0x01);
        forgetWrites(gatt);
        // Twenty seconds span several retry periods; no write in that time shows the retry timer
        // was cancelled.
        waitSeconds(20);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of(true, BluetoothService.characteristicUuid), recorder.events);
        TestApp.idle();
        assertEquals(TestApp.app().getString(StringRes.msgSaveSuccess), ShadowToast.getTextOfLatestToast());

        gatt = TestApp.connect(bluetooth);
        recorder.events.clear();
        // Without a reply the handshake is resent after 6 seconds, twice, each time with a write
        // and no callback.
        for (int retry = 0; retry < 2; retry++) {
            forgetWrites(gatt);
            waitSeconds(6);
            assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        }
        assertTrue(recorder.events.isEmpty());
        // The third period gives up, with one false result and the failure toast.
        waitSeconds(6);
        assertEquals(List.of(false), recorder.events);
        assertEquals(TestApp.app().getString(StringRes.msgSaveFailure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesAndDisconnectReachTheFloatingWindow() {
        BluetoothService bluetooth = TestApp.bluetooth();
        BluetoothGatt gatt = TestApp.connect(bluetooth);
        FloatingWindowService floating = TestApp.floatingWindow();
        Recorder recorder = new Recorder();
        bluetooth.addListener(recorder);
        TestApp.reply(gatt, BluetoothService.characteristicUuid, 0xC1, 0xAA, 0, 0, 0, 0, 0x05);
        // A reply ending in 0x05 gives hardware version 1 on the floating window, as asserted.
        assertEquals(1, floating.hardwareVersion);
        bluetooth.removeListener(recorder);
        // Sent after removal, so the recorder must not gain anything from it.
        TestApp.reply(gatt, BluetoothService.secondaryCharacteristicUuid, 0xA1, 0x06, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(List.of(true, BluetoothService.characteristicUuid), recorder.events);

        View bubble = TestApp.windows().get(0);
        // A double tap opens the panel so a key can be added, which makes a second window.
        TestApp.tap(bubble.findViewById(IdRes.imageBubble), true);
        bubble.findViewById(IdRes.buttonAddKey).performClick();
        assertEquals(2, TestApp.windows().size());
        bluetooth.writeData(new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        // Disconnect must close the panel, remove every window but the bubble, close the GATT,
        // clear the name and stop the floating service.
        bluetooth.disconnect();
        TestApp.idle();
        assertEquals(View.GONE, bubble.findViewById(IdRes.panelLayout).getVisibility());
        assertEquals(List.of(bubble), TestApp.windows());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("", bluetooth.getDeviceName());
        assertTrue(shadowOf(floating).isStoppedBySelf());
        // Writes after disconnect are dropped, so the last bytes stay {1, 2}.
        bluetooth.writeData(new byte[]{3});
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
    }
}

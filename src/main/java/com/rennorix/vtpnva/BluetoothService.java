/*
 * Bound service that keeps one BLE GATT link to a device and passes its events to registered
 * BluetoothCallback listeners. connect() first tears down any earlier link. The GATT callback then
 * runs a fixed chain: once connected it starts service discovery, then enables notifications on
 * the primary characteristic, then on the secondary one, and finally writes the handshake to the
 * primary. Each handshake write arms a 6-second timer on the main looper. An acknowledgement
 * notification cancels the timer and reports success, while repeated timeouts resend the handshake
 * and finally report failure. The gatt, device, connectionState and handshake fields are shared by
 * the GATT callbacks, the timer and the public methods that bound clients call.
 */
package com.rennorix.vtpnva;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothService extends Service {


    /**
     * Primary characteristic: handshake writes, writeData payloads and acknowledgement
     * notifications all go through it.
     */
    public static final UUID characteristicUuid =
            UUID.fromString("6cdac483-7b8e-4c6d-9b49-7e4d616e0361");
    /**
     * Its notifications are enabled only after the primary characteristic's descriptor write
     * succeeds.
     */
    public static final UUID secondaryCharacteristicUuid =
            UUID.fromString("e55af49d-25a4-45bd-9b1b-63ef308aa20d");
    /**
     * If discovery does not find this service, notification setup and every write do nothing.
     */
    private static final UUID serviceUuid =
            UUID.fromString("ee9a0e0e-65f5-4453-9277-bcd7ffee169f");
    /**
     * Descriptor that is written with ENABLE_NOTIFICATION_VALUE. onDescriptorWrite matches this
     * UUID to recognise that an enable step has finished.
     */
    private static final UUID descriptorUuid =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final IBinder binder = new LocalBinder();
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    /**
     * Copy-on-write list: each iterator works on a snapshot. A listener added or removed during a
     * dispatch loop takes effect from the next dispatch, and the loop does not throw.
     */
    private List listeners = new CopyOnWriteArrayList();
    // Connection state 0: disconnected, 1: connecting, 2: connected
    public int connectionState = 0;
    /**
     * Number of timeouts since the last cancelHandshake, which resets it to 0.
     */
    private int handshakeRetries = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable;
    /**
     * Set only by the acknowledgement. onHandshakeTimeout checks it, so a timer that fires after
     * success does nothing.
     */
    private boolean handshakeOk = false;
    private final BluetoothGattCallback gattCallback = new
            BluetoothGattCallback() {
                @Override
                public void onCharacteristicChanged(BluetoothGatt
                                                            bluetoothGatt, BluetoothGattCharacteristic characteristic) {
                    byte[] value = characteristic.getValue();
                    if (characteristic.getUuid().equals(characteristicUuid
                    )) {
                        // Handshake acknowledged by the device
                        if (value.length >= 2 && value[0] == -63 && value[1] ==
                                -86) {
                            // cancelHandshake clears handshakeOk, so the flag has to be set after
                            // this call; set before it, the flag would be lost.
                            BluetoothService.this.cancelHandshake();
                            BluetoothService.this.handshakeOk = true;
                            // For an acknowledgement packet, listeners get onHandshakeResult
                            // before onDataReceived for the same bytes.
                            Iterator it = BluetoothService.this.listeners.iterator();
                            while (it.hasNext()) {
                                ((BluetoothCallback) it.next()).onHandshakeResult(true);
                            }
                        } else if (value.length >= 2 && value[0] == -58 && value[1] ==
                                -95) {
                            // This pattern is only logged; the packet still reaches listeners
                            // through the loop below.
                            Log.d("", "A8 CMD gatt-ok!!");
                        }
                    }
                    // Every notification is forwarded together with its source UUID, whether or
                    // not it matched a pattern.
                    Iterator it = BluetoothService.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((BluetoothCallback)
                                it.next()).onDataReceived(characteristic.getUuid(), value);
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt
                                                            bluetoothGatt, int status, int newState) {
                    // Listeners are told of every state change, including the connected case that
                    // returns early below.
                    BluetoothService.this.connectionState = newState;
                    BluetoothService.this.notifyConnectionState(newState);
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Stores the device the stack reports, replacing the one connect() stored.
                        BluetoothService.this.device =
                                bluetoothGatt.getDevice();
                        StringBuilder sb = new
                                StringBuilder();
                        sb.append("");
                        sb.append(BluetoothService.this.device != null ?
                                BluetoothService.this.device.getName() : "null");
                        Log.d("BluetoothService", sb.toString());
                        // Without the connect permission, discovery is skipped and the chain to
                        // the handshake never starts, although the state still reads connected.
                        if (BluetoothService.this.hasBluetoothPermission()) {
                            bluetoothGatt.discoverServices();
                            return;
                        }
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d("BluetoothService", "====断开连接设备: ");
                        // Drops any pending timeout so that it cannot resend over a closed link.
                        BluetoothService.this.cancelHandshake();
                        if (BluetoothService.this.gatt != null) {
                            // A closed BluetoothGatt cannot be reused, so reconnecting needs a new
                            // connect() even though the link was opened with autoConnect.
                            BluetoothService.this.gatt.close();
                            BluetoothService.this.gatt = null;
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt
                                                      bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
                    // A failed status or any other descriptor ends the chain here, and no
                    // handshake is sent.
                    if (status == BluetoothGatt.GATT_SUCCESS &&
                            descriptor.getUuid().equals(descriptorUuid)) {
                        // One GATT operation at a time: the second characteristic's
                        // notifications follow the first's, then the handshake.
                        if (descriptor.getCharacteristic().getUuid().equals(characteristicUuid))
                            BluetoothService.this.setupNotification(1002);
                        else
                            BluetoothService.this.sendHandshakeData();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt
                                                         bluetoothGatt, int status) {
                    Log.d("BluetoothService", "====onServicesDiscovered ");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A failed discovery ends the chain before any notification is enabled.
                        BluetoothService.this.setupNotification(1001);
                    }
                }
            };

    /**
     * Type 1001 selects the primary characteristic, 1002 the secondary one, and any other value
     * selects none. Notification delivery is enabled locally first, then the descriptor write is
     * issued; its completion in onDescriptorWrite starts the next step.
     */
    private void setupNotification(int type) {
        if (this.gatt == null) {
            Log.d("BluetoothService", "bluetoothGatt is null, skip setup " +
                    "notification");
            return;
        }
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service != null) {
            BluetoothGattCharacteristic characteristic =
                    type == 1001 ? service.getCharacteristic(characteristicUuid) : type == 1002 ? service.getCharacteristic(secondaryCharacteristicUuid) : null;
            if (characteristic != null && hasBluetoothPermission()) {
                this.gatt.setCharacteristicNotification(characteristic,
                        true);
                BluetoothGattDescriptor descriptor =
                        characteristic.getDescriptor(descriptorUuid);
                // If the characteristic has no such descriptor, no write is issued.
                // onDescriptorWrite then never fires and the handshake is never sent.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    this.gatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * From Android 12 (S) the runtime BLUETOOTH_CONNECT permission is checked; earlier versions
     * check the install-time BLUETOOTH permission.
     */
    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permissionState =
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.BLUETOOTH_CONNECT);
            return permissionState == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Worked count: the first timeout sets retries to 1 and resends, the second sets it to 2 and
     * resends, and the third sets it to 3 and reports failure. That makes three handshake writes
     * and about 18 seconds before onHandshakeResult(false).
     */
    private void onHandshakeTimeout() {
        if (this.handshakeOk)
            return;
        int retries = this.handshakeRetries + 1;
        this.handshakeRetries = retries;
        if (retries <= 2) {
            sendHandshakeData();
        } else {
            // Resets the counter, so a later handshake starts again from zero retries.
            cancelHandshake();
            Iterator it =
                    this.listeners.iterator();
            while (it.hasNext()) {
                ((BluetoothCallback)
                        it.next()).onHandshakeResult(false);
            }
        }
    }

    /**
     * Shared reset, used on connect, disconnect, acknowledgement and final timeout: it clears the
     * retry count and success flag and removes the pending timer.
     */
    private void cancelHandshake() {
        this.handshakeRetries = 0;
        this.handshakeOk = false;
        this.handler.removeCallbacks(this.timeoutRunnable);
    }

    /**
     * Writes an empty value to the primary characteristic. If the gatt, service, characteristic or
     * permission is missing, nothing is written and no timer is armed, so no failure is reported
     * either.
     */
    private void sendHandshakeData() {
        Log.d("", "sendHandshakeData001");
        if (this.gatt != null) {
            BluetoothGattService service =
                    this.gatt.getService(serviceUuid);
            Log.d("", "sendHandshakeData002");
            if (service != null) {
                BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(characteristicUuid);
                Log.d("", "sendHandshakeData003");
                if (characteristic != null) {
                    characteristic.setValue(new byte[]{});
                    if (hasBluetoothPermission()) {
                        // The timer is armed whatever writeCharacteristic returns.
                        this.gatt.writeCharacteristic(characteristic);
                        Log.d("", "sendHandshakeData005");
                        scheduleHandshakeTimeout();
                    }
                }
            }
        }
    }

    /**
     * The previous timer is removed first, so at most one timeout is pending. It runs on the main
     * looper 6000 ms later.
     */
    private void scheduleHandshakeTimeout() {
        this.handler.removeCallbacks(this.timeoutRunnable);
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                BluetoothService.this.onHandshakeTimeout();
            }
        };
        this.timeoutRunnable = runnable;
        this.handler.postDelayed(runnable, 6000L);
    }


    /**
     * Null and already registered listeners are ignored.
     */
    public void addListener(BluetoothCallback bluetoothCallback) {
        if (bluetoothCallback != null &&
                !this.listeners.contains(bluetoothCallback)) {
            this.listeners.add(bluetoothCallback);
        }
    }

    /**
     * Tearing down the old link first means listeners see DISCONNECTED before CONNECTING.
     * autoConnect is true, so the stack may wait for the device to come into range; TRANSPORT_LE
     * requests a low-energy link.
     */
    public void connect(BluetoothDevice bluetoothDevice) {
        disconnect();
        Log.d("", new StringBuilder("Connecting to device: ").append(bluetoothDevice.getName()).toString());
        this.connectionState = BluetoothProfile.STATE_CONNECTING;
        notifyConnectionState(BluetoothProfile.STATE_CONNECTING);
        this.device = bluetoothDevice;
        this.gatt = bluetoothDevice.connectGatt(this, true, this.gattCallback,
                BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Can be called with no link open: it still resets the handshake state and tells listeners
     * DISCONNECTED.
     */
    public void disconnect() {
        cancelHandshake();
        if (this.gatt != null) {
            try {
                this.gatt.disconnect();
                this.gatt.close();
            } catch (Exception e) {
                Log.d("BluetoothService", "Disconnect error", e);
            }
            // Cleared even if disconnect or close threw.
            this.gatt = null;
        }
        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        this.device = null;
        notifyConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Returns an empty string, never null, when no device is stored or the device has no name.
     */
    public String getDeviceName() {
        StringBuilder sb = new StringBuilder();
        sb.append("get: ");
        sb.append(this.device);
        Log.d("BluetoothService", sb.toString());
        if (this.device != null && this.device.getName() != null)
            return this.device.getName();
        return "";
    }


    public int getConnectionState() {
        return this.connectionState;
    }

    /**
     * Dispatches synchronously on the calling thread, which for onConnectionStateChange is the
     * thread that delivers GATT callbacks.
     */
    public void notifyConnectionState(int state) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((BluetoothCallback)
                    it.next()).onConnectionStateChanged(state);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, so in-process clients reach this one instance.
        return this.binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the GATT link when the service is destroyed.
        disconnect();
    }

    public void removeListener(BluetoothCallback bluetoothCallback) {
        this.listeners.remove(bluetoothCallback);
    }

    /**
     * Stores a device without touching gatt and re-announces the unchanged state. The argument
     * must be non-null, because its name is read for the log.
     */
    public void setConnectedDevice(BluetoothDevice bluetoothDevice) {
        this.device = bluetoothDevice;
        notifyConnectionState(this.connectionState);
        StringBuilder sb = new StringBuilder();
        sb.append("Set connected device: ");
        sb.append(bluetoothDevice.getName() != null ?
                bluetoothDevice.getName() : "Unknown");
        Log.d("BluetoothService", sb.toString());
    }

    /**
     * Changes the tracked state without any GATT action. writeData and startHandshake gate on this
     * value.
     */
    public void setConnectionState(int state) {
        this.connectionState = state;
        notifyConnectionState(state);
    }

    /**
     * Resets handshake state and writes an empty payload through writeData. Unlike
     * sendHandshakeData, it arms no timeout, so only an acknowledgement produces a result.
     */
    public void startHandshake() {
        if (this.connectionState != BluetoothProfile.STATE_CONNECTED) {
            Log.d("BluetoothService", "Not connected, skip handshake");
            return;
        }
        cancelHandshake();
        writeData(new byte[]{});
    }

    /**
     * Data is dropped without notice unless gatt exists and the state is CONNECTED. The value is
     * set on the same characteristic object the handshake uses.
     */
    public void writeData(byte[] data) {
        if (this.gatt == null || this.connectionState != BluetoothProfile.STATE_CONNECTED) return;
        BluetoothGattService service =
                this.gatt.getService(serviceUuid);
        if (service != null) {
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                characteristic.setValue(data);
                if (hasBluetoothPermission()) {
                    this.gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * onHandshakeResult(false) comes from the main looper timer. The other calls arrive on the
     * GATT callback thread or on the thread of the public method that triggered them.
     */
    public interface BluetoothCallback {
        void onConnectionStateChanged(int state);

        void onDataReceived(UUID uuid, byte[] data);

        void onHandshakeResult(boolean success);
    }
}

/*
 * Test helpers that play the system and a BLE controller around the app under Robolectric.
 * bluetooth and floatingWindow create the services and register their own binders, so that later
 * bindService calls reach those exact instances. connect has the app's BluetoothService open a
 * GATT, and accept builds the remote service with both characteristics, logs into writes each
 * value the app sets, and reports the link as connected. reply pushes notifications back through
 * the app's GATT callback. tap and touch feed synthetic touch events, and idle drains the main
 * looper, where posted work waits until it is called.
 */
package com.rennorix.vtpnva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Joins the app's parts as Android would, and plays the controller's side of GATT. */
final class TestApp {
    /**
     * The standard Client Characteristic Configuration descriptor, which a client writes to turn
     * notifications on; writes to it are logged as "notify <uuid>".
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The app's GATT writes since the last accept, in order: "notify" and a characteristic, or a characteristic. */
    static final List<String> writes = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The windows on the screen, the floating window's bubble first. */
    static List<View> windows() {
        WindowManager wm = app().getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes bindService for cls hand out binder, as the system does for a running service. */
    static void bindable(Class<?> cls, IBinder binder) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), cls), new ComponentName(app(), cls), binder);
    }

    static BluetoothService bluetooth() {
        // Granted before the service is created, so the permission is already in place in onCreate
        // and on any later connect.
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        // The service's own binder is registered, so the activity's bind talks to this same
        // instance.
        bindable(BluetoothService.class, service.onBind(null));
        return service;
    }

    static FloatingWindowService floatingWindow() {
        // Overlay drawing is allowed before the service is created.
        ShadowSettings.setCanDrawOverlays(true);
        FloatingWindowService service = Robolectric.setupService(FloatingWindowService.class);
        bindable(FloatingWindowService.class, service.onBind(null));
        // Runs what the service posted while starting before the caller looks at windows or
        // fields.
        idle();
        return service;
    }

    static BluetoothDevice controller() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Pad");
        return device;
    }

    static BluetoothGatt connect(BluetoothService bluetooth) {
        BluetoothDevice device = controller();
        // The service is expected to open a GATT on the device, which Robolectric records on the
        // shadow device so accept can find it.
        bluetooth.connect(device);
        return accept(device);
    }

    /** The controller accepts the connection and offers the app's service with both characteristics. */
    static BluetoothGatt accept(BluetoothDevice device) {
        // Only the first GATT opened on the device is used, so a second connect in one test would
        // still act on the first.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service UUID is private static in BluetoothService, so it is read by reflection.
        BluetoothGattService service = new BluetoothGattService(
                ReflectionHelpers.getStaticField(BluetoothService.class, "serviceUuid"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{BluetoothService.characteristicUuid,
                BluetoothService.secondaryCharacteristicUuid}) {
            // The app sets a value just before it writes it.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    // The UUID is logged before the value is stored, so writes keeps the order in
                    // which the app sets values.
                    writes.add(uuid.toString());
                    return super.setValue(value);
                }
            };
            // Each characteristic gets its own CCC descriptor, so enabling notifications logs one
            // "notify" entry per characteristic.
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    writes.add("notify " + uuid);
                    return super.setValue(value);
                }
            });
            service.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // Cleared here so that writes holds only what the app does once the connection below is
        // reported.
        writes.clear();
        // State 2 is BluetoothProfile.STATE_CONNECTED, so the app sees a successful connection and
        // can discover the service added above.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2);
        return gatt;
    }

    /** The controller notifies value on the characteristic uuid. */
    static void reply(BluetoothGatt gatt, UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        // Taking ints lets callers write 0xFF without casts; each value is cut to its low 8 bits,
        // so 0xFF is stored as -1.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        // The service added in accept is the only discoverable one, so index 0 finds it.
        BluetoothGattCharacteristic c = gatt.getServices().get(0).getCharacteristic(uuid);
        c.setValue(value);
        // Calls the app's callback directly, in its two-argument form, as the stack would when a
        // notification arrives.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A tap (or with twice, a double tap) on view, its events taken by its touch listener. */
    static void tap(View view, boolean twice) {
        long t = SystemClock.uptimeMillis();
        // The point (5, 5) sits inside any view that is at least 6 pixels square.
        touch(view, MotionEvent.ACTION_DOWN, t, t, 5, 5);
        // The up comes 50 ms after the down, so the touch reads as a quick tap rather than a long
        // press.
        touch(view, MotionEvent.ACTION_UP, t, t + 50, 5, 5);
        if (twice) {
            // The second tap begins 150 ms after the first down, that is 100 ms after the first
            // up.
            touch(view, MotionEvent.ACTION_DOWN, t + 150, t + 150, 5, 5);
            touch(view, MotionEvent.ACTION_UP, t + 150, t + 200, 5, 5);
        }
        idle();
    }

    static void touch(View view, int action, long down, long at, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatch has returned, since it is not kept after
        // that.
        event.recycle();
    }
}

/*
 * Keeps a persisted list of named configurations, lets the user add names and pick one, connects
 * to a bonded Bluetooth device and starts the floating window. Both services are bound. The
 * Bluetooth service reports connection state back through the BluetoothCallback methods, which
 * update a status line on the UI thread. The selected configuration's name is pushed to the
 * floating window when it is selected and when that window's binding completes. The list and
 * selection are stored as a JSON array of names plus an index in private preferences.
 */
package com.rennorix.vtpnva;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.SelectableItem;
import app.ui.SelectableListAdapter;
import app.ui.StringRes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The start: the list of named key layouts, the controller connection and the floating window.
 */
public class MainActivity extends Activity implements BluetoothService.BluetoothCallback {

    /**
     * Display order is the stored order; positions here are what selectedIndex and the "selected"
     * preference refer to.
     */
    private final List<SelectableItem> configs = new ArrayList<>();
    /**
     * -1 means nothing is selected; selectConfig stores any index unchecked, so it may also hold
     * one out of range.
     */
    private int selectedIndex = -1;
    private SelectableListAdapter adapter;
    private TextView statusView;
    private BluetoothService bluetooth;
    /**
     * Null until bound and again after the service disconnects; selectConfig skips the push while
     * it is null.
     */
    private FloatingWindowService floatingWindow;
    /**
     * True only if the bind in startFloatingWindow succeeded, so onDestroy unbinds exactly what
     * was bound.
     */
    private boolean floatingBound;

    private final ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bluetooth = ((BluetoothService.LocalBinder) binder).getService();
            // Registration has to wait for the binder; the current state is shown at once, since
            // only later changes arrive through the callback.
            bluetooth.addListener(MainActivity.this);
            showStatus(bluetooth.getConnectionState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetooth = null;
        }
    };

    private final ServiceConnection floatingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            floatingWindow = ((FloatingWindowService.ServiceBinder) binder).getService();
            // Re-sends the config already chosen, so a selection made before the window existed
            // still reaches it.
            selectConfig(selectedIndex);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            floatingWindow = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.layoutMain);
        statusView = findViewById(IdRes.textStatus);
        loadConfigList();
        adapter = new SelectableListAdapter(configs, this);
        RecyclerView list = findViewById(IdRes.listConfigs);
        list.setAdapter(adapter);

        EditText nameField = findViewById(IdRes.editConfigName);
        // Blank or whitespace-only names are ignored; duplicates are accepted. Each add saves the
        // whole list at once.
        findViewById(IdRes.buttonAddConfig).setOnClickListener(v -> {
            String name = nameField.getText().toString().trim();
            if (name.isEmpty()) return;
            configs.add(new SelectableItem(name));
            nameField.setText("");
            adapter.notifyDataSetChanged();
            saveConfigList();
        });
        findViewById(IdRes.buttonConnect).setOnClickListener(v -> chooseDevice());
        findViewById(IdRes.buttonFloating).setOnClickListener(v -> startFloatingWindow());

        // BIND_AUTO_CREATE creates the service if needed; onDestroy relies on this bind having
        // been made and unbinds it unconditionally.
        bindService(new Intent(this, BluetoothService.class), bluetoothConnection, BIND_AUTO_CREATE);
        // From API 31, connecting needs the runtime BLUETOOTH_CONNECT permission.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before unbinding so the service keeps no reference to a destroyed activity.
        if (bluetooth != null) bluetooth.removeListener(this);
        unbindService(bluetoothConnection);
        if (floatingBound) unbindService(floatingConnection);
        super.onDestroy();
    }

    private void loadConfigList() {
        SharedPreferences prefs = getSharedPreferences("config_list", Context.MODE_PRIVATE);
        try {
            // A missing preference reads as "[]", which gives an empty list.
            JSONArray names = new JSONArray(prefs.getString("names", "[]"));
            for (int i = 0; i < names.length(); i++) {
                configs.add(new SelectableItem(names.getString(i)));
            }
        } catch (JSONException e) {
            // A damaged list starts empty.
        }
        int selected = prefs.getInt("selected", -1);
        // A stored index out of range, e.g. 3 with two names, is dropped and selectedIndex stays
        // -1.
        if (selected >= 0 && selected < configs.size()) {
            configs.get(selected).setChecked(true);
            selectedIndex = selected;
        }
    }

    public void saveConfigList() {
        JSONArray names = new JSONArray();
        // Names are written in list order so a reload rebuilds the same positions and the stored
        // index still points at the same name.
        for (SelectableItem item : configs) names.put(item.getText());
        // apply() writes asynchronously; the in-memory list stays the source of truth meanwhile.
        getSharedPreferences("config_list", Context.MODE_PRIVATE).edit()
                .putString("names", names.toString())
                .putInt("selected", selectedIndex)
                .apply();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void selectConfig(int index) {
        selectedIndex = index;
        // The index is recorded even when it cannot be pushed, so the next floating bind uses it.
        if (floatingWindow != null && index >= 0 && index < configs.size()) {
            floatingWindow.setConfigName(configs.get(index).getText());
        }
    }

    private void chooseDevice() {
        BluetoothAdapter btAdapter = getSystemService(BluetoothManager.class).getAdapter();
        if (btAdapter == null || bluetooth == null) return;
        // Copied to a list so the dialog's position which maps back to the same device its name
        // came from.
        List<BluetoothDevice> devices = new ArrayList<>(btAdapter.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            // Devices without a name are listed by address.
            names[i] = devices.get(i).getName() != null ? devices.get(i).getName()
                    : devices.get(i).getAddress();
        }
        // Picking an entry hands the device to the service, which then reports progress through
        // onConnectionStateChanged.
        new AlertDialog.Builder(this)
                .setTitle(StringRes.titleChooseDevice)
                .setItems(names, (dialog, which) -> bluetooth.connect(devices.get(which)))
                .show();
    }

    private void startFloatingWindow() {
        Intent intent = new Intent(this, FloatingWindowService.class);
        // Started as a foreground service first; the bind below passes no flags, so it attaches to
        // the running service instead of creating one.
        startForegroundService(intent);
        floatingBound = bindService(intent, floatingConnection, 0);
    }

    private void showStatus(int state) {
        // 2 shows connected, 1 connecting and any other value disconnected; with a device named
        // "Pad" and state 2 the line reads "Pad: " plus the connected string.
        int stateText = state == 2 ? StringRes.stateConnected
                : state == 1 ? StringRes.stateConnecting : StringRes.stateDisconnected;
        String name = bluetooth != null ? bluetooth.getDeviceName() : "";
        statusView.setText(name.isEmpty() ? getString(stateText) : name + ": " + getString(stateText));
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // Posted to the UI thread so the view is updated there, whichever thread the service calls
        // from.
        runOnUiThread(() -> showStatus(state));
    }

    @Override
    public void onDataReceived(UUID uuid, byte[] data) {
    }

    @Override
    public void onHandshakeResult(boolean success) {
    }
}

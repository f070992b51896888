package com.rennorix.vtpnva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ui.ColorRes;
import app.ui.DrawableRes;
import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.NotificationChannels;
import app.ui.StringRes;
import app.ui.StyleRes;
import app.ui.WindowUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowService extends Service
        implements BluetoothService.BluetoothCallback {

    private View bubbleView;
    private WindowManager.LayoutParams bubbleParams;
    private WindowManager windowManager;

    private View panelView;
    private GestureDetector bubbleGestureDetector;
    private ImageView bubbleImage;
    private WindowManager.LayoutParams savedParams;
    private float startX;
    private float startY;
    private int touchStartRawX;
    private int touchStartRawY;
    private Button dragButton;
    private ProgressDialog progressDialog;
    private Button closeButton;
    private View touchFeedbackView;
    private TouchFeedbackDrawView touchFeedbackDraw;
    private int progressMax = 0;
    private String configName;
    private boolean configDirty = false;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    private boolean touchFeedbackShown = false;
    private int activeCount = 0;
    private int transferState = 0; // 0 idle,1 sending
    private boolean panelExpanded = false;
    private int maxItems = 32;
    private List iconViews = new ArrayList<>();
    private List textViews = new ArrayList<>();

    // 当前选中控件
    private View selectedView = null;

    private BluetoothService bluetooth;
    private boolean serviceBound = false;
    private Handler mainHandler;
    private ImageView lastAddedIcon;
    private final IBinder binder = new ServiceBinder();
    // 提供给 Activity 调用
    public class ServiceBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            BluetoothService.LocalBinder localBinder = (BluetoothService.LocalBinder) serviceBinder;
            bluetooth = localBinder.getService();
            bluetooth.addListener(FloatingWindowService.this); // 注册监听器
            serviceBound = true;
            // 若当前已连接，可立即启动握手
            if (bluetooth.getConnectionState() == STATE_CONNECTED) {
                bluetooth.startHandshake();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetooth = null;
        }
    };



    public void reloadConfig() {
        removeAllItems();               // 移除所有浮动图标
        // 如果面板当前可见，加载新的配置
        if (panelExpanded && configName != null) {
            loadConfig(); // 根据 configName 从 SharedPreferences 读取新数据
        }
    }

    public void setConfigName(String configName) {
        this.configName = configName;
        // 当配置名改变时，重新加载配置项
        if(this.panelExpanded)
            reloadConfig();
    }

    private void loadConfig() {
        if (configName == null || configName.isEmpty()) return;
        activeCount = 0;
        removeAllItems();
        SharedPreferences prefs = getSharedPreferences("key_configs", Context.MODE_PRIVATE);
        if (!prefs.contains(configName)) return;
        String stored = prefs.getString(configName, null);
        if (stored == null) return;
        try {
            JSONArray jsonArray = new JSONArray(stored);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                int resId = obj.getInt("resId");
                int posX = obj.getInt("posX");
                int posY = obj.getInt("posY");
                int orientation = obj.getInt("orientation");
                JSONObject dataObj = obj.getJSONObject("cur_data");
                KeyData data = new KeyData(dataObj.getInt(""), dataObj.getInt("key_prop"),
                        dataObj.getInt("key_type"), dataObj.getInt("macro_step"));
                if (data.keyType == 1 && data.macroStep > 0) {
                    activeCount++;
                }
                restoreItem(resId, posX, posY, orientation, data);
            }
        } catch (JSONException e) {
            // 配置数据无效时忽略
        }
    }


    private int sendPacket() {
        byte[] BufferToSend = new byte[20];
        BufferToSend[0] = (byte) 0xB5;            // Header
        BufferToSend[1] = (byte) 0xA4;             // Command
        BufferToSend[2] = (byte) (packetIndex & 0xFF);  // Sequence
        if(packetIndex <=11) {
            for (int i = 0; i < 16; i++) {
                if (packetIndex * 16 + i >= 6 * 31)
                    BufferToSend[i + 3] = 0;
                else BufferToSend[i + 3] = (byte) slotBuffer[packetIndex * 16 + i];
            }
        }
        else if (hardwareVersion>=1)
        {
            for (int i = 0; i < 16; i++) {
                if ((packetIndex-12) * 16 + i>=512)
                    BufferToSend[i + 3] = 0;
                else BufferToSend[i + 3] = (byte) macroBuffer[(packetIndex-12) * 16 + i];
            }
        }
        if (bluetooth != null) {
            bluetooth.writeData(BufferToSend);
        }
        return 0;
    }
    private void relayoutBubble() {
        bubbleParams = (WindowManager.LayoutParams) bubbleView.getLayoutParams();
        if (panelExpanded) {
            bubbleParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            bubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            bubbleParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            bubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        windowManager.updateViewLayout(bubbleView, bubbleParams);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mainHandler = new Handler(Looper.getMainLooper());

        // 检查悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            new Handler(Looper.getMainLooper()).post(() -> showOverlayPermissionToast());
            return;
        }
        bubbleView = LayoutInflater.from(this).inflate(LayoutRes.layoutBubble, null);

        bubbleImage = bubbleView.findViewById(IdRes.imageBubble);
        bubbleImage.setOnTouchListener(this::onBubbleDragTouch);


        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        bubbleParams = createOverlayParams(WindowManager.LayoutParams.WRAP_CONTENT);
        bubbleParams.gravity = Gravity.START | Gravity.TOP;
        // 设置起始位置
        Rect screenRect = computeScreenRect();
        if (getOrientation() == 1) {
            bubbleParams.x = (int) (screenRect.width() * 0.1f);
            bubbleParams.y = (int) (screenRect.height() * 0.2f);
        } else {
            bubbleParams.x = (int) (screenRect.width() * 0.1f);
            bubbleParams.y = (int) (screenRect.height() * 0.1f);
        }

        savedParams = new WindowManager.LayoutParams();
        savedParams.copyFrom(bubbleParams);

        try {// 先添加 view
            windowManager.addView(bubbleView, bubbleParams);

        } catch (Exception e) {
            stopSelf();
        }
        // 布局完成后刷新位置
        bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bubbleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                windowManager.updateViewLayout(bubbleView, bubbleParams);
            }
        });

        createNotificationChannel();
        startForeground(1 , buildNotification());

        panelView = bubbleView.findViewById(IdRes.panelLayout);

        setupHandleTouch();

        bindPanelButtons();

        bindService(new Intent(this, BluetoothService.class), connection, BIND_AUTO_CREATE);

    }

    private void showOverlayPermissionToast() {
        Toast.makeText(this, getString(StringRes.msgOverlayPermission), Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (panelExpanded) {
            centerBubble();
            relayoutBubble();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideTouchFeedback();
        if (bubbleView != null) {

            try {
                windowManager.removeView(bubbleView);

            } catch (Exception e) {
                Log.e("FloatingService", "", e);
            }

            bubbleView = null;
        }
        removeAllItems();
        if (serviceBound) {
            if (bluetooth != null) bluetooth.removeListener(this);
            unbindService(connection);
            serviceBound = false;
        }
    }
    private static final int STATE_DISCONNECTED = 0; // 与BluetoothService保持一致
    private static final int STATE_CONNECTED = 2;

    private static final String[] labels = {
                "0",
                "", "", "",

                "",  "", "", "",
                "",  "", "", "",
                "", "", "", "",
                "", "",
            "1","2","3",
                "",
            "$","","","","","",""
    };

    // Index 0 is the blank key, 1 to 28 the controller keys.
    private static final int[] unselectedIcons = {
            DrawableRes.iconKey, DrawableRes.drawable9, DrawableRes.drawable10, DrawableRes.drawable11,
            DrawableRes.drawable12, DrawableRes.drawable13, DrawableRes.drawable14, DrawableRes.drawable15,
            DrawableRes.drawable16, DrawableRes.drawable17, DrawableRes.drawable18, DrawableRes.drawable19,
            DrawableRes.drawable20, DrawableRes.drawable21, DrawableRes.drawable22, DrawableRes.drawable23,
            DrawableRes.drawable24, DrawableRes.drawable25, DrawableRes.drawable26, DrawableRes.drawable27,
            DrawableRes.drawable28, DrawableRes.drawable30, DrawableRes.drawable31, DrawableRes.drawable32,
            DrawableRes.drawable33, DrawableRes.drawable34, DrawableRes.drawable35, DrawableRes.drawable36,
            DrawableRes.drawable37
    };
    private static final int[] selectedIcons = {
            DrawableRes.drawable38, DrawableRes.drawable39, DrawableRes.drawable40, DrawableRes.drawable41,
            DrawableRes.drawable42, DrawableRes.drawable43, DrawableRes.drawable44, DrawableRes.drawable45,
            DrawableRes.drawable46, DrawableRes.drawable47, DrawableRes.drawable48, DrawableRes.drawable49,
            DrawableRes.drawable50, DrawableRes.drawable51, DrawableRes.drawable52, DrawableRes.drawable53,
            DrawableRes.drawable54, DrawableRes.drawable55, DrawableRes.drawable56, DrawableRes.drawable57,
            DrawableRes.drawable58, DrawableRes.drawable59, DrawableRes.drawable60, DrawableRes.drawable61,
            DrawableRes.drawable62, DrawableRes.drawable63, DrawableRes.drawable64, DrawableRes.drawable65,
            DrawableRes.drawable66
    };
    private int packetIndex = 0;
    private byte[] packetBuffer = new byte[20];
    private byte[] slotBuffer = new byte[192];
    private byte[] macroBuffer = new byte[512];

    public int hardwareVersion=3;//默认版本号为3

    private static KeyData getKeyData(View view) {
        return (KeyData) view.getTag(IdRes.tagKeyData);
    }

    private void copyKeyData(View view, KeyData data) {
        KeyData current = getKeyData(view);
        if (current != null) {
            current.keyValue = data.keyValue;
            current.keyProp = data.keyProp;
            current.keyType = data.keyType;
            current.macroStep = data.macroStep;
            configDirty = true;
        }
    }


    View findIconByTag(int tag) {
        for (Object obj : iconViews) {
            ImageView iv = (ImageView) obj;
            Integer res = (Integer) iv.getTag(IdRes.tagResId);
            if (tag==res)
                return iv;
        }
        return null;
    }


    private static class KeyData {
        int keyValue;   // 按键值
        int keyProp;    // 属性
        int keyType;    // 类型（1普通按键，2特殊按键，3宏步骤，4连发步骤）
        int macroStep;  // 步骤编号

        public KeyData(int keyValue, int keyProp, int keyType, int macroStep) {
            this.keyValue = keyValue;
            this.keyProp = keyProp;
            this.keyType = keyType;
            this.macroStep = macroStep;
        }

        public KeyData() {
            this.keyValue = 0;
            this.keyProp = 0;
            this.keyType = 0;
            this.macroStep = 0;
        }
    }



    private void setupHandleTouch() {
        bubbleGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                togglePanel();
                return true;
            }
        });
        bubbleImage.setOnTouchListener(this::onHandleTouch);
    }

    private boolean onHandleTouch(View view, MotionEvent event) {
        bubbleGestureDetector.onTouchEvent(event);

        moveBubble(event);
        return true;

    }

    // 初始触摸监听，仅在拖动时消费事件
    private boolean onBubbleDragTouch(View view, MotionEvent event) {
        bubbleGestureDetector.onTouchEvent(event);
        moveBubble(event);
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    private void togglePanel() {
        panelExpanded = !panelExpanded; // 切换展开标志
        panelView.setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
        bubbleImage.setVisibility(panelExpanded ? View.GONE : View.VISIBLE);



        if (panelExpanded) {
            configDirty=false;
            if(configName!=null) {
                SharedPreferences prefs = getSharedPreferences("key_configs", Context.MODE_PRIVATE);
                String stored = prefs.getString(configName, "");
                if (!stored.isEmpty())
                    loadConfig();
            }

            ViewGroup.LayoutParams lp = panelView.getLayoutParams();
            lp.width = Math.max(dpToPx(320), lp.width);
            panelView.setLayoutParams(lp);
            centerBubble();
            // 发送命令
            if (bluetooth != null) {
                byte[] initialCmd = new byte[0];
                bluetooth.writeData(initialCmd);
            }
        } else {
            selectView(null); // 收起时清除选中
        }
    }


    private static final long TIMEOUT_MS = 5000;

    private void startTimeout() {
        cancelTimeout();
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (transferState != 0) onTimeout();
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    private void resetTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        }
    }

    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        timeoutRunnable = null;
    }

    private void onTimeout() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        transferState = 0;
        cancelTimeout();
        // 切换到主线程显示 Toast
        new Handler(Looper.getMainLooper()).post(() -> showFailureLongToast());
    }

    private void showFailureLongToast() {
        Toast.makeText(this, getString(StringRes.msgError), Toast.LENGTH_LONG).show();
    }

    private void showSaveResultToast(boolean success) {
        String msg = success ? getString(
                StringRes.msgSaveSuccess) : getString(StringRes.msgSaveFailure);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void onTransferFailed() {
        if (progressDialog != null) progressDialog.dismiss();
        Toast.makeText(this, getString(StringRes.msgError), Toast.LENGTH_SHORT).show();
        transferState = 0;
    }

    private void onTransferException(Exception e) {
        transferState = 0;
        cancelTimeout();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        new Handler(Looper.getMainLooper()).post(() -> showFailureToast());
    }

    private void abortTransfer() {
        transferState = 0;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        cancelTimeout();
        Toast.makeText(this, getString(StringRes.msgError), Toast.LENGTH_SHORT).show();
    }

    private void showFailureToast() {
        Toast.makeText(this, getString(StringRes.msgError), Toast.LENGTH_SHORT).show();
    }

    private int advanceProgress() {
        packetIndex++;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.setProgress(packetIndex);
        int PackageNum=(hardwareVersion>=1?43:11);
        if (packetIndex <= PackageNum) {
            try {
                if (bluetooth == null || bluetooth.getConnectionState() != STATE_CONNECTED) {
                    abortTransfer();
                    return 0;
                }
                resetTimeout();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendPacket();
                    }
                }, 20);
                return 0;
            } catch (Exception e) {
                onTransferException(e);
                return -1;
            }
        } else {
            cancelTimeout();
            transferState = 0;
            return 0;
        }
    }

    @Override
    public void onDataReceived(UUID characteristicUuid, byte[] value) {

        if (characteristicUuid.equals(BluetoothService.characteristicUuid)) {

            if (value.length == 7 && value[0] == (byte) 0xC1 && value[1] == (byte) 0xAA) {
                //版本号应答
                hardwareVersion=value[6]&0x03;
                Log.d("", ""+hardwareVersion);
            }
            else if (value.length == 2 && value[0] == (byte) 0xC5) {
                packetIndex = value[1];
                // 进度推进逻辑内部会处理业务结束

                advanceProgress();
                if (transferState == 0) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // 传输结束后再发送一个空命令
                    if (bluetooth != null) {
                        byte[] cmd = new byte[0];
                        bluetooth.writeData(cmd);
                    }
                }
            }
        } else if (characteristicUuid.equals(BluetoothService.secondaryCharacteristicUuid)) {
            long keys = ((long) (value[9] & 0xFF) << 24) | ((long) (value[8] & 0xFF) << 16) |
                (value[7] & 0xFF) << 8 | (value[6] & 0xFF) ;
            keys = keys & 0xFFFFFFFFL;
            if (value[0] == (byte) 0xA1 && value[1] == 0x06 ) {
                // 组合键处理
                if (keys != 0) {
                    handleKeyPress(keys);
                }
                }
            }
        }


    private final int referenceWidth = 1334;
    private final int referenceHeight = 750;

    private void saveAndSend() {
        int screenRotation = getOrientation();
        Rect rect = computeScreenRect();
        int screenX = rect.width();
        int screenY = rect.height();
        configDirty = false;
        packetIndex = 0;
        progressMax = hardwareVersion>=1?43:11;
        showProgressDialog();

        // 清空所有缓冲区
        for (int i = 0; i < slotBuffer.length; i++) {
            slotBuffer[i] = 0;
        }
        for (int i = 0; i < macroBuffer.length; i++) {
            macroBuffer[i] = 0;
        }

        // 保存屏幕信息
        slotBuffer[0] = (byte) 0xA8;                     // 魔数
        slotBuffer[1] = (byte) screenRotation;           // 屏幕方向
        slotBuffer[2] = (byte) (screenY & 0xFF);         // 屏幕高
        slotBuffer[3] = (byte) ((screenY & 0xFF00) >> 8);
        slotBuffer[4] = (byte) (screenX & 0xFF);         //  屏幕宽
        slotBuffer[5] = (byte) (((screenX & 0xFF00) >> 8));

        // 收集所有图标并分类
        List<ConfigEntry> allEntries = new ArrayList<>();
        // 记录每个带宏步骤的按键对应的宏序号
        byte[] padcnt = new byte[30];
        int cnt = 0;

        // 假设图标大小相同，取第一个图标的宽度作为图标尺寸
        int iconSize = 0;
        // 第一次遍历图标列表
        for (Object obj : iconViews) {
            ImageView icon = (ImageView) obj;
            Integer resId = (Integer) icon.getTag(IdRes.tagResId);
            if (iconSize == 0) iconSize = icon.getWidth();

            // 未初始化的图标跳过（IDR_KEY）
            if (resId != null && resId != DrawableRes.iconKey) {
                WindowManager.LayoutParams lp =
                        (WindowManager.LayoutParams) icon.getLayoutParams();
                KeyData data = getKeyData(icon);

                // 只处理组合键
                if (data.keyType == 1) {
                    if (data.keyValue < 30) {
                        if (data.macroStep > 0) {
                            cnt++;
                            padcnt[data.keyValue] = (byte) cnt;
                            data.keyProp &= (0x8F);
                            data.keyProp |= (0x70 & (cnt << 4));

                        } else {
                            padcnt[data.keyValue] = 0;
                        }
                    }
                }

                allEntries.add(new ConfigEntry(resId, lp.x, lp.y, screenRotation, data));
            }
        }
        // 第二次遍历组合键TextView
        for (Object obj : textViews) {
            TextView textView = (TextView) obj;
            if (textView.getVisibility() == View.VISIBLE) {
                Integer resId = (Integer) textView.getTag(IdRes.tagResId);
                WindowManager.LayoutParams lp =
                        (WindowManager.LayoutParams) textView.getLayoutParams();
                KeyData data = getKeyData(textView);
                allEntries.add(new ConfigEntry(resId, lp.x, lp.y, screenRotation, data));
            }
        }

        // 将 allEntries 转换为 JSONArray 并保存到 SharedPreferences
        JSONArray jsonArray = new JSONArray();
        for (ConfigEntry entry : allEntries) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("resId", entry.resId);
                obj.put("posX", entry.posX);
                obj.put("posY", entry.posY);
                obj.put("orientation", entry.orientation);
                // 将 KeyData 对象转换为 JSONObject（保持结构）
                KeyData data = entry.data;
                JSONObject dataObj = new JSONObject();
                dataObj.put("", data.keyValue);
                dataObj.put("key_prop", data.keyProp);
                dataObj.put("key_type", data.keyType);
                dataObj.put("macro_step", data.macroStep);
                obj.put("cur_data", dataObj);
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences preferences = getSharedPreferences("key_configs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(configName, jsonArray.toString());
        edit.apply();
        // 发送配置更新广播
        Intent intent = new Intent("CONFIG_UPDATED");
        intent.putExtra("config_name", configName);
        sendBroadcast(intent);


        Log.d("", "screenX= " + screenY + " screenY=" + screenX);
        // 构建数据块
        for (ConfigEntry entry : allEntries) {
            int adjustedX;
            int adjustedY;
            // 调整坐标到横屏坐标系
            if (screenRotation == 1) {
                adjustedX = entry.posX;
                adjustedY = entry.posY;
            } else {
                if (entry.data.keyType == 2) {
                    adjustedY = screenY - entry.posX - iconSize;
                } else {
                    adjustedY = screenY - entry.posX - iconSize;
                }

                adjustedX = entry.posY;

            }

            // 图标中心对齐
            if (entry.data.keyType == 2) {
                adjustedX += iconSize / 2;
                adjustedY += iconSize / 2;
            } else {
                adjustedX += iconSize / 2;
                adjustedY += iconSize / 2;
            }

            int x = (int) ((double) referenceHeight * adjustedY / screenY + 0.5);
            int y = (int) ((double) referenceWidth * adjustedX / screenX + 0.5);


           int block=0;
            //保存宏
            if (entry.data.keyType == 4) {

                int adj = (entry.data.macroStep == 1) ? 5 * 100 + 2 : 5 * 100 + 7;
                macroBuffer[adj + 0] = (byte) (x & 0xFF);
                macroBuffer[adj + 1] = (byte) ((x & 0xFF00) >> 8);
                macroBuffer[adj + 2] = (byte) (y & 0xFF);
                macroBuffer[adj + 3] = (byte) ((y & 0xFF00) >> 8);
                macroBuffer[adj + 4] = (byte) (entry.data.keyProp);

                continue;
            }
            //保存宏
            else if (entry.data.keyType == 3) {
                int adji = padcnt[entry.data.keyValue];
                if (adji > 0 ) {
                    adji--;
                    int adjj=entry.data.macroStep;
                    if (adjj> 0 && adjj <= 20 && adji<5) {
                        Log.d("", "" + adji + "_step=" + adjj);
                        int adj = (adji * 100) + (adjj - 1) * 5;
                        Log.d("", "macro_addr" + adj + "_step=" + adjj);
                        macroBuffer[adj + 0] = (byte) (x & 0xFF);
                        macroBuffer[adj + 1] = (byte) ((x & 0xFF00) >> 8);
                        macroBuffer[adj + 2] = (byte) (y & 0xFF);
                        macroBuffer[adj + 3] = (byte) ((y & 0xFF00) >> 8);
                        macroBuffer[adj + 4] = (byte) (entry.data.keyProp);
                    }
                }
                continue;
            }

            // 确定块号
            if (entry.data.keyType == 2) {
                if (entry.resId == DrawableRes.iconSpecialA) {
                    block = 1;
                } else if (entry.resId == DrawableRes.iconSpecialB) {
                    block = 2;
                }
            } else {
                block = 2 + entry.data.keyValue;
            }
            if (block >= 1 && block <= 30) {

                int addr = block * 6;
                slotBuffer[addr++] = (byte) (entry.data.keyValue & 0xFF);

                // 处理keyProp
                byte keyPropValue = (byte) (entry.data.keyProp & 0xFF);
                slotBuffer[addr++] = keyPropValue;

                if (block == 1) {   // 特殊操作A
                    if ((entry.data.keyProp & 0x20) == 32) {
                        slotBuffer[addr - 1] |= 0x20;
                    } else {
                        slotBuffer[addr - 1] &= (byte) (0xFF ^ 0x20);
                    }
                }
                Log.d("", "" + x + "" + y);
                // 写入坐标
                slotBuffer[addr++] = (byte) (x & 0xFF);
                slotBuffer[addr++] = (byte) ((x & 0xFF00) >> 8);
                slotBuffer[addr++] = (byte) (y & 0xFF);
                slotBuffer[addr++] = (byte) ((y & 0xFF00) >> 8);

            }
        }
        saveConfigFile();
        if (bluetooth == null || bluetooth.getConnectionState() != STATE_CONNECTED) {
            if (progressDialog != null && progressDialog.isShowing()) {
                new Handler(Looper.getMainLooper()).post(() -> onTransferFailed());
            }
        } else {
            packetIndex = 0;
            transferState = 1;
            try {
                if (bluetooth == null || bluetooth.getConnectionState() != STATE_CONNECTED) {
                    abortTransfer();
                } else {
                    startTimeout();
                    Log.d("", "START_Save_one!");
                    sendPacket();
                }
            } catch (Exception e) {
                onTransferException(e);
            }
        }
    }

    // 保存配置到文件
    private void saveConfigFile() {
        if (configName == null || configName.isEmpty()) return;
        FileOutputStream fos = null;
        try {
            File configFile = new File(getFilesDir(), configName + ".bin");
            fos = new FileOutputStream(configFile);

            // 保存按键配置数据
            fos.write(slotBuffer);

            // 保存宏数据
            fos.write(macroBuffer);

            Log.d("FileSave", "配置已保存至: " + configFile.getAbsolutePath());
        } catch (IOException e) {
            // 忽略写入异常
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }


    private void showProgressDialog() {
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, StyleRes.styleDialog));
        progressDialog.setTitle(getString(StringRes.titleProgress));
        progressDialog.setMessage(getString(StringRes.titleProgress) + ":" + configName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(progressMax);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        progressDialog.show();
    }

    private void incrementCount(View root, TextView textView, View v) {
        RadioGroup group=root.findViewById(IdRes.radioGroupType);
        if (group.getCheckedRadioButtonId() != IdRes.radioNone)
            group.check(IdRes.radioNone);

        int val = Integer.parseInt(textView.getText().toString());
        if (val < 20) {
            if(val == 0)
                if(activeCount>=5)
                {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> showEmptyToast());
                    return;
                }
            val++;
            if(val == 1)
                activeCount++;
            textView.setText(String.valueOf(val));
            }
    }

    private void showEmptyToast() {
        Toast.makeText(this, StringRes.msgEmpty, Toast.LENGTH_SHORT).show();
    }

    private void decrementCount(TextView textView, View v) {
        int val = Integer.parseInt(textView.getText().toString());
        if (val > 0) {
            val--;
            if(val == 0)
                if(activeCount>0)
                    activeCount--;
            textView.setText(String.valueOf(val));
        }
    }

    private void bindStepButtons(View panel) {
        TextView cntText = panel.findViewById(IdRes.textCount);
        Button decBtn = panel.findViewById(IdRes.buttonDecrement);
        Button addBtn = panel.findViewById(IdRes.buttonIncrement);
        decBtn.setOnClickListener(v -> decrementCount(cntText, v));
        addBtn.setOnClickListener(v -> incrementCount(panel,cntText, v));
    }

    private void bindKeyNibbles(int resId, View panel, KeyData data) {
        SeekBar highBar = panel.findViewById(IdRes.seekBarHigh);
        TextView highVal = panel.findViewById(IdRes.textHigh);
        highBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int prog, boolean f) {
                highVal.setText(String.valueOf(prog));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        SeekBar lowBar = panel.findViewById(IdRes.seekBarLow);
        TextView lowVal = panel.findViewById(IdRes.textLow);
        lowBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int prog, boolean f) {
                lowVal.setText(String.valueOf(prog));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        int proVal = data.keyProp;
        highBar.setProgress((proVal & 0xF0) >> 4);
        lowBar.setProgress(proVal & 0x0F);

    }

    private void bindIconPanel(int resId, View panel,
                                      KeyData data) {
        byte proParam = (byte) (data.keyProp & 0xFF);
        byte source = (byte) (data.keyProp & 31);
        // 模式选择
        RadioButton modeA = panel.findViewById(IdRes.radioModeA);
        RadioButton modeB = panel.findViewById(IdRes.radioModeB);
        if ((proParam & 0b11000000) == 0b00000000) {
            modeA.setChecked(true);
            modeB.setChecked(false);
        } else if ((proParam & 0b11000000) == 0b01000000) {
            modeA.setChecked(false);
            modeB.setChecked(true);
        }
        // 额外 hold 选项
        if (resId == DrawableRes.iconSpecialA) {
            CheckBox holdCheck = panel.findViewById(IdRes.checkHold);
            holdCheck.setChecked((proParam & 0b00100000) != 0);
        }
        // 进度选择
        RadioGroup levelGroup = panel.findViewById(IdRes.groupLevel);
        switch (source & 0x1F) {
            case 0b0000:
                levelGroup.check(IdRes.radioLevel0);
                break;
            case 0b0001:
                levelGroup.check(IdRes.radioLevel1);
                break;
            case 0b0010:
                levelGroup.check(IdRes.radioLevel2);
                break;
            case 0b0011:
                levelGroup.check(IdRes.radioLevel3);
                break;
            case 0b0100:
                levelGroup.check(IdRes.radioLevel4);
                break;
            default:
                levelGroup.check(IdRes.radioLevel2);
                break;
        }

        CheckBox fixedCheck = panel.findViewById(IdRes.checkFixed);
        fixedCheck.setChecked(data.keyValue == 64);
        TextView valText = panel.findViewById(IdRes.textValueLabel);
        int code = data.keyValue + 64;
        valText.setText(getString(StringRes.labelKeyValue) + code);
        SeekBar valSeek = panel.findViewById(IdRes.seekBarValue);
        valSeek.setProgress(data.keyValue);
        valSeek.setEnabled(!(data.keyValue == 64));
        fixedCheck.setOnCheckedChangeListener((cb, isChecked) -> {
            if (isChecked) {
                valSeek.setProgress(64);
                valSeek.setEnabled(false);
            } else {
                valSeek.setEnabled(true);
            }
        });
        valSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int prog, boolean f) {
                valText.setText(getString(StringRes.labelKeyValue) + (prog + 64));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
    }

    private void applyMacroBits(int resId, View panel,
                                       View anchor) {
        KeyData data = getKeyData(anchor);
        SeekBar hi = panel.findViewById(IdRes.seekBarHigh);
        SeekBar lo = panel.findViewById(IdRes.seekBarLow);
        int combined = ((hi.getProgress() << 4) & 0xF0)
                | (lo.getProgress() & 0x0F);
        data.keyProp = (byte) combined;
        copyKeyData(anchor, data);
    }

    private void applyFunctionBits(int resId, View panel,
                                          View anchor) {
        RadioGroup funcGroup = panel.findViewById(IdRes.radioGroupType);
        byte funcBits = 0;
        boolean isRepeat = false;
        int funcId = funcGroup.getCheckedRadioButtonId();
        if (funcId == IdRes.radioFuncOne) {
            funcBits |= 0x01;
        } else if (funcId == IdRes.radioFuncTwo) {
            funcBits |= 0x02;
        } else if (funcId == IdRes.radioFuncFour) {
            funcBits |= 0x04;
        } else if (funcId == IdRes.radioNone) {

        } else if (funcId == IdRes.radioFuncRepeat) {
            funcBits |= 0b01100000;
            isRepeat = true;
        }
        TextView cntView = panel.findViewById(IdRes.textCount);
        int cnt = Integer.parseInt(cntView.getText().toString().trim());
        int actual = isRepeat ? 0 : cnt;
        if (actual > 0) {
            CheckBox signCb = panel.findViewById(IdRes.checkSign);
            if (signCb.isChecked())
                funcBits |= 0x80;
        }
        KeyData data = getKeyData(anchor);
        int oldStep = data.macroStep;
        boolean ascending = (cnt >= oldStep);
        data.macroStep = cnt;
        data.keyProp = funcBits;
        copyKeyData(anchor, data);
        if (cnt > 0 || isRepeat) {
            WindowManager.LayoutParams baseLp =(WindowManager.LayoutParams) anchor
                            .getLayoutParams();
            int x0 = baseLp.x;
            int y0 = baseLp.y;
            if (isRepeat) {
                if (removeConflictingItems(resId)) {
                    doRepeat(anchor, x0, y0);
                }
            } else {
                removeStepsAbove(resId, cnt
                        );
                Rect screen = computeScreenRect();
                int origX = x0 + dpToPx(42);
                if(ascending) {
                    oldStep+=1;
                }else {oldStep=1;}
                for (int i = oldStep; i
                        <= cnt; i++) {
                    int newX = origX + (i % 3) * dpToPx(5);
                    if (newX > screen.width()) {
                        newX = origX + i;
                    }
                    int newY = y0 + (i / 3) * dpToPx(5);
                    if (newY > screen.height()) {
                        newY = y0 + i;
                    }                            addStepView(anchor, i, newX, newY);
                }
            }
        } else {
            removeStepsAbove(resId, 0);
        }
    }

    private void saveIdProperties(int resId, View panel, View anchor) {
        CheckBox fixedCb = panel.findViewById(IdRes.checkFixed);
        RadioGroup levelGroup = panel.findViewById(IdRes.groupLevel);
        SeekBar valSeek = panel.findViewById(IdRes.seekBarValue);
        // 模式选择
        RadioButton modeA = panel.findViewById(IdRes.radioModeA);
        RadioButton modeB = panel.findViewById(IdRes.radioModeB);
        byte modeBits = 0;
        if (modeA.isChecked())
            modeBits = 0b00000000;
        else if (modeB.isChecked())
            modeBits = 0b01000000;
        // 额外 hold 选项
        if (resId == DrawableRes.iconSpecialA) {
            CheckBox holdCb = panel.findViewById(IdRes.checkHold);
            if (holdCb.isChecked())
                modeBits |= 0b00100000;
        }
        // 进度
        int rawValue;
        if (fixedCb.isChecked()) {
            rawValue = 64;
        } else {
            rawValue = valSeek.getProgress();
        }
        byte keyValueByte = (byte) (rawValue & 0xFF);

        int levelId = levelGroup.getCheckedRadioButtonId();
        byte finalProp = modeBits;
        if (levelId == IdRes.radioLevel0) {
            
        } else if (levelId == IdRes.radioLevel1) {
            finalProp |= 0b00000001;
        } else if (levelId == IdRes.radioLevel2) {
            finalProp |= 0b00000010;
        } else if (levelId == IdRes.radioLevel3) {
            finalProp |= 0b00000011;
        } else if (levelId == IdRes.radioLevel4) {
            finalProp |= 0b00000100;
        }
        KeyData data = getKeyData(anchor);
        data.keyValue = keyValueByte;
        data.keyProp = finalProp;
        copyKeyData(anchor, data);
        String logMsg = "save id_prop=" +
                String.format("", keyValueByte, finalProp);
        Log.d("MENU_FX", logMsg);
    }

    private void removeAllItems() {
        for (Object obj : iconViews) {
            ImageView iv = (ImageView) obj;
            windowManager.removeView(iv);
            if (iv == selectedView) selectView(null);
        }
        iconViews.clear();
        activeCount=0;
        for (Object obj : textViews) {
            TextView tv = (TextView) obj;
            windowManager.removeView(tv);
            if (tv == selectedView) selectView(null);
        }
        textViews.clear();
    }

    private void addItem(int resId, int keyType) {
        // 已选中相同类型的图标时不重复添加
        if (selectedView != null) {
            Integer selectedRes = (Integer) selectedView.getTag(IdRes.tagResId);
            if (resId == selectedRes)
                return;
        }
        if (iconViews.size() >= maxItems) {
            Toast.makeText(this, getString(StringRes.msgMaxItems), Toast.LENGTH_SHORT).show();
            return;
        }
        removeIconsByTag(resId);
        ImageView icon = new ImageView(this);
        icon.setImageResource(resId);
        icon.setTag(IdRes.tagResId, resId);

        KeyData data = new KeyData();

        if(resId==DrawableRes.iconSpecialA) {
            data.keyType = 2;
            data.keyValue = 64;
            data.keyProp = 0x2;
        }
        else if  (resId==DrawableRes.iconSpecialB) {
            data.keyValue = 64;
            data.keyProp = 0x2;
            data.keyType = 2;
        }
        else {

            data.keyType = 1;
        }
        icon.setTag(IdRes.tagKeyData, data);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        int viewSize = dpToPx(40);
        WindowManager.LayoutParams lp = createOverlayParams(viewSize);
        Rect screen = computeScreenRect();
        int posX, posY;
        if (resId == DrawableRes.iconSpecialA) {

            posX = 550 ;
            posY = ((screen.height() - viewSize/2 ) / 2);
        }
        else if (resId == DrawableRes.iconSpecialB) {
            posX =   30 + screen.width()/ 2;
            posY =  ((screen.height() - viewSize/2 ) / 2);
        }
        else {
            int range = dpToPx(30);
            posX = (int) (Math.random() * range) - (range / 2) + (screen.width() - viewSize) / 2;
            posY = (int) (Math.random() * range) - (range / 2) + (screen.height() - viewSize) / 2;
        }

        int adjX = Math.max(0, Math.min(posX, screen.width() - viewSize));
        int adjY = Math.max(0, Math.min(posY, screen.height() - viewSize));

        lp.x = adjX;
        lp.y = adjY;
        lp.gravity = Gravity.START | Gravity.TOP;

        windowManager.addView(icon, lp);
        attachDragListener(icon, lp);
        iconViews.add(icon);
        selectView(icon);

        lastAddedIcon = icon;

        if(resId != DrawableRes.iconKey) {
            configDirty = true;

        }
        else if (bluetooth != null) bluetooth.writeData(new byte[0]);
    }

    private void restoreItem(int resId, int originX, int originY,
                             int savedRotation, KeyData data) {
        View item;
        if (data.keyType == 3 || data.keyType == 4) {
            TextView tv = new TextView(this);
            item = tv;
            String text;
            if (data.keyType == 4) {
                if (data.macroStep == 1) {
                    text = labels[data.keyValue] + "";
                } else {
                    text = labels[data.keyValue] + "";
                }
            } else {

                text = labels[data.keyValue] + "-" + Integer.toString(data.macroStep);

            }
            tv.setText(text);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTag(IdRes.tagResId, resId);
            tv.setTag(IdRes.tagKeyData, data);
            GradientDrawable bg = new GradientDrawable();
            tv.setBackground(bg);
            tv.setTag(IdRes.tagDrawable, bg);
            bg.setColor(ContextCompat.getColor(this, ColorRes.colorNormal));
            bg.setCornerRadius(dpToPx(20));
            bg.setStroke(dpToPx(1), Color.DKGRAY);
            tv.setBackground(bg);
        } else {
            ImageView img = new ImageView(this);
            item = img;
            img.setImageResource(resId);
            img.setTag(IdRes.tagResId, resId);
            img.setTag(IdRes.tagKeyData, data);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        Rect screen = computeScreenRect();
        int size = dpToPx(40);
        int[] coords = rotatePosition(originX, originY,
                savedRotation,
                screen, size);
        int finalX = coords[0];
        int finalY = coords[1];
        WindowManager.LayoutParams lp = createOverlayParams(size);
        lp.x = finalX;
        lp.y = finalY;
        lp.gravity = Gravity.START | Gravity.TOP;
        windowManager.addView(item, lp);
        attachDragListener(item, lp);

        if (data.keyType == 3 || data.keyType == 4) {
            textViews.add((TextView) item);
        } else {
            iconViews.add((ImageView) item);
        }
    }

    private static class ConfigEntry {
        int resId, posX, posY, orientation;
        KeyData data;

        ConfigEntry(int resId, int posX, int posY, int orientation,
                    KeyData data) {
            this.resId = resId;
            this.posX = posX;
            this.posY = posY;
            this.orientation = orientation;
            this.data = data;
        }
    }

    private int[] rotatePosition(int x, int y, int savedRotation,
                                 Rect screen, int size) {
        int curRotation = getOrientation();
        int nx = x, ny = y;
        if (savedRotation != curRotation) {
            if ((savedRotation == 1) &&
                    (curRotation == 0)) {
                nx = y;
                ny = screen.height() - x - size;
            }
            else if ((savedRotation == 0) &&
                    (curRotation == 1)) {
                ny = x;
                nx = screen.width() - y - size;
            }
        }
        nx = Math.max(0, Math.min(nx, screen.width() - size));
        ny = Math.max(0, Math.min(ny, screen.height() - size));
        return new int[]{nx, ny};
    }

    private void removeViewsByTag(int resId) {
        List toRemove = new ArrayList<>();
        for (Object obj : textViews) {
            TextView tv = (TextView) obj;
            Integer tag = (Integer) tv.getTag(IdRes.tagResId);
            if (tag != null && (resId == 0 || tag == resId)) {
                windowManager.removeView(tv);
                toRemove.add(tv);
            }
        }
        textViews.removeAll(toRemove);
        if (selectedView != null && toRemove.contains(selectedView))
            selectView(null);
    }

    private void removeViewsByTagPair(int resId1, int resId2) {
        List toRemove = new ArrayList<>();
        for (Object obj : textViews) {
            TextView tv = (TextView) obj;
            Integer tag = (Integer) tv.getTag(IdRes.tagResId);
            if (tag != null && (tag == resId1 || tag == resId2)) {
                toRemove.add(tv);
            }
        }
        if (!toRemove.isEmpty() && activeCount > 0)
            activeCount--;
        for (Object obj : toRemove) {
            TextView tv = (TextView) obj;
            windowManager.removeView(tv);
            textViews.remove(tv);
            if (tv == selectedView)
                selectView(null);
        }
    }

    private void onFeedbackClosed(View v) {
        hideTouchFeedback();
        touchFeedbackDraw.clear();
    }

    private boolean onFeedbackTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int pid = e.getPointerId(idx);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchFeedbackDraw.addPoint(pid, (int) e.getX(idx), (int) e.getY(idx));
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    touchFeedbackDraw.addPoint(id, (int) e.getX(i), (int) e.getY(i));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchFeedbackDraw.removePoint(pid);
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchFeedbackDraw.clear();
                return true;
        }
        return false;
    }

    private void layoutCloseButton() {
        if (closeButton != null) {
            Rect screen = computeScreenRect();
            int screenW = screen.width();
            int screenH = screen.height();
            int btnW = dpToPx(80);
            int btnH = dpToPx(100);
            int margin = dpToPx(0);
            ViewGroup.LayoutParams rawLp = closeButton.getLayoutParams();
            if (rawLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rawLp;
                mlp.topMargin = screenH - btnH - margin;
                mlp.leftMargin = (screenW - closeButton.getWidth()) / 2;
                closeButton.setLayoutParams(mlp);
            }
        }
    }

    private void hideTouchFeedback() {
        if (touchFeedbackShown && touchFeedbackView != null) {
            try {
                windowManager.removeView(touchFeedbackView);
                touchFeedbackShown = false;
                if (touchFeedbackDraw != null) {
                    touchFeedbackDraw.clear();
                }
            } catch (Exception e) {
                Log.e("TouchFeedback", "Error removing touch feedback view", e);
            }
        }
    }

    private void showTouchFeedback() {
        if (touchFeedbackShown) return;
        touchFeedbackShown = true;
        touchFeedbackView = LayoutInflater.from(this)
                .inflate(LayoutRes.layoutTouchFeedback, null);
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                 |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                ,
                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowUtils.setLayoutInDisplayCutoutMode(lp,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        touchFeedbackDraw = touchFeedbackView.findViewById(IdRes.touchFeedbackCanvas);

        closeButton = touchFeedbackView.findViewById(IdRes.buttonFeedbackClose);
        layoutCloseButton();
        touchFeedbackView.setBackgroundColor(Color.argb(180, 0, 0, 0));
        touchFeedbackDraw.setOnTouchListener(this::onFeedbackTouch);
        closeButton.setOnClickListener(this::onFeedbackClosed);
        windowManager.addView(touchFeedbackView, lp);
    }

    boolean removeConflictingItems(int resId) {
        List toRemove = new ArrayList<>();
        List affectedSeries = new ArrayList<>();
        for (Object obj : textViews) {
            TextView tv = (TextView) obj;
            Integer tag = (Integer) tv.getTag(IdRes.tagResId);
            KeyData d = getKeyData(tv);
            boolean cond = false;
            if (d.keyType == 4) {
                if (resId == tag)
                    return false;
                cond = true;
            } else if (d.keyType == 3) {
                if (resId == tag)
                    cond = true;
            }
            if (cond) {
                windowManager.removeView(tv);
                toRemove.add(tv);
                if (!affectedSeries.contains(tag)) {
                    affectedSeries.add(tag);
                    if (tag != resId) {
                        View icon = findIconByTag(tag);
                        if (icon != null) {
                            KeyData iconData = getKeyData(icon);

                            iconData.macroStep = 0;
                            iconData.keyProp = 0;

                            copyKeyData(icon, iconData);
                        }
                    }
                }
            }
        }
        textViews.removeAll(toRemove);
        if (selectedView != null && toRemove.contains(selectedView))
            selectView(null);
        return true;
    }

    private boolean moveBubble(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                savedParams = (WindowManager.LayoutParams) bubbleView.getLayoutParams();
                startX = savedParams.x;
                startY = savedParams.y;
                touchStartRawX = (int) e.getRawX();
                touchStartRawY = (int) e.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                int dx = (int) (e.getRawX() - touchStartRawX);
                int dy = (int) (e.getRawY() - touchStartRawY);
                savedParams.x = (int)
                        Math.max(0, Math.min(startX + dx, dm.widthPixels - bubbleView.getWidth()));
                savedParams.y = (int)
                        Math.max(0, Math.min(startY + dy, dm.heightPixels - bubbleView.getHeight()));
                windowManager.updateViewLayout(bubbleView, savedParams);
                return true;
            default:
                return false;
        }
    }

    private void bindPanelButtons() {
        dragButton = panelView.findViewById(IdRes.buttonDrag);
        dragButton.setOnTouchListener(this::onDragButtonTouch);
        Button saveBtn = panelView.findViewById(IdRes.buttonSave);
        saveBtn.setOnClickListener(this::onSaveClicked);
        Button clearBtn = panelView.findViewById(IdRes.buttonClear);
        clearBtn.setOnClickListener(this::onClearClicked);
        Button addKeyBtn = panelView.findViewById(IdRes.buttonAddKey);
        addKeyBtn.setOnClickListener(this::onAddKeyClicked);
        Button addMacroBtn = panelView.findViewById(IdRes.buttonAddMacro);
        addMacroBtn.setOnClickListener(this::onAddMacroClicked);
        Button addSpecialBtn = panelView.findViewById(IdRes.buttonAddSpecial);
        addSpecialBtn.setOnClickListener(this::onAddSpecialClicked);
        Button clearAllBtn = panelView.findViewById(IdRes.buttonClearAll);
        clearAllBtn.setOnClickListener(this::onClearAllClicked);
    }

    private void onAddSpecialClicked(View v) {
        addItem(DrawableRes.iconSpecialB, 2);
    }

    private void onAddMacroClicked(View v) {
        addItem(DrawableRes.iconSpecialA, 2);
    }

    private void onAddKeyClicked(View v) {
        addItem(DrawableRes.iconKey, 1);
    }

    private void onClearAllClicked(View v) {
        if (configDirty) {
            showMessageDialog(getString(StringRes.titleWarning),
                    getString(StringRes.msgUnsavedChanges));
            return;
        }
        sendStopCommand();
        showTouchFeedback();
    }

    private void sendStopCommand() {
        if (bluetooth != null) {
            byte[] cmd = new byte[0];
            bluetooth.writeData(cmd);
        }
    }

    private void onClearClicked(View v) {
        if (configDirty) {
            showConfirmDialog(getString(StringRes.titleWarning),
                    getString(StringRes.msgClearWarning));
            return;
        }
        removeAllItems();
        togglePanel();
        if (bluetooth != null) {
            byte[] cmd = new byte[0];
            bluetooth.writeData(cmd);
        }
    }

    private void onSaveClicked(View v) {
        if (configName != null && !configName.isEmpty())
            saveAndSend();
        else Toast.makeText(this, getString(StringRes.msgNameRequired), Toast.LENGTH_SHORT).show();
    }

    private boolean onDragButtonTouch(View v, MotionEvent e) {
        return moveDragButton(e);
    }

    private boolean moveDragButton(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = bubbleParams.x;
                startY = bubbleParams.y;
                touchStartRawX = (int) e.getRawX();
                touchStartRawY = (int) e.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                int vw = bubbleView.getWidth();
                int vh = bubbleView.getHeight();
                int dx = (int) (e.getRawX() - touchStartRawX);
                int dy = (int) (e.getRawY() - touchStartRawY);
                bubbleParams.x = (int)
                        Math.max(0, Math.min(startX + dx, dm.widthPixels - vw));
                bubbleParams.y = (int)
                        Math.max(0, Math.min(startY + dy, dm.heightPixels - vh));
                windowManager.updateViewLayout(bubbleView, bubbleParams);
                return true;
            default:
                return false;
        }
    }

    private void showConfirmDialog(String title, String message) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, StyleRes.styleDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        int layoutId = LayoutRes.layoutMessageDialog;
        builder.setTitle(title);
        View dialogView = LayoutInflater.from(this).inflate(layoutId,
                null);
        builder.setView(dialogView);
        TextView tvMessage = dialogView.findViewById(IdRes.textMessage);
        tvMessage.setText(message);
        builder.setPositiveButton(getString(
                StringRes.buttonCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int w) {
                        dlg.dismiss();
                    }
                });
        builder.setNegativeButton(getString(
                StringRes.buttonConfirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int w) {
                        removeAllItems();
                        togglePanel();
                        if (bluetooth != null) {
                            byte[] cmd = new byte[0];
                            bluetooth.writeData(cmd);
                        }
                    }
                });
        AlertDialog dlg = builder.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dlg.show();
    }

    private void showMessageDialog(String title, String message) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, StyleRes.styleDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        int layoutId = LayoutRes.layoutMessageDialog;
        builder.setTitle(title);
        View dialogView = LayoutInflater.from(this).inflate(layoutId,
                null);
        builder.setView(dialogView);
        TextView tvMessage = dialogView.findViewById(IdRes.textMessage);
        tvMessage.setText(message);
        builder.setPositiveButton(getString(StringRes.buttonOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int w) {
                dlg.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dlg.show();
    }

    private WindowManager.LayoutParams createOverlayParams(int size) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            WindowUtils.setLayoutInDisplayCutoutMode(lp,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lp.setFitInsetsTypes(WindowInsets.Type.statusBars());
        }
        lp.format = PixelFormat.TRANSLUCENT;
        lp.width = size;
        lp.height = size;
        return lp;
    }

    // 横屏返回1，竖屏返回0
    private int getOrientation() {
        int rot;
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            rot = 1;
        } else {
            rot = 0;
        }
        return rot;
    }


    private void centerBubble() {
        bubbleParams = (WindowManager.LayoutParams) bubbleView.getLayoutParams();
        bubbleParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        bubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.updateViewLayout(bubbleView, bubbleParams);
        bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bubbleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect screen;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics wm = windowManager.getCurrentWindowMetrics();
                    screen = wm.getBounds();
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getRealMetrics(metrics);
                    screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                }
                int screenWidth = screen.width();
                int screenHeight = screen.height();
                int bubbleWidth = bubbleView.getWidth();
                int bubbleHeight = bubbleView.getHeight();

                int centerX = (screenWidth - bubbleWidth) / 2;
                int centerY = (int) (screenHeight * 0.1f);

                bubbleParams.x = Math.max(0, Math.min(centerX, screenWidth - bubbleWidth));
                bubbleParams.y = Math.max(0, Math.min(centerY, screenHeight - bubbleHeight));
                windowManager.updateViewLayout(bubbleView, bubbleParams);
            }
        });
    }


    private void deleteItem(View view) {
        KeyData data = getKeyData(view);
        Integer resId = (Integer) view.getTag(IdRes.tagResId);
        if (data != null) {
            if (data.keyType == 3) {
                removeStep(view);
                return;
            } else if (data.keyType == 4) {
                removeViewsByTag(resId);
                View iconView = findIconByTag(resId);
                if (iconView != null) {
                    KeyData iconData = getKeyData(iconView);

                    iconData.macroStep = 0;
                    iconData.keyType = 1;
                    iconData.keyProp = 0;


                    copyKeyData(iconView, iconData);
                }
            } else if(data.keyType == 1) {

                if (data.macroStep > 0) {
                    if(activeCount>0)
                        {   activeCount--;}
                    }
                removeViewsByTag(resId);
                windowManager.removeView(view);
                iconViews.remove(view);
            }
            else
            {
                windowManager.removeView(view);
               iconViews.remove(view);
            }

            if (view == selectedView)
                selectView(null);
        }
       }

    private void removeStep(View step) {
        KeyData stepData = getKeyData(step);
        if (stepData != null) {
            int oldDim = stepData.macroStep;
            if (oldDim != 0) {
                Integer resId = (Integer) step.getTag(IdRes.tagResId);
                View icon = findIconByTag(resId);
                int updatedDim = oldDim;
                if (icon != null) {
                    KeyData iconData = getKeyData(icon);
                    if (iconData.macroStep > 0)
                        iconData.macroStep -= 1;
                    if (iconData.macroStep == 0) {
                        iconData.keyType = 1;
                        iconData.keyProp = 0;
                        if (activeCount > 0)
                            activeCount--;
                        selectView(icon);
                    }
                    updatedDim = iconData.macroStep < oldDim ? iconData.macroStep : oldDim;
                    copyKeyData(icon, iconData);
                }
                windowManager.removeView(step);
                textViews.remove(step);
                if (updatedDim != 0) {

                    for (Object obj : textViews) {
                        View item = (View) obj;

                        Integer itemRes = (Integer) item.getTag(IdRes.tagResId);
                        KeyData itemData = getKeyData(item);
                        if (itemRes != null && itemRes.equals(resId)) {
                            if (itemData.macroStep > oldDim) {
                                itemData.macroStep -= 1;
                                String newText = labels[itemData.keyValue] + "-"
                                        + Integer.toString(itemData.macroStep);
                                ((TextView) item).setText(newText);

                                copyKeyData(item, itemData);
                                item.invalidate();
                            }
                            if (updatedDim == itemData.macroStep)
                                selectView(item);
                        }
                    }

                }
            }
        }
    }

    private void removeStepsAbove(int resId, int dimThreshold) {
        List toRemove = new ArrayList();
        for (Object obj : textViews) {
            View item = (View) obj;
            Integer itemRes = (Integer) item.getTag(IdRes.tagResId);
            KeyData data = getKeyData(item);
            if (itemRes != null && itemRes == resId &&
                    data.macroStep > dimThreshold) {
                windowManager.removeView(item);
                toRemove.add(item);
            }
        }
        textViews.removeAll(toRemove);
        if (selectedView != null && toRemove.contains(selectedView))
            selectView(null);
    }

    private void addStepView(View iconView, int dim, int x, int y) {
        if (findViewByStep(iconView, dim) != null)
            return;
        KeyData parentData = getKeyData(iconView);
        KeyData childData = new KeyData();
        childData.keyValue = parentData.keyValue;
        childData.keyProp = 0b00000000;
        if (dim >= 100) {
            childData.keyType = 4;
            childData.macroStep = dim - 99;
        } else {
            childData.keyType = 3;
            childData.macroStep = dim;
        }

        String label_txt = dim == 100 ? labels[childData.keyValue] + "" : (dim == 101 ? labels[childData.keyValue] + "" :
                labels[childData.keyValue] + "-" + Integer.toString(dim));
        TextView stepView = new TextView(this);
        stepView.setText(label_txt);
        stepView.setTextColor(Color.BLACK);
        stepView.setGravity(Gravity.CENTER);
        stepView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Integer resId = (Integer) iconView.getTag(IdRes.tagResId);
        stepView.setTag(IdRes.tagResId, resId);
        stepView.setTag(IdRes.tagKeyData, childData);
        GradientDrawable bgDrawable = new GradientDrawable();
        stepView.setBackground(bgDrawable);
        stepView.setTag(IdRes.tagDrawable, bgDrawable);
        bgDrawable.setColor(ContextCompat.getColor(this, ColorRes.colorNormal));


        bgDrawable.setCornerRadius(dpToPx(20));
        bgDrawable.setStroke(dpToPx(1), Color.DKGRAY);
        stepView.setBackground(bgDrawable);

        WindowManager.LayoutParams params = createOverlayParams(dpToPx(40));
        params.x = x;
        params.y = y;
        params.gravity = Gravity.START | Gravity.TOP;

        windowManager.addView(stepView, params);
        attachDragListener(stepView, params);
        textViews.add(stepView);
    }

    // 查找特定步骤的TextView
    private View findViewByStep(View iconView, int dim) {
        int resId = (Integer) iconView.getTag(IdRes.tagResId);
        for (Object obj : textViews) {
            View item = (View) obj;
            int itemRes = (Integer) item.getTag(IdRes.tagResId);
            KeyData itemData = getKeyData(item);
            if (dim >= 100) {
                if (resId == itemRes &&
                        itemData.macroStep == dim - 99)
                    return item;
            } else {
                if (resId == itemRes &&
                        itemData.macroStep == dim)
                    return item;
            }
        }
        return null;
    }


    private void handleKeyPress(long keyValue) {
        if (selectedView == null || getKeyData(selectedView).keyType != 1)
            return;

        for (int i = 0; i < 28; i++) {
            if ((keyValue & (1 << i)) != 0) {
                int oldRes =
                        unselectedIcons[i + 1];

                int newRes = (Integer) selectedView.getTag(IdRes.tagResId);
                if (oldRes == newRes)
                    return;

                int newSelectedRes =
                        selectedIcons[i + 1];


                removeViewsByTagPair(newRes, oldRes);
                removeIconsByTag(oldRes);

                copyKeyData(selectedView, new KeyData(i + 1,
                        0b00000000, 1, 0
                ));
                configDirty = true;
                selectedView.setTag(IdRes.tagResId, oldRes);
                selectedView.post(() -> setSelectedIcon(newSelectedRes));
                return;
            }
        }
    }

    private void setSelectedIcon(int resId) {
        if (selectedView instanceof ImageView) {
            ((ImageView) selectedView).setImageResource(resId);
        }
    }

    private void removeIconsByTag(int resId) {
        List iconsToRemove = new ArrayList();

        for (Object obj : iconViews) {

            View v = (ImageView) obj;
            Integer tag = (Integer) v.getTag(IdRes.tagResId);
            if (tag != null && tag == resId && v != selectedView)
                iconsToRemove.add(v);
        }
        // 执行移除
        for (Object obj : iconsToRemove) {
            View v = (View) obj;
            windowManager.removeView(v);
            iconViews.remove(v);
            if (v == selectedView) {
                selectView(null);
            }
        }


    }

    private void selectView(View view) {
        if (selectedView != null) {
            if (selectedView instanceof ImageView) {
                ImageView img = (ImageView) selectedView;
                Integer tag = (Integer) img.getTag(IdRes.tagResId);
                KeyData data = getKeyData(img);
                if (data != null) {
                    if (data.keyType == 2) {
                        if (tag == DrawableRes.iconSpecialA) {
                            img.setImageResource(DrawableRes.iconSpecialAIdle);
                        } else if (tag == DrawableRes.iconSpecialB) {
                            img.setImageResource(DrawableRes.iconSpecialBIdle);
                        }
                    }
                    else if (data.keyType == 1 && data.keyValue < unselectedIcons.length) {
                        img.setImageResource(unselectedIcons[data.keyValue]);
                    }
                }
            } else if (selectedView instanceof TextView) {
                TextView txtView = (TextView) selectedView;
                GradientDrawable bg = (GradientDrawable) txtView.getTag(IdRes.tagDrawable);
                if (bg != null) {
                    bg.setColor(ContextCompat.getColor(this, ColorRes.colorNormal));
                }
                txtView.setTextColor(Color.BLACK);
            }
        }
        selectedView = view;
        if (selectedView != null) {
            if (selectedView instanceof ImageView) {
                ImageView img = (ImageView) selectedView;
                Integer tag = (Integer) img.getTag(IdRes.tagResId);
                KeyData data = getKeyData(img);
                if (data != null) {
                    if (data.keyType == 2) {
                        if (tag == DrawableRes.iconSpecialA) {
                            img.setImageResource(DrawableRes.iconSpecialASelected);
                        } else if (tag == DrawableRes.iconSpecialB) {
                            img.setImageResource(DrawableRes.iconSpecialBSelected);
                        }
                    }
                    else if (data.keyType == 1 && data.keyValue < selectedIcons.length) {
                        img.setImageResource(selectedIcons[data.keyValue]);
                    }
                }
            } else if (selectedView instanceof TextView) {
                TextView txtView = (TextView) selectedView;
                GradientDrawable bg = (GradientDrawable) txtView.getTag(IdRes.tagDrawable);
                if (bg != null) {
                    bg.setColor(Color.RED);
                }
                txtView.setTextColor(Color.WHITE);
            }
        }
    }



    @Override
    public void onHandshakeResult(boolean isAlive) {
        new Handler(Looper.getMainLooper()).post(() -> showSaveResultToast(isAlive));
    }

    @Override
    public void onConnectionStateChanged(int state) {
        if (state == STATE_DISCONNECTED) {
            // 停止所有正在进行的传输操作
            new Handler(Looper.getMainLooper()).post(() -> resetAndStop()
            );
        }
    }
    private void resetAndStop(){
        if (panelExpanded) {
            togglePanel();
        }
        removeAllItems();
        stopSelf(); // 停止服务
        hideTouchFeedback();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        cancelTimeout();
        transferState = 0;
    }

    private void doRepeat(View attached, int bx, int by) {

        int offset = dpToPx(42);
        int width = offset;

        for (int i = 1; i <= 2; i++) {
            int x = bx + (i % 3) * width;
            int y = by + (i / 3) * width;
            int res = 99 + i;
            addStepView(attached, res, x, y);
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private Rect computeScreenRect() {
        Rect rect = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            rect = metrics.getBounds();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            rect.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        return rect;
    }



    private void attachDragListener(View target, WindowManager.LayoutParams params) {
        target.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX;
            private float downRawY;
            private int viewStartX;
            private int viewStartY;
            private boolean moved = false;
            private final GestureDetector detector = new GestureDetector(
                    FloatingWindowService.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Integer resId = (Integer) target.getTag(IdRes.tagResId);
                    if (resId != DrawableRes.iconKey) {
                        showItemEditorDialog(target);
                        return true;
                    }
                    return false;
                }
            });
            private final int slop = dpToPx(5);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selectView(v);
                        viewStartX = params.x;
                        viewStartY = params.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(event.getRawX() - downRawX);
                        float dy = Math.abs(event.getRawY() - downRawY);
                        if (dx > slop || dy > slop) {
                            moved = true;
                        }
                        if (moved) {
                            int newX = viewStartX + (int)(event.getRawX() - downRawX);
                            int newY = viewStartY + (int)(event.getRawY() - downRawY);
                            Rect screen = computeScreenRect();
                            int w = v.getWidth();
                            int h = v.getHeight();
                            newX = Math.max(0, Math.min(newX, screen.width() - w));
                            newY = Math.max(0, Math.min(newY, screen.height() - h));
                            params.x = newX;
                            params.y = newY;
                            windowManager.updateViewLayout(v, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            configDirty = true; // 标记配置已修改
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道（API 26+）
            NotificationChannel ch =
                    NotificationChannels.createChannel("floating_window_channel",
                            getString(StringRes.notificationTitle), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, "floating_window_channel")
                .setContentTitle(getString(StringRes.notificationTitle))
                .setContentText(getString(StringRes.notificationText))
                .setSmallIcon(DrawableRes.iconNotification)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    private void showItemEditorDialog(final View anchor) {
        KeyData data = getKeyData(anchor);
        if (data == null) return;
        ContextThemeWrapper themedContext =
                new ContextThemeWrapper(this, StyleRes.styleDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        Integer resId = (Integer) anchor.getTag(IdRes.tagResId);
        String title;
        int layoutId;
        if (resId == DrawableRes.iconSpecialA) {
            title = getString(StringRes.titleSpecialA);
            layoutId = LayoutRes.layoutSpecialA;
        } else if (resId == DrawableRes.iconSpecialB) {
            title = getString(StringRes.titleSpecialB);
            layoutId = LayoutRes.layoutSpecialB;
        } else if (data.keyType == 3) {
            title = getString(StringRes.labelStepKey) + ":" + labels[data.keyValue] + "-" + Integer.toString(data.macroStep);
            layoutId = LayoutRes.layoutStepEditor;
        } else if (data.keyType == 4) {
            if (data.macroStep == 1) {
                title = getString(StringRes.labelCombo) + ":"
                        + labels[data.keyValue] + "" ;

            } else {
                title = getString(StringRes.labelCombo) + ":"
                        + labels[data.keyValue] + "";
            }
            layoutId = LayoutRes.layoutStepEditor;
        } else {
            title = getString(StringRes.labelSimpleKey)  + "-"+ labels[data.keyValue] ;
            layoutId = LayoutRes.layoutNormalEditor;
        }
        builder.setTitle(title);
        View panel = LayoutInflater.from(this).inflate(layoutId, null);
        builder.setView(panel);
        if (resId == DrawableRes.iconSpecialA || resId == DrawableRes.iconSpecialB) {
            bindIconPanel(resId, panel, data);
        } else if (data.keyType == 3 || data.keyType == 4) {
            bindKeyNibbles(resId, panel, data);
        } else {
            bindFunctionPanel(resId, panel, data);
        }
        builder.setPositiveButton(
                getString(StringRes.buttonOk),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resId == DrawableRes.iconSpecialA || resId == DrawableRes.iconSpecialB) {
                            saveIdProperties(resId, panel, anchor);
                        } else if (data.keyType == 3 || data.keyType == 4) {
                            applyMacroBits(resId, panel, anchor);
                        } else {
                            applyFunctionBits(resId, panel, anchor);
                        }
                    }
                }
        );
        builder.setNegativeButton(
                getString(StringRes.buttonClose),
                null
        );
        builder.setNeutralButton(
                getString(StringRes.buttonDelete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (anchor != null) {
                            deleteItem(anchor);
                            dialog.dismiss();
                        }
                    }
                }
        );
        AlertDialog dialog = builder.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    private void bindFunctionPanel(int resId, View panel, KeyData data) {
        RadioGroup typeGroup = panel.findViewById(IdRes.radioGroupType);

        byte keyProp= (byte) (data.keyProp & 0xFF);
        boolean isRepeat=(((keyProp)&0b01110000)==0b01100000);
        int func=((keyProp)&0b00000111);
        if(isRepeat) typeGroup.check(IdRes.radioFuncRepeat);
        else{
        	switch(func) {
			case 0b0 : typeGroup.check(IdRes.radioNone);
            break;
			case 0b1 : typeGroup.check(IdRes.radioFuncOne);
            break;
			case 0b10 : typeGroup.check(IdRes.radioFuncTwo);
            break;
			case 0b100 : typeGroup.check(IdRes.radioFuncFour);
            break;
			default :   typeGroup.check(IdRes.radioNone);
            break;
			}
        }
        CheckBox signCheck = panel.findViewById(IdRes.checkSign);
        TextView countView = panel.findViewById(IdRes.textCount);
        int value = data.macroStep;
        if (func!=0||isRepeat) {
            signCheck.setChecked(false);
            value = 0;
        }
        signCheck.setChecked((((keyProp)&0b10000000)==0b10000000));
        countView.setText(Integer.toString(value));
        bindStepButtons(panel);
        Runnable reset=new Runnable() {
            @Override
            public void run() {
                if(typeGroup.getCheckedRadioButtonId() == IdRes.radioNone) {
                }
                else {
                    countView.setText("0");
                    signCheck.setChecked(false);
                }
            }
        };
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                reset.run();
            }
        });
        reset.run();
    }

}

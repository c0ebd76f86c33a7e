/*
 * Runs an Android service that loads native libraries, reads a stored configuration and bridges a
 * native driver to an external device over either a Bluetooth socket or a USB HID connection.
 * startListening checks permissions and the config file, opens a named local server socket for the
 * configured mode, and starts one bridge thread. In Bluetooth mode it also starts a checker that
 * retries the Bluetooth connection every second. It then calls the native init and enters the
 * foreground. Each bridge thread accepts local clients and shuttles bytes between the client and
 * the device in a polling loop. The static active flag and the waitLock and bleSocketLocker
 * counters coordinate shutdown: stopListening clears active, wakes and closes the servers, stops
 * the native driver, and waits for waitLock to reach zero before shutting down the executors.
 */
package www.jalvelia.aeedriverlib;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.jalvelia.www.libhid.HidItem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Most run-time state here is static: active, bleActive, serviceConfig and both counters. It is
 * therefore shared by every instance and by the worker threads, which read it without further
 * locking.
 */
public class AEEService extends Service {
    /**
     * Intent extra key for a boolean. When true, the native init receives 1 as its disableHTTP
     * argument; when false or absent, it receives 0.
     */
    public static final String DISABLE_HTTP = "www.jalvelia.aeedriverlib.disable_http";
    /**
     * Intent extra key for the storage folder handed to ServiceConfig.setStoreFolder.
     * startListening refuses to start unless AEEConfig.xml exists in that folder and is readable
     * and writable.
     */
    public static final String STORAGE_PATH = "www.jalvelia.aeedriverlib.storage_path";

    /**
     * Shared configuration object, created on demand by getInstance. startListening reassigns it
     * from getInstance on every start.
     */
    public static ServiceConfig serviceConfig = null;
    static final String TAG = "AEEService";
    /**
     * USB product ID that the HID bridge uses to look up and open the device.
     */
    static final short ProductID = 22352;
    /**
     * USB vendor ID, used together with ProductID for the HID device lookup and open.
     */
    static final short VendorID = 1155;

    /**
     * Serializes getInstance so that concurrent callers do not create or reload the configuration
     * at the same time.
     */
    static ReentrantLock lockerConfig = new ReentrantLock();
    /**
     * Held while the Bluetooth socket is created and, on the locked path, while it is closed.
     * createBLESocket only waits for it up to its timeout, so a busy lock makes that attempt
     * return false.
     */
    static ReentrantLock lockerBLESocket = new ReentrantLock();

    /**
     * Counts running worker tasks: the bridge loop for its whole life and each checker run while
     * it executes. stopListening spins until the count is zero.
     */
    static AtomicInteger waitLock = new AtomicInteger(0);
    /**
     * Counts Bluetooth reads and writes in progress on the bridge thread. The unlocked close path
     * waits for it to reach zero so that the socket is not closed under an active transfer.
     */
    static AtomicInteger bleSocketLocker = new AtomicInteger(0);

    /**
     * Set in onCreate from the app's debuggable flag. showNotify posts notifications only when it
     * is true.
     */
    static boolean debugMode=false;

    /**
     * Creates the shared config on the first call only. Every call then re-points it at storeDir
     * and rereads it, so calling it again also reloads a changed config file.
     */
    public static ServiceConfig getInstance(Context context, String storeDir){
        lockerConfig.lock();
        try{
            if(serviceConfig == null){
                serviceConfig = new ServiceConfig();
            }
            serviceConfig.setStoreFolder(context,storeDir);
            serviceConfig.readConfig();
            return serviceConfig;
        }
        finally {
            lockerConfig.unlock();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.i(TAG,"Starting AEEService");
        // Started services take the folder and HTTP flag from the start intent. If listening is
        // already active, the call only logs and returns.
        startListening(intent.getStringExtra(STORAGE_PATH), intent.getBooleanExtra(DISABLE_HTTP, false));
        // START_NOT_STICKY stops the system from recreating the service after a kill unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Posts a notification only in debug builds, after onCreate has set context, and on API 26 or
     * later. Any failure is printed and swallowed, so the caller's flow never depends on the
     * notification.
     */
    public void showNotify(String text){
        if(debugMode && context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ServiceNotificationManager.notify(context,text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set once startForeground has run. killService checks it so that it only leaves the
     * foreground state if it was entered.
     */
    static boolean foregroundService = false;
    @Override
    public void onCreate(){
        super.onCreate();
        // Every later Android call goes through this application context. Until it is set,
        // showNotify does nothing.
        this.context = this.getApplicationContext();
        debugMode = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        Log.i(TAG, "Creating AEEService");
        try {
            // The iconv1 library is loaded only on API 25 and below. The other two libraries are
            // loaded on every version, with aeedriver last.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) System.loadLibrary("iconv1");
            System.loadLibrary("crypto");
            System.loadLibrary("aeedriver");
            // instance is only published after all loads succeed. A failed load stops the service
            // and leaves instance unset.
            instance = new WeakReference<>(this);
        }
        catch (Exception | UnsatisfiedLinkError e){
            e.printStackTrace();
            this.stopSelf();
        }
    }

    /**
     * Held weakly so that this static field does not keep the destroyed service alive. It is
     * cleared again in onDestroy.
     */
    public static WeakReference<AEEService> instance = null;

    @Override
    public void onDestroy() {
        Log.i(TAG,"Destroying service...");
        instance = null;
        // Does nothing if listening was already stopped, for example after onTaskRemoved has run
        // killService first.
        killService();
        super.onDestroy();
        Log.i(TAG,"Destroy finished");
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG,"Removing task");
        // When the user removes the app's task, the service stops listening and stops itself
        // instead of staying behind.
        killService();
        super.onTaskRemoved(rootIntent);
        Log.i(TAG,"Task removed");
    }

    /**
     * The active guard makes repeated calls cheap: only the first call after a start does the
     * work. If the service was never started, stopSelf is not reached from here.
     */
    private void killService(){
        if(!active)return;
        Log.i(TAG,"Killing the service");
        stopListening();
        // Foreground is only dropped if startListening entered it and the platform has foreground
        // notification channels.
        if(foregroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG,"Stopping foreground service");
            stopForeground(true);
            ServiceNotificationManager.removeNotification();
        }
        Log.i(TAG,"Stopping self");
        stopSelf();
    }

    /**
     * Single worker that runs the bridge loop of whichever mode is active. It is created lazily
     * and shut down and cleared by stopListening.
     */
    ExecutorService serviceExecutor = null;
    /**
     * Single scheduled worker that runs the Bluetooth checker. It is only created in Bluetooth
     * mode.
     */
    ScheduledExecutorService serviceFixedExecutor = null;

    /**
     * The steps run in a fixed order: permission checks, config file checks, set active, open the
     * server socket for the mode, start the bridge, start the native driver, enter the foreground.
     * Any early return happens before active is set, so nothing is left running.
     */
    private void startListening(String storeDir, boolean disableHTTP){
        Log.i(TAG,"Start listening...");

        try {
            if(active){
                Log.i(TAG,"Start already is running!");
                return;
            }
            // The counters start from zero for the new run. stopListening relies on waitLock
            // returning to zero once the workers exit.
            waitLock.set(0);
            bleSocketLocker.set(0);

            // Reloads the config so that the connection mode and host reflect the current file.
            serviceConfig = getInstance(this.context,storeDir);

            if(serviceConfig.getAEEConnMode() == Config.CONNMODE_BLUETOOTH) {
                List<String> preList = new ArrayList<>();
                preList.add(Manifest.permission.INTERNET);
                preList.add(Manifest.permission.ACCESS_NETWORK_STATE);
                // getBluetoothAdapter throws instead of returning null. A missing adapter
                // therefore jumps to the catch below, and startListening ends with active still
                // false.
                if(getBluetoothAdapter() != null){
                    preList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    preList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    preList.add(Manifest.permission.BLUETOOTH);
                    // Android 12 and later use the runtime BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE and
                    // BLUETOOTH_CONNECT permissions. Older versions need BLUETOOTH_ADMIN instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        preList.add(Manifest.permission.BLUETOOTH_SCAN);
                        preList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                        preList.add(Manifest.permission.BLUETOOTH_CONNECT);
                    } else {
                        preList.add(Manifest.permission.BLUETOOTH_ADMIN);
                    }
                    // The first missing permission aborts the start. It is logged by name and
                    // reported through a generic notification.
                    for (String p : preList) {
                        if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                            Log.e(TAG, context.getString(R.string.NoBlueToothPermittions) + ":" + p);
                            showNotify(context.getString(R.string.NoBlueToothPermittions));
                            return;
                        }
                    }
                }
            }

            if(TextUtils.isEmpty(serviceConfig.storeFolder)){
                Log.e(TAG, context.getString(R.string.ConfigFileNULL));
                showNotify(context.getString(R.string.ConfigFileNULL));
                return;
            }
            // The path is built from the folder. For example, a folder of /data/x gives
            // /data/x/AEEConfig.xml.
            File xmlFile = new File(String.format("%s/AEEConfig.xml",serviceConfig.storeFolder));
            if(!xmlFile.exists()){
                Log.e(TAG, context.getString(R.string.ConfigFileNotExist));
                showNotify(context.getString(R.string.ConfigFileNotExist));
                return;
            }
            // Both read and write access are required, not just read access.
            if(!xmlFile.canRead() || !xmlFile.canWrite()){
                Log.e(TAG,context.getString(R.string.ConfigFileNoPermittion));
                showNotify(context.getString(R.string.ConfigFileNoPermittion));
                return;
            }

            // active must be true before the workers start, because their loops only run while it
            // is set.
            active = true;
            // Both server references are cleared and only the one for the current mode is opened.
            // If the mode is neither Bluetooth nor HID, no bridge runs but the native driver is
            // still started.
            bleServer = null;
            hidServer = null;

            if(serviceConfig.getAEEConnMode() == Config.CONNMODE_BLUETOOTH) {
                // The name given to a LocalServerSocket is created in the Linux abstract
                // namespace. Local clients reach the bridge by this name.
                bleServer = new LocalServerSocket("www.jalvelia.aeedriverlib.serversocket");
                startBLEServer();
            }
            else if(serviceConfig.getAEEConnMode() == Config.CONNMODE_HID) {
                hidServer = new LocalServerSocket("www.jalvelia.aeedriverlib.hidserversocket");
                startHIDServer();
            }

            // The native driver is started only after the bridge server is already listening.
            startAEEDriver(disableHTTP);

            // The service enters the foreground only if a notification could be built. Otherwise
            // it keeps running as a background service.
            Notification notification = ServiceNotificationManager.createNotification(context,"AEEResident");
            if (notification != null) {
                startForeground(ServiceNotificationManager.NOTIFICATION_FOREGROUND_ID, notification);
                foregroundService = true;
            }
            showNotify(context.getString(R.string.serviceRunning));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The order matters. Clearing active first makes every loop exit; the stop calls then wake the
     * blocked accept calls and close the sockets. The method waits for all counted workers to
     * finish before it discards the executors.
     */
    private void stopListening(){
        if(!active)return;
        Log.i(TAG,"Stop listening...");
        try{
            active = false;
            showNotify(context.getString(R.string.serviceStopping));
            stopBLEServer();
            stopHIDServer();
            stopAEEDriver();

            // There is no timeout: this blocks for as long as any counted task is still running,
            // checking every 100 ms.
            while (waitLock.get() != 0) {
                Log.i(TAG, "Stop>>" + waitLock.get());
                _sleep(100);
            }
            if (serviceExecutor != null) {
                // shutdown also stops further runs of the fixed-delay checker, because a
                // ScheduledThreadPoolExecutor by default does not continue periodic tasks after
                // shutdown.
                serviceExecutor.shutdown();
                serviceExecutor = null;
            }
            if (serviceFixedExecutor != null) {
                serviceFixedExecutor.shutdown();
                serviceFixedExecutor = null;
            }
            Log.i(TAG,"Stop listening finished");
            showNotify(context.getString(R.string.serviceStopped));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    Context context = null;

    /**
     * One binder is created on the first bind and reused for every later bind.
     */
    AEEBinder aeeBinder = null;
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"Binding service...");
        if(aeeBinder == null){
            aeeBinder = new AEEBinder();
        }
        try {
            // Each bind restarts listening from scratch with the settings carried by the bind
            // intent.
            stopListening();
            // Missing extras fall back to an empty folder and HTTP enabled.
            String storeDir = intent.hasExtra(STORAGE_PATH) ? intent.getStringExtra(STORAGE_PATH) : "";
            boolean disableHTTP = intent.hasExtra(DISABLE_HTTP) ? intent.getBooleanExtra(DISABLE_HTTP, false) : false;
            startListening(storeDir, disableHTTP);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The binder is returned even if the start failed, so clients can still call startService
        // or sendCommand afterwards.
        return aeeBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"Unbinding service...");
        // Unbinding only stops listening. The service object itself is left to the platform's
        // normal lifecycle.
        stopListening();
        return super.onUnbind(intent);
    }

    static boolean active = false;
    /**
     * Each read takes at most 2048 bytes. A larger pending message is forwarded as several chunks
     * of up to 2048 bytes each.
     */
    static final int MAX_BUFFER_LEN = 2048;

    /**
     * Busy-waits in 50 ms steps with no timeout until no bridge read or write is counted in
     * bleSocketLocker.
     */
    void waitForBleIdle(){
        while (bleSocketLocker.get() > 0){//Wait for all Read/Write functions end
            _sleep(50);
        }
    }
    /**
     * Returns a non-null adapter or throws, so callers never have to check for null.
     */
    private BluetoothAdapter getBluetoothAdapter() throws Exception {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new Exception("Create BluetoothManager Error");
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new Exception("Create BluetoothAdapter Error");
        }
        return bluetoothAdapter;
    }

    /**
     * Returns true if a connected socket already exists or a new one was opened. It returns false
     * if listening is off, the permission is missing, the lock was not obtained within timeOutMS,
     * or the connection failed. The checker passes 10 ms, so a busy lock simply skips that tick.
     */
    boolean createBLESocket(String caller,int timeOutMS){
        if(!active) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "BLUETOOTH_CONNECT not granted, unable to create socket");
                return false;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "BLUETOOTH_ADMIN not granted, unable to create socket");
                return false;
            }
        }
        try {
            if (lockerBLESocket.tryLock(timeOutMS, TimeUnit.MILLISECONDS)) {
                try {
                    // An existing connection is reused if it is confirmed within 500 ms. useLocker
                    // is false because this thread already holds lockerBLESocket.
                    if (bleActive && CheckBLEConn(500, false)) {
                        return true;
                    }
                    // The unlocked close is used because the lock is already held. It waits for
                    // bridge I/O to drain before closing.
                    closeLastBleSocket(false);
                    String aeeHost = serviceConfig.getAEEHost();
                    Log.i(TAG,String.format("createBLESocket - Trying to Open the device(%s). Caller:%s",aeeHost,caller));
                    try {
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                        if (!bluetoothAdapter.isEnabled()) {
                            // Enabling is asynchronous, so the code polls up to 10 times at 100
                            // ms, which is about one second, before giving up.
                            bluetoothAdapter.enable();
                            for (int i = 0; i < 10; i++) {
                                _sleep(100);
                                if (bluetoothAdapter.isEnabled()) break;
                            }
                        }
                        if (!bluetoothAdapter.isEnabled()) {
                            Log.e(TAG, "Enable BLE Adapter failed");
                            return false;
                        }
                        if (bluetoothAdapter.isDiscovering()) {
                            Log.i(TAG, "Canceling Discovery...");
                            // Discovery is cancelled with a 500 ms pause before connecting.
                            bluetoothAdapter.cancelDiscovery();
                            _sleep(500);
                        }
                        BluetoothDevice device = findBleDevice();
                        // bleDevice is assigned even when it is null, so that CheckBLEConn
                        // searches the bonded devices again on its next pass.
                        bleDevice = device;
                        if (device == null) {
                            Log.e(TAG, "createBLESocket -Create BLE socket failed, the bounded device not found!");
                            return false;
                        }
                        bluetoothSocket = BlueToothConnectHelper.connect(device);
                        // bleActive is set only after connect returns without throwing.
                        // CheckBLEConn and the bridge treat the link as unusable until then.
                        bleActive = true;
                        Log.i(TAG,String.format("createBLESocket - Open %s OK(Caller:%s)", aeeHost,caller));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showNotify(String.format("createBLESocket - Creating BLE socket failed: %s", ExceptionHelper.getErrorMessage(e)));
                        return false;
                    }
                } finally {
                    lockerBLESocket.unlock();
                }
            }
            else {
                Log.e(TAG, "createBLESocket - Failed to lock mutex, returning. Caller:" + caller);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "createBLESocket - createBLESocket failed with unhandled exception, " + ExceptionHelper.getErrorMessage(e));
        }
        return false;
    }

    BluetoothSocket bluetoothSocket;
    BluetoothDevice bleDevice;
    static boolean bleActive = false;
    boolean bleDeviceExists = false;
    /**
     * Nothing is done when no socket exists. On the unlocked path, bleActive is cleared before the
     * wait for idle, so that new bridge iterations stop using the socket while pending ones
     * finish.
     */
    private void closeLastBleSocket(boolean useLocker){
        if (bluetoothSocket == null) return;
        // The locked path does not wait for idle. One caller is the bridge thread's send-error
        // path, which drops its own bleSocketLocker count only while it closes.
        if(useLocker) {
            lockerBLESocket.lock();
            try {
                Log.i(TAG,"Closing BLE socket...");
                bleActive = false;
                BlueToothConnectHelper.closeBleSocket(bluetoothSocket);
                bluetoothSocket = null;
                Log.i(TAG,"BLE socket closed");
            } finally {
                lockerBLESocket.unlock();
            }
        }
        else {
            Log.i(TAG,"Closing BLE socket...");
            bleActive = false;
            waitForBleIdle();
            BlueToothConnectHelper.closeBleSocket(bluetoothSocket);
            bluetoothSocket = null;
            Log.i(TAG,"BLE socket closed");
        }
    }

    /**
     * A driver socket that polls readable with nothing to read has been closed by the driver.
     */
    static boolean driverHungUp(LocalSocket localSocket) throws IOException {
        // Uses a poll with a timeout of 0 so the check never blocks. For example, if one
        // descriptor is ready and available() reports 0, the result is true; if no descriptor is
        // ready, it is false.
        StructPollfd pollfd = new StructPollfd();
        pollfd.fd = localSocket.getFileDescriptor();
        pollfd.events = (short) OsConstants.POLLIN;
        try {
            return Os.poll(new StructPollfd[]{pollfd}, 0) > 0 && localSocket.getInputStream().available() == 0;
        } catch (ErrnoException e) {
            // Converting the errno failure into an IOException sends it through the callers'
            // IOException handlers, which close the client.
            throw e.rethrowAsIOException();
        }
    }

    /**
     * Tolerates null and swallows close errors, so error paths can call it unconditionally.
     */
    void closeLocalSocket(LocalSocket localSocket){
        if(localSocket == null) return;
        try {
            localSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A bonded device matches when its "name(address)" string equals the configured host in any
     * letter case. Missing permission, no bonded set, no match or any exception all give null.
     */
    BluetoothDevice findBleDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        try {
            String aeeHost = serviceConfig.getAEEHost();
            Set<BluetoothDevice> devices = getBluetoothAdapter().getBondedDevices();
            if(devices == null)return null;
            for (BluetoothDevice device : devices) {
                String name = String.format("%s(%s)", device.getName(), device.getAddress());
                if (aeeHost.equalsIgnoreCase(name)) return device;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * An interrupt is caught and not re-raised. Loops built on this helper therefore keep running
     * after an interrupt.
     */
    void _sleep(int millis){
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true as soon as a device is known, bleActive is set and the socket reports
     * connected. Otherwise it retries every 10 ms until the window ends. If the device stays
     * unfound on three passes (about 20 ms), it closes the socket and returns false early.
     */
    boolean CheckBLEConn(int timeOutMS,boolean useLocker){
        long startTime = System.currentTimeMillis();
        long loopCount = 0;
        // The window is timeOutMS long. For example, 500 gives roughly a half-second window of
        // 10 ms polls.
        while (timeOutMS + startTime >= System.currentTimeMillis()){
            if(bleDevice == null){
                bleDevice = findBleDevice();
            }
            if(bleDevice == null){
                loopCount++;
                if(loopCount == 3) {
                    closeLastBleSocket(useLocker);
                    return false;
                }
                _sleep(10);
                continue;
            }
            // A known device with no live socket only waits. Reconnecting is left to
            // createBLESocket.
            if(!bleActive || !BlueToothConnectHelper.isConnected(bluetoothSocket)){
                _sleep(10);
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The checker runs immediately, then 1000 ms after each run finishes. With fixed delay, runs
     * never overlap.
     */
    static final int BluetoothCheckerThreadInitialDelayMS = 0;
    static final int BluetoothCheckerThreadIntervalMS = 1000;

    /**
     * Starts two tasks. The checker keeps trying to connect Bluetooth, and the bridge loop
     * forwards bytes between one local client at a time and the Bluetooth socket.
     */
    void startBLEServer(){
        if (serviceExecutor == null) {
            serviceExecutor = Executors.newFixedThreadPool(1);
        }
        if (serviceFixedExecutor == null) {
            serviceFixedExecutor = Executors.newScheduledThreadPool(1);
        }
        serviceFixedExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Each checker run is counted in waitLock, so stopListening waits for an
                // in-progress connect attempt to finish.
                waitLock.incrementAndGet();
                try {
                    createBLESocket("CheckBluetoothSocket",10);
                } finally {
                    waitLock.decrementAndGet();
                }
            }
        }, BluetoothCheckerThreadInitialDelayMS, BluetoothCheckerThreadIntervalMS, TimeUnit.MILLISECONDS);
        // The bridge loop is counted in waitLock for its whole life. It only exits when active is
        // false.
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] recvBuff = new byte[MAX_BUFFER_LEN];
                LocalSocket connectedServerSocket = null;
                Log.i(TAG,"Accepting BLE LocalSocket...");
                waitLock.incrementAndGet();
                try{
                    // continue nextDriver abandons the current client and returns to accept, as
                    // long as listening is still active.
                    nextDriver:
                    while (active){
                        int driverID = 0;
                        try {
                            // Blocks until a client connects. stopBLEServer unblocks it by
                            // connecting a throwaway socket.
                            connectedServerSocket= bleServer.accept();
                            if(connectedServerSocket == null) continue;
                            // driverID is used only to tell clients apart in the log.
                            driverID = connectedServerSocket.hashCode();
                            Log.i(TAG,String.format(Locale.getDefault(),"Driver %d connected",driverID));

                            // Bridge data between the local driver socket and the Bluetooth socket
                            while (true){
                                boolean bleReady = false;
                                // Leaving this wait without bleReady means the client disconnected
                                // or listening stopped. Either way the client is dropped.
                                while (connectedServerSocket != null && connectedServerSocket.isConnected()){
                                    if(!active){
                                        Log.e(TAG,String.format("Driver %s Disconnected, active=false",driverID));
                                        closeLocalSocket(connectedServerSocket);
                                        break;
                                    }
                                    // The locked close path is used here because this thread does
                                    // not hold lockerBLESocket.
                                    if(CheckBLEConn(500,true)){
                                        bleReady = true;
                                        break;
                                    }
                                    Log.e(TAG,"Bluetooth Socket inactive, Wait 10ms");
                                    _sleep(10);
                                }
                                if(!bleReady) continue nextDriver;

                                InputStream inputStream;
                                try {
                                    inputStream = connectedServerSocket.getInputStream();
                                    // Reads only what available() reports, so a quiet client does
                                    // not block the Bluetooth-to-client direction.
                                    while (inputStream.available() > 0){
                                        int recvLen = inputStream.read(recvBuff,0,MAX_BUFFER_LEN);
                                        Log.i(TAG,String.format("[Driver%s] Recv%s:%s",driverID,recvLen,HidItem.bufToHex(recvBuff,0,recvLen,' ')));
                                        Log.i(TAG,String.format("[Driver%s] Send %s bytes to AEE...",driverID,recvLen));
                                        // The write is counted so that an unlocked close waits for
                                        // it to finish.
                                        bleSocketLocker.incrementAndGet();
                                        try {
                                            // A socket the checker cleared since the link check
                                            // fails as a closed one does.
                                            BluetoothSocket socket = bluetoothSocket;
                                            if (socket == null) throw new IOException("BLE socket closed");
                                            OutputStream outputStream = socket.getOutputStream();
                                            outputStream.write(recvBuff, 0, recvLen);
                                            outputStream.flush();
                                        } catch (IOException e) {
                                            Log.e(TAG,String.format("[Driver%s] Send to AEE error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                            // The write's count is dropped while waiting for the
                                            // lock: a checker holding it waits for the count to
                                            // reach zero. The finally drops it again.
                                            bleSocketLocker.decrementAndGet();
                                            closeLastBleSocket(true);
                                            bleSocketLocker.incrementAndGet();
                                            closeLocalSocket(connectedServerSocket);
                                            continue nextDriver;
                                        } catch (Exception e) {
                                            Log.e(TAG,String.format("[Driver%s] Send to AEE error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                        } finally {
                                            bleSocketLocker.decrementAndGet();
                                        }
                                    }
                                    // Runs after draining, so a client that closed its end is
                                    // detected even when it sent nothing.
                                    if (driverHungUp(connectedServerSocket)) throw new EOFException("Driver hung up");
                                } catch (IOException e){
                                    Log.e(TAG,String.format("[Driver%s] LocalSocket Recv error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                    closeLocalSocket(connectedServerSocket);
                                    continue nextDriver;
                                } catch (Exception e){
                                    Log.e(TAG,String.format("[Driver%s] LocalSocket Recv error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                }

                                try {
                                    inputStream = bluetoothSocket.getInputStream();
                                    if(inputStream.available() > 0){
                                        // The whole drain of Bluetooth input is counted as one
                                        // operation in bleSocketLocker.
                                        bleSocketLocker.incrementAndGet();
                                        try{
                                            int recvLen;
                                            while (inputStream.available() > 0){
                                                recvLen = inputStream.read(recvBuff,0,MAX_BUFFER_LEN);
                                                Log.i(TAG,String.format("[AEE] BLE Recv%s:%s",recvLen,HidItem.bufToHex(recvBuff,0,recvLen,' ')));
                                                try{
                                                    OutputStream outputStream = connectedServerSocket.getOutputStream();
                                                    outputStream.write(recvBuff,0,recvLen);
                                                    outputStream.flush();
                                                } catch (IOException e){
                                                    Log.e(TAG,String.format("[AEE] Send to driver(%s) error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                                    closeLocalSocket(connectedServerSocket);
                                                    continue nextDriver;
                                                } catch (Exception e){
                                                    Log.e(TAG,String.format("[AEE] Send to driver(%s) error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                                }
                                            }
                                        } finally {
                                            bleSocketLocker.decrementAndGet();
                                        }
                                    }
                                } catch (IOException e){
                                    Log.e(TAG,String.format("[AEE] BLE Recv error,%s",ExceptionHelper.getErrorMessage(e)));
                                    closeLastBleSocket(true);
                                    closeLocalSocket(connectedServerSocket);
                                    continue nextDriver;
                                } catch (Exception e){
                                    Log.e(TAG,String.format("[AEE] Send to driver(%s) error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                }

                                _sleep(10);
                            }
                        } catch (Exception e) {
                            Log.e(TAG,String.format("Wait for Driver connect error,%s",ExceptionHelper.getErrorMessage(e)));
                        }
                    }
                }
                finally {
                    waitLock.decrementAndGet();
                }

            }
        });
    }
    /**
     * stopListening has already cleared active, so the accepted wake-up connection leads the
     * bridge loop straight out. The Bluetooth socket is then closed under the lock, and the server
     * is closed.
     */
    private void stopBLEServer() {
        if(bleServer != null){
            try {
                Log.i(TAG, "Closing local server socket...");
                LocalSocket wakeUpSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
                wakeUpSocket.connect(bleServer.getLocalSocketAddress());
                wakeUpSocket.close();
                Log.i(TAG, "Local server socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.i(TAG, "Closing BLE server...");
                closeLastBleSocket(true);
                bleServer.close();
                Log.i(TAG, "Ble server closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            bleServer = null;
        }
    }
    LocalServerSocket bleServer = null;

    /**
     * Runs a single thread that bridges one local client at a time to the USB HID device. Each
     * pass reads client bytes, writes them to the device, reads any device reply and sends it
     * back.
     */
    void startHIDServer(){
        if (serviceExecutor == null) {
            serviceExecutor = Executors.newFixedThreadPool(1);
        }
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] recvBuff = new byte[MAX_BUFFER_LEN];
                // One buffer is reused for both directions. It is reset before each direction so
                // bytes never leak from one to the other.
                ByteArrayOutputStream sockWriteStream = new ByteArrayOutputStream();
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

                Log.i(TAG,"Accepting local HID client...");
                // One HidItem serves every client of this thread. It is reopened on demand and
                // closed in the finally.
                HidItem hidItem = new HidItem(context);
                LocalSocket connectedServerSocket = null;
                waitLock.incrementAndGet();
                try{
                    while(active){
                        int driverID = 0;
                        try {
                            connectedServerSocket= hidServer.accept();
                            if(connectedServerSocket == null) continue;
                            driverID = connectedServerSocket.hashCode();
                            Log.i(TAG,String.format(Locale.getDefault(),"HIDDriver %d connected",driverID));

                            InputStream inputStream;
                            while (connectedServerSocket != null && connectedServerSocket.isConnected()){
                                if(!active){
                                    Log.i(TAG,String.format("HIDDriver %s Disconnected, active=false",driverID));
                                    closeLocalSocket(connectedServerSocket);
                                    break;
                                }
                                // While the device is absent, the loop retries every 10 ms without
                                // reading the client.
                                if(HidItem.findDevice(usbManager,ProductID,VendorID) == null){
                                    Log.i(TAG,"HID Device not exists");
                                    _sleep(10);
                                    continue;
                                }
                                try {
                                    // The device is only reopened when it reports inactive, for
                                    // example after an error path closed it.
                                    if(!hidItem.isActive()){
                                        hidItem.close();
                                        hidItem.setProductID(ProductID);
                                        hidItem.setVendorID(VendorID);
                                        hidItem.open();
                                    }
                                }
                                catch (Exception e) {
                                    Log.i(TAG,String.format("Open HID Error: %s",ExceptionHelper.getErrorMessage(e)));
                                    _sleep(10);
                                    continue;
                                }
                                sockWriteStream.reset();
                                try {
                                    int recvLen;
                                    inputStream = connectedServerSocket.getInputStream();
                                    // All bytes the client has pending are collected before the
                                    // HID write, so they go out as one batch.
                                    while (inputStream.available() > 0){
                                        recvLen = inputStream.read(recvBuff,0,MAX_BUFFER_LEN);
                                        Log.i(TAG,String.format("[HIDDriver%s] Recv%s:%s",driverID,recvLen,HidItem.bufToHex(recvBuff,0,recvLen,' ')));
                                        sockWriteStream.write(recvBuff,0,recvLen);
                                    }
                                    if (driverHungUp(connectedServerSocket)) throw new EOFException("Driver hung up");
                                } catch (IOException e){
                                    Log.e(TAG,String.format("[HIDDriver%s] Recv error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                    closeLocalSocket(connectedServerSocket);
                                    // A client read error or hang-up breaks to the outer loop,
                                    // which accepts the next client.
                                    break;
                                } catch (Exception e){
                                    Log.e(TAG,String.format("[HIDDriver%s] Recv error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                }

                                if(sockWriteStream.size() > 0) {
                                    Log.i(TAG, String.format("[HIDDriver%s] Send to AEE...", driverID));
                                    try {
                                        hidItem.writeBuffer(sockWriteStream.toByteArray(), 0, sockWriteStream.size());
                                    } catch (IOException e) {
                                        Log.e(TAG, String.format("[HIDDriver%s] Send to AEE error,%s", driverID, ExceptionHelper.getErrorMessage(e)));
                                        // A device write error closes both the device and the
                                        // client. The next client's pass reopens the device.
                                        hidItem.close();
                                        closeLocalSocket(connectedServerSocket);
                                        break;
                                    } catch (Exception e) {
                                        Log.i(TAG, String.format("[HIDDriver%s] Send to AEE error,%s", driverID, ExceptionHelper.getErrorMessage(e)));
                                    }
                                }

                                sockWriteStream.reset();
                                try {
                                    // readBuffer does not wait: it moves any reply the device
                                    // has completed into sockWriteStream. A zero result leaves
                                    // nothing to forward.
                                    int recvLen = hidItem.readBuffer(sockWriteStream, 500);
                                    if(recvLen > 0) Log.i(TAG,String.format("[HIDAEE] Recv%d:%s",recvLen,HidItem.bufToHex(sockWriteStream.toByteArray(),0,recvLen,' ')));
                                } catch (IOException e) {
                                    Log.e(TAG,String.format("[HIDAEE] Recv error,%s",ExceptionHelper.getErrorMessage(e)));
                                    hidItem.close();
                                    closeLocalSocket(connectedServerSocket);
                                    break;
                                }catch (Exception e) {
                                    Log.e(TAG,String.format("[HIDAEE] Recv error,%s",ExceptionHelper.getErrorMessage(e)));
                                }

                                // A reply is forwarded only if readBuffer left bytes in the
                                // buffer.
                                if(sockWriteStream.size() > 0) {
                                    try {
                                        OutputStream outputStream = connectedServerSocket.getOutputStream();
                                        outputStream.write(sockWriteStream.toByteArray());
                                        outputStream.flush();
                                    }  catch (IOException e){
                                        Log.e(TAG,String.format("[HIDAEE] Send to driver(%s) error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                        closeLocalSocket(connectedServerSocket);
                                        break;
                                    } catch (Exception e) {
                                        Log.e(TAG,String.format("[HIDAEE] Send to driver(%s) error,%s",driverID,ExceptionHelper.getErrorMessage(e)));
                                    }
                                }

                                // Each pass pauses 50 ms, which bounds how often the device is
                                // polled.
                                _sleep(50);
                            }
                        } catch (Exception e) {
                            Log.e(TAG,String.format("Wait for HIDDriver connect error,%s",ExceptionHelper.getErrorMessage(e)));
                        }

                    }

                }
                finally {
                    // The count is released and the device closed on every exit, including
                    // exceptions.
                    waitLock.decrementAndGet();
                    hidItem.close();
                }

            }
        });
    }
    /**
     * Uses the same wake-up connection as stopBLEServer. The HidItem is not closed here; the
     * bridge thread's finally closes it.
     */
    private void stopHIDServer() {
        if(hidServer != null){
            try {
                Log.i(TAG, "Closing local HID server socket...");
                LocalSocket wakeUpSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
                wakeUpSocket.connect(hidServer.getLocalSocketAddress());
                wakeUpSocket.close();

                Log.i(TAG, "Local HID server socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.i(TAG, "Closing HID server...");
                hidServer.close();
                Log.i(TAG, "HID server closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            hidServer = null;
        }
    }

    LocalServerSocket hidServer = null;

    /**
     * Errors, including a link error when the native library never loaded, are printed and do not
     * stop the shutdown sequence.
     */
    void stopAEEDriver(){
        Log.i(TAG,"Stop AEEDriver...");
        try {
            Aeedriver_exit();
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        Log.i(TAG,"Stop AEEDriver Complete");
    }
    /**
     * Passes the config folder and 1 or 0 for the HTTP flag. The native return value is not
     * checked; only thrown errors are logged.
     */
    void startAEEDriver(boolean disableHTTP){
        Log.i(TAG,disableHTTP?"Start AEEDriver":"Start AEEDriver(HTTP)");
        try {
            AeedriverInit(serviceConfig.storeFolder,disableHTTP?1:0);
        }
        catch (Exception | UnsatisfiedLinkError e){
            Log.e(TAG,"Start AEEDriver failed, "+ExceptionHelper.getErrorMessage(e),e);
        }
    }
    /**
     * Shows the text only while listening is active, so no notification appears during or after a
     * stop.
     */
    private void onNotifyCallBack(String text){
        if(!active)return;
        Log.i(TAG,"showNotify Notify:"+text);
        showNotify(text);
        Log.i(TAG,"showNotify Notify OK");
    }

    /**
     * These are implemented in the aeedriver library loaded in onCreate. A call made when that
     * load failed throws UnsatisfiedLinkError.
     */
    private native String AeedriverHandleData(String JSONData);
    private native int AeedriverInit(String storePath,int disableHTTP);
    private native int Aeedriver_exit();
    public native void AeedriverLogPrintf(String logText);

    /**
     * An in-process binder returned by onBind. Its methods run directly on the caller's thread
     * against this service instance.
     */
    public class AEEBinder extends Binder {
        public String sendCommand(String command){
            // The command is wrapped as "command=<text>" before it reaches native code. For
            // example, "status" becomes "command=status". The native result is returned unchanged.
            return AeedriverHandleData(String.format("command=%s",command));
        }
        public void startService(String storeDir,boolean disableHTTP){
            // Behaves like a start intent. If listening is already active, the call only logs and
            // returns.
            AEEService.this.startListening(storeDir,disableHTTP);
        }
        public void stopService(){
            AEEService.this.stopListening();
        }
        /**
         * timeOut is the time, in ms, to wait for lockerBLESocket. The result is false whenever
         * createBLESocket could not confirm or open a connection.
         */
        public boolean reCreateBLESocket(int timeOut){
            return AEEService.this.createBLESocket("AEEBinder.reCreateBLESocket",timeOut);
        }
        public AEEService getService(){
            return AEEService.this;
        }
    }
}

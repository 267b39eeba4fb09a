package com.dallabex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import pcstandin.PCStandIn;

/**
 * The app as Android starts it, on a Wi-Fi stand-in at 127.0.0.1. The services' static flags and
 * EventBus outlive a test, so they start afresh; tests play Android's part in running services.
 */
@RunWith(DallaBexTestRunner.class)
public abstract class AppTest {
    /**
     * startStandIn and pairPC use the same fixed ports, so a change here must keep them
     * consistent.
     */
    static final String PC_ID = "PC-test";
    static final int PAIR_PORT = 25701;
    static final int HEARTBEAT_PORT = 25702;
    static final int BACKUP_PORT = 25703;

    DallaBexApp app;
    /** Where the PC stand-in writes what it backs up. */
    File pcFolder;

    /** After a test too, so that the next test's DallaBexApp starts auto-detect as at launch. */
    @Before
    @After
    public void resetStatics() throws Exception {
        // Each class listed must declare a static field named s_running, or getDeclaredField
        // throws and every test fails in setup.
        for (Class<?> service : new Class<?>[]{AutoDetectPCIntentService.class, AutoConnectPCIntentService.class,
                WaitPCDisconnectIntentService.class, ReceiveFilesIntentService.class, BackupIntentService.class,
                SetTraverseProgressIntentService.class, ConnectingPCActivity.class}) {
            setStatic(service, "s_running", false);
        }
        // With the default instance cleared, the next EventBus.getDefault builds a new bus,
        // without the old subscribers or sticky events.
        setStatic(EventBus.class, "defaultInstance", null);
        DallaBexApp.transferState = false;
        // A test can leave the state at cancel or an error, so it is put back to normal.
        BackupIntentService.setBackupProgressState(BackupIntentService.BACKUP_NORMAL);
    }

    @Before
    public void setUpApp() throws Exception {
        app = (DallaBexApp) RuntimeEnvironment.getApplication();

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These shadows make the app see a connected Wi-Fi network whose address is 127.0.0.1.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    PCStandIn startStandIn(long roomLimit) throws Exception {
        // Each call makes a new temporary folder and points pcFolder at it. roomLimit is passed on
        // as given; these tests use Long.MAX_VALUE or 1000.
        pcFolder = Files.createTempDirectory("pc-stand-in").toFile();
        return new PCStandIn(PC_ID, "Test PC", "127.0.0.1", PAIR_PORT, HEARTBEAT_PORT, BACKUP_PORT, pcFolder, roomLimit);
    }

    /** A PC paired as pairing stores it, and connected. */
    void pairPC() {
        AppDataManagement.createPCInfo(app, PC_ID, "Test PC", "127.0.0.1:" + HEARTBEAT_PORT, "127.0.0.1:" + BACKUP_PORT, true, false);
        AppDataManagement.setConnectedPCID(app, PC_ID);
    }

    boolean started(Class<? extends Service> cls) {
        // Looks at all services started so far without consuming them, unlike nextService.
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(cls.getName()));
    }

    /** Takes the started services up to the first of this class, which must be among them. */
    Intent nextService(Class<? extends Service> cls) {
        // Each intent taken here is consumed, including those of other classes skipped on the way,
        // so a later call starts after the match.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        // fail throws, so the return below is never reached.
        fail(cls.getSimpleName() + " was not started");
        return null;
    }

    /** The work of a started IntentService, as Android's worker thread would run it. */
    Runnable serviceWork(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // create() runs the service's onCreate but not onStartCommand, so the intent reaches
        // onHandleIntent only through the Runnable.
        Service service = Robolectric.buildService(cls, intent).create().get();
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Reflection errors are rethrown unchecked so the work fits a Runnable. An exception from
        // inside onHandleIntent arrives wrapped in InvocationTargetException, which is also a
        // ReflectiveOperationException.
        return () -> {
            try {
                onHandleIntent.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        };
    }

    void runService(Intent intent) throws Exception {
        serviceWork(intent).run();
    }

    Thread runServiceInBackground(Intent intent) throws Exception {
        Thread thread = new Thread(serviceWork(intent));
        thread.start();
        return thread;
    }

    /** Lets the main looper run until the condition holds. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms; a condition already true returns after a single idle.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs queued main-thread work, such as MAIN-mode EventBus deliveries, that the
            // condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void join(Thread thread, long millis) throws InterruptedException {
        thread.join(millis);
        // join(millis) returns at the timeout without throwing, so whether the thread has ended is
        // checked afterwards.
        assertTrue("the service ended", !thread.isAlive());
    }
}

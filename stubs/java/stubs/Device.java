// Stand-in for the Android device, on Robolectric (see the class comment and README).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Android device, on Robolectric: it does the device's part and no more. It runs
 * each service that the app declares, one instance per class as Android keeps them, so that a
 * start and a bind reach the same instance; hands each start to its service, waits for the work
 * of IntentService threads and AsyncTasks, delivers the broadcasts it leads to, and ends a
 * service that stopped itself. MediaPlayer takes the app's audio files. The stand-in audio host
 * serves a folder, and the JVM's HTTP proxy points at it.
 */
public final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services =
        new LinkedHashMap<>();
    // The services that clients bind, besides starting them
    private final Set<Class<? extends Service>> bindable = new HashSet<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Runnable> asyncTasks = Collections.synchronizedList(new ArrayList<>());
    private final AudioHost audioHost;
    private int startId = 0;

    public Device(File audioFolder) throws Exception {
        audioHost = new AudioHost(audioFolder);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(audioHost.port()));
        // Every audio source gets a 1000 ms duration and prepares at once, unlike a real
        // MediaPlayer, whose duration and preparation come from the file itself.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks::add);
        PackageManager packageManager = app.getPackageManager();
        for (ServiceInfo info : packageManager.getPackageInfo(
            app.getPackageName(), PackageManager.GET_SERVICES).services) {
            service(Class.forName(info.name).asSubclass(Service.class));
        }
    }

    /**
     * @return the running instance of the service, created when there is none.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            IBinder binder = controller.get().onBind(new Intent(app, type));
            if (binder != null) {
                bindable.add(type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, type), new ComponentName(app, type), binder);
            }
        }
        return type.cast(controller.get());
    }

    /**
     * Ends the service's instance, as when Android stops it; the next start makes a new one.
     */
    public void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            destroy(controller);
        }
    }

    private void destroy(ServiceController<? extends Service> controller) {
        controller.destroy();
        // Android takes down the notification of a foreground service that ends.
        int notificationId = shadowOf(controller.get()).getLastForegroundNotificationId();
        if (notificationId != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    /**
     * @return the thread that runs the requests of an IntentService.
     */
    public Looper worker(Class<? extends IntentService> type) {
        return workerOf(service(type));
    }

    private static Looper workerOf(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Hands each start to its service.
     *
     * @return whether there was any.
     */
    public boolean deliver() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Robolectric lists a bind among the starts: a bare intent to a bound service is its bind.
            if (bindable.contains(type) && intent.getAction() == null && intent.getData() == null
                && intent.getExtras() == null) {
                continue;
            }
            // The flags are always 0 here, so a service never sees START_FLAG_REDELIVERY or
            // START_FLAG_RETRY, which Android sets when it delivers a start again.
            service(type).onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    /**
     * Runs everything the app set going until nothing is left to do.
     */
    public void settle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 1000; round++) {
            boolean busy = deliver();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    awaitWorker(workerOf(controller.get()));
                }
            }
            while (!asyncTasks.isEmpty()) {
                asyncTasks.remove(0).run();
                busy = true;
            }
            if (!mainLooper.isIdle()) {
                mainLooper.idle();
                busy = true;
            }
            if (!busy && !stopSelfStopped()) {
                return;
            }
        }
        throw new IllegalStateException("The device did not settle");
    }

    private static void awaitWorker(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        try {
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("A service's worker did not finish");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean stopSelfStopped() {
        boolean any = false;
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                destroy(controller);
                any = true;
            }
        }
        return any;
    }

    /**
     * Starts the app's launcher activity and settles.
     */
    public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        settle();
        return screen;
    }

    /**
     * @return the items of the first list that the view shows, as text.
     */
    public static List<String> listed(View view) {
        List<String> items = new ArrayList<>();
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                items.add(String.valueOf(list.getItemAtPosition(i)));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && items.isEmpty(); i++) {
                items.addAll(listed(group.getChildAt(i)));
            }
        }
        return items;
    }

    /**
     * Ends the launched activities that are still there and every service, settles, and stops the
     * audio host.
     */
    public void shutDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (Class<? extends Service> type : new ArrayList<>(services.keySet())) {
            stop(type);
        }
        settle();
        services.clear();
        audioHost.stop();
    }
}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.raldalio.xenablelock2.bleprofile.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone around the app: the part of Android that Robolectric leaves undone.
 * Bluetooth is on with the BLE feature, a user taps Allow when location permission is asked,
 * MyApplication binds a real BluetoothLeService, and each activity the app starts is built in turn
 * on one task, with finished ones taken off it. Intents for other apps are kept in otherApps.
 * The user can leave through Home and come back to the app.
 */
public class Phone {
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    public final List<Intent> otherApps = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private boolean inFront = true;

    public Phone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Starts the app as the launcher does. */
    public void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    /** Lets the given app time pass, a tenth of a second at a time. */
    public void run(long millis) {
        settle();
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    public Activity front() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** The user presses Home: the screen in front pauses and stops, and none resumes. */
    public void home() {
        inFront = false;
        task.get(task.size() - 1).userLeaving().pause().stop();
        settle();
    }

    /** The user comes back to the app: the screen in front restarts and resumes. */
    public void returnToApp() {
        inFront = true;
        task.get(task.size() - 1).restart().resume();
        settle();
    }

    private void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Activity front = front();
            if (front != null && inFront) {
                ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    int[] results = new int[request.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    changed = true;
                }
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                if (PERMISSION_REQUEST.equals(intent.getAction())) {
                    // answered above
                } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    start(intent);
                } else {
                    otherApps.add(intent);
                }
                changed = true;
            }
            for (int i = task.size() - 1; i >= 0; i--) {
                if (task.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
        }
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < task.size(); i++) {
                    if (type.isInstance(task.get(i).get())) {
                        while (task.size() > i) close(task.size() - 1);
                        break;
                    }
                }
            }
            ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
            if (below != null) below.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
            task.add(next);
            next.setup();
            if (below != null) below.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes a screen off the task; the one below comes back to the front if the app is in front. */
    private void close(int index) {
        ActivityController<? extends Activity> closing = task.remove(index);
        boolean wasFront = index == task.size();
        if (wasFront && inFront) closing.pause();
        closing.stop().destroy();
        if (wasFront && inFront && !task.isEmpty()) {
            task.get(task.size() - 1).restart().resume();
        }
    }
}

/*
 * Base for the Robolectric tests. It gives them the application, a way to play JS by calling a
 * native module with a Promise and reading its value, the calls native code made into JS, and
 * dialog and text lookups. runStartedServices turns the intents the app sent to start or stop
 * services into created, started and destroyed instances. After each test, newProcess resets the
 * singletons and static flags that would otherwise carry over into the next test.
 */
package com.dorsafen.fetalmovementlemon;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.dorsafen.fetal_move_overlay.FetalMoveHeadlessService;
import com.dorsafen.fetalmovementlemon.splash.SplashAdEventManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Robolectric is the phone; JS's part is played by calling the modules the host made. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service controllers keyed by class name, at most one per service, kept across
     * runStartedServices calls.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    /** Singletons outlive a test in Robolectric's class loader; a new process starts them afresh. */
    @After
    public void newProcess() throws Exception {
        renew(AppForegroundTracker.getInstance());
        renew(BackgroundTimingExclusionRegistry.getInstance());
        // The static instance is set to null so the next test does not get this test's manager.
        Field manager = SplashAdEventManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // Clears the headless service's RUNNING and DIRTY flags so headless starts in the next
        // test begin from an idle state.
        for (String flag : new String[]{"RUNNING", "DIRTY"}) {
            Field field = FetalMoveHeadlessService.class.getDeclaredField(flag);
            field.setAccessible(true);
            ((AtomicBoolean) field.get(null)).set(false);
        }
        // Turns off the ad SDK's no-fill mode that a test may have switched on.
        TTAdSdk.setNoFill(false);
    }

    /**
     * Builds a fresh instance through the private no-argument constructor and copies each instance
     * field into the existing singleton, so code holding the old reference sees fresh state.
     * Static fields are skipped, which leaves the singleton reference itself in place.
     */
    protected static void renew(Object singleton) throws Exception {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(singleton, field.get(fresh));
        }
    }

    protected static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected ReactContext reactContext() {
        // Creates the React context if there is none, so the host's native modules exist.
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .createReactContextIfNeeded();
    }

    /** The calls native code made into JS under that name, as [name, arguments...]; makes nothing. */
    protected List<List<Object>> jsCalls(String name) {
        List<List<Object>> calls = new ArrayList<>();
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // Only an existing context is read, so a test that never touched the bridge gets an empty
        // list.
        ReactContext context = host.hasInstance() ? host.getReactInstanceManager().getCurrentReactContext() : null;
        if (context == null) return calls;
        for (List<Object> call : context.getJSCalls()) {
            if (call.get(0).equals(name)) calls.add(call);
        }
        return calls;
    }

    protected static Object js(Consumer<Promise> call) {
        // The call has to resolve before it returns, since the value is read right after.
        Promise promise = new Promise();
        call.accept(promise);
        return promise.getValue();
    }

    protected static <T extends View> T dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the latest dialog is no longer showing.
        return dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    /** The shown view with exactly this text, or null. */
    protected static View text(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any view whose text contains the string, ignoring case, so
            // hidden views are skipped and the text must match exactly.
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        }
        return null;
    }

    protected static String startedClass(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs each service the app started or stopped, one instance per service, as the phone does. */
    protected void runStartedServices() throws Exception {
        // Stops are handled first: a stopped service is destroyed and forgotten, so a start in the
        // same pass builds a new one.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> stopped = services.remove(startedClass(intent));
            if (stopped != null) stopped.destroy();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = startedClass(intent);
            ServiceController<?> service = services.get(name);
            // A service that called stopSelf is destroyed and rebuilt; otherwise the live instance
            // gets another onStartCommand, so a second start of the overlay service reuses its
            // window.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Every start is delivered with startId 1.
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    protected Service service(Class<? extends Service> type) {
        // Returns the live instance that runStartedServices built for this class.
        return services.get(type.getName()).get();
    }
}

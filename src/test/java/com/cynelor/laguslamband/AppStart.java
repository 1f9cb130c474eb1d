/*
 * Stands in for Android's service handling in the other Robolectric tests. It binds a fresh
 * AudioCacheService, launches Audio571695 and then drains every started service intent.
 * bindAudioCache must run before the activity is created, so that the activity's bindService finds
 * the prepared binder. runStartedServices must follow any step that may start services. The static
 * audioCache field links the two: started AudioCache commands are routed to the bound instance.
 */
package com.cynelor.laguslamband;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's start in its host, Robolectric: launches Audio571695 as Android does, runs each
 * service that the app starts or binds as Android would, and prints the titles that the screen
 * then lists. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // The AudioCacheService that bindService connects to, and that started AudioCache intents reach.
    static AudioCacheService audioCache;

    // Creates AudioCacheService and hands its binder to bindService, as Android would. As in a new
    // process, no local broadcast receiver is left from an earlier start in this JVM.
    static AudioCacheService bindAudioCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the LocalBroadcastManager singleton by reflection drops receivers that earlier
        // tests registered, so anything created after this line registers with a new instance.
        instance.set(null, null);
        audioCache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService then connects clients to this instance's binder instead of building a second
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), audioCache.onBind(null));
        return audioCache;
    }

    // Runs each started service until none is left: an IntentService's intent on a new instance of
    // it, an AudioCacheService intent on the bound instance; broadcasts are delivered in between.
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first delivers queued main-looper work, such as local broadcasts, which may
        // itself start more services.
        shadowOf(getMainLooper()).idle();
        // getNextStartedService removes each intent as it returns it, so the loop ends only once
        // no step has started another service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                // Robolectric lists bindService's intent (no action) too; a bind starts no command.
                if (intent.getAction() != null) {
                    // Every command gets start id 1 and no flags.
                    audioCache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other started component is assumed to be an IntentService; a class that is
                // not one fails in asSubclass with ClassCastException.
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(type, intent).create().get();
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                // Calling onHandleIntent directly runs the work synchronously on the test thread,
                // without IntentService's worker thread.
                onHandleIntent.invoke(service, intent);
            }
            // Idling after each intent delivers that service's broadcasts before the next intent
            // runs.
            shadowOf(getMainLooper()).idle();
        }
    }

    static Audio571695 start() throws Exception {
        bindAudioCache();
        // setup drives create, start and resume, so the activity's bind and start requests are
        // queued before the drain below.
        Audio571695 activity = Robolectric.buildActivity(Audio571695.class).setup().get();
        runStartedServices();
        return activity;
    }

    @Test
    public void start_printsTheMainScreen() throws Exception {
        ListView list = start().findViewById(R.id.list);
        System.out.println("Main screen, playlist:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}

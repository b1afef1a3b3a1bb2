/*
 * Sets up one screen test: a StreamServer serving stubs/radio/files, an AudioService built once
 * and bound for any activity that binds it, and a screen opened by clicking a row of
 * MainActivity's list. Robolectric records startService intents without running the services. So
 * settle() pumps the main looper, hands each recorded start to a service it creates once and then
 * reuses, and polls a condition. list() and contextItem() read the controller that open() sets, so
 * open() must come first.
 */
package con.tube.video.download.mp3.music.fun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import radio.StreamServer;

/* Runs a screen as the app joins it: opened from the start's list, with the services it starts
   and binds running, and the stand-in stream server on this machine. */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services keyed by class name. AudioService is put in up front, so started intents reach the
     * bound instance instead of a second one.
     */
    final Map<String, Service> services = new HashMap<String, Service>();
    final AudioService audio;
    StreamServer server;
    /**
     * The most recently opened screen; the next open() replaces it without destroying it.
     */
    ActivityController<? extends Activity> controller;

    ScreenHarness() throws Exception {
        server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/radio/files")).start();
        // Every media source reports a 60000 ms duration and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audio);
        // Hands this instance's binder to any bindService on AudioService, so the screen and the
        // test share one player state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    void close() {
        server.stop();
    }

    /* Opens the screen at this row of the start's list. */
    Activity open(int row) throws Exception {
        // setup() creates, starts and resumes the activity and makes its window visible, so the
        // list has laid-out children to click.
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the content view's first child; getChildAt(row) is null unless that row is
        // laid out.
        ListView list = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(start).getNextStartedActivity();
        // The click only records the intent; the screen is built from that intent's class with the
        // intent itself, so it gets the same extras.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return controller.get();
    }

    /* Runs the main looper and the started services until the condition holds. */
    boolean settle(BooleanSupplier done) throws Exception {
        // At most 500 rounds with a 10 ms sleep each, so a condition that never holds gives up
        // after about five seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every recorded start. onStartCommand gets flags 0 and the round number as
            // start id, so starts in one round share an id.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(started, 0, i);
            }
            // Idles again so work posted by onStartCommand shows before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    RecyclerView list() {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Exact 480 by 800 measure and layout on each call make the RecyclerView bind children for
        // its current adapter; without them getChildAt returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /* The context menu of a row, as a long press builds it. */
    MenuItem contextItem(int row, int titleRes) throws Exception {
        // ContextMenu is an interface, so the platform's ContextMenuBuilder is built by reflection
        // for the screen's context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(controller.get());
        list().getChildAt(row).createContextMenu(menu);
        // Items are matched by title text; null when none matches.
        String title = app.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}

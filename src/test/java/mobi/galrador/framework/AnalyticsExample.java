/*
 * Runs the game by hand rather than asserting anything. It reads the file named by the "events"
 * system property and feeds each line to Analytics on a background thread, then prints the
 * advertising id. It then drives the test WorkManager until every AnalyticsWorker request has run
 * at least once, and prints each request's state, attempts and batch. The activity and the
 * WorkManager must both be set up before the game thread starts.
 */
package mobi.galrador.framework;

import static androidx.work.WorkInfo.State.ENQUEUED;
import static androidx.work.WorkInfo.State.RUNNING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/** The start: plays the game with the events of the file that -Devents names. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    @Test
    public void play() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        // The single-thread executor runs workers on a thread of their own, so the test thread has
        // to poll below until they finish.
        WorkManagerTestInitHelper.initializeTestWorkManager(UnityPlayer.currentActivity,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());

        // game.get() blocks until every line has been added and the id read, and it rethrows any
        // failure wrapped in an ExecutionException.
        FutureTask<String> game = new FutureTask<>(() -> {
            for (String line : Files.readAllLines(Path.of(System.getProperty("events")))) {
                // "snowflake {\"x\":1}" becomes addSnowflakeEvent("{\"x\":1}"); any other line,
                // even an empty one, goes whole to AddEvent.
                if (line.startsWith("snowflake ")) {
                    Analytics.addSnowflakeEvent(line.substring("snowflake ".length()));
                } else {
                    Analytics.AddEvent(line);
                }
            }
            return Analytics.getAdvertisingID();
        });
        new Thread(game).start();
        System.out.println("advertising id: \"" + game.get() + "\"");

        // What the device does 3 seconds later on a network.
        WorkManager workManager = WorkManager.getInstance(UnityPlayer.currentActivity);
        TestDriver device = WorkManagerTestInitHelper.getTestDriver(UnityPlayer.currentActivity);
        String tag = AnalyticsWorker.class.getName();
        for (WorkInfo info : workManager.getWorkInfosByTag(tag).get()) {
            // Requests replaced by a larger one are CANCELLED, so only the waiting ones are
            // released.
            if (info.getState() == ENQUEUED) {
                device.setInitialDelayMet(info.getId());
                device.setAllConstraintsMet(info.getId());
            }
        }
        List<WorkInfo> requests;
        // The loop stops once nothing is RUNNING and every ENQUEUED request has been attempted, so
        // a request waiting to retry (ENQUEUED after 1 attempt) does not hold the loop for its
        // backoff.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            requests = workManager.getWorkInfosByTag(tag).get();
        } while (requests.stream().anyMatch(
                info -> info.getState() == RUNNING || info.getState() == ENQUEUED && info.getRunAttemptCount() == 0));

        for (WorkInfo info : requests) {
            System.out.println(info.getState() + " after " + info.getRunAttemptCount() + " run attempt(s): "
                    + AnalyticsTest.batch(info));
        }
    }
}

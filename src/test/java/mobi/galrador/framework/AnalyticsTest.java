/*
 * Checks how Analytics groups events into AnalyticsWorker requests by reading back the endpoint
 * and events stored in each request's input. setUp gives each test a fresh activity and test
 * WorkManager. batches() lists the requests of one state as sorted strings, and each test compares
 * those strings with the batches it expects.
 */
package mobi.galrador.framework;

import static androidx.work.WorkInfo.State.CANCELLED;
import static androidx.work.WorkInfo.State.ENQUEUED;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The trailing space matches the one batch() puts between the endpoint and the events.
     */
    private static final String ANALYTICS = "https://analytics.collector.example/event ";

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        WorkManagerTestInitHelper.initializeTestWorkManager(UnityPlayer.currentActivity);
    }

    /** A request's endpoint and events as Analytics gave them. */
    static String batch(WorkInfo info) {
        // WorkInfo carries no input data, so the work spec is looked up in WorkManager's own
        // database by the work's id.
        Data input = WorkManagerImpl.getInstance(UnityPlayer.currentActivity).getWorkDatabase().workSpecDao()
                .getWorkSpec(info.getId().toString()).input;
        // Endpoint E with events {"a":1} and {"b":2} gives "E {\"a\":1},{\"b\":2}".
        return input.getString("endpoint") + " " + String.join(",", input.getStringArray("events"));
    }

    private static List<String> batches(WorkInfo.State state) throws Exception {
        List<String> found = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(UnityPlayer.currentActivity)
                .getWorkInfosByTag(AnalyticsWorker.class.getName()).get()) {
            if (info.getState() == state) {
                found.add(batch(info));
            }
        }
        // Natural order makes the result independent of the order WorkManager lists requests, so
        // the expected lists are written sorted, with the analytics batch ahead of the snowflake
        // one.
        found.sort(null);
        return found;
    }

    @Test
    public void addEventReplacesTheWaitingRequestWithALargerOne() throws Exception {
        Analytics.AddEvent("{\"a\":1}");
        Analytics.AddEvent("{\"b\":2}");

        // The second event cancels the request holding only the first and enqueues one holding
        // both.
        assertEquals(List.of(ANALYTICS + "{\"a\":1},{\"b\":2}"), batches(ENQUEUED));
        assertEquals(List.of(ANALYTICS + "{\"a\":1}"), batches(CANCELLED));
    }

    @Test
    public void snowflakeEventsMakeTheirOwnBatch() throws Exception {
        Analytics.addSnowflakeEvent("1");
        Analytics.AddEvent("2");
        Analytics.addSnowflakeEvent("3");

        // Events 1 and 3 share one snowflake batch even though a plain event came between them.
        assertEquals(List.of(ANALYTICS + "2", "https://sfengine.collector.example/event 1,3"), batches(ENQUEUED));
    }

    @Test
    public void aBatchTooLargeToJoinKeepsItsEvents() throws Exception {
        // Two 6000-character events are too large together, so each stays in a request of its own
        // and neither is dropped.
        String a = "a".repeat(6000), b = "b".repeat(6000);
        Analytics.AddEvent(a);
        Analytics.AddEvent(b);

        assertEquals(List.of(ANALYTICS + a, ANALYTICS + b), batches(ENQUEUED));
    }

    @Test
    public void aBatchHoldsAtMostTwentyEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Twenty-one events give one batch of "0" to "19" and a second batch holding only "20".
        for (int i = 0; i < 21; i++) {
            events.add("" + i);
            Analytics.AddEvent("" + i);
        }

        assertEquals(List.of(ANALYTICS + String.join(",", events.subList(0, 20)), ANALYTICS + "20"),
                batches(ENQUEUED));
    }

    @Test
    public void advertisingIdIsEmptyWithoutPlayServices() throws Exception {
        // Robolectric provides no Play Services, so the id comes back as an empty string; the
        // 30-second limit keeps a hung lookup from stalling the build.
        FutureTask<String> id = new FutureTask<>(Analytics::getAdvertisingID);
        new Thread(id).start();
        assertEquals("", id.get(30, TimeUnit.SECONDS));
    }
}

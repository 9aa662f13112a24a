/*
 * Batches JSON analytics events into delayed WorkManager jobs, keeping one event list and one
 * latest job ID for each of two endpoints. Each add either replaces a still-waiting job with a new
 * job holding the grown list and cancels the old one, or starts a fresh one-event batch. startWork
 * packs the events and endpoint into the input that AnalyticsWorker reads, and gates the job on
 * network access plus a 3-second delay. getAdvertisingID separately fetches the device advertising
 * ID through Play services.
 */
package mobi.galrador.framework;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Analytics {
    /**
     * Events of the most recently enqueued job for the first endpoint; a new list replaces it
     * whenever that job can no longer be extended.
     */
    private static ArrayList<String> bigqueryEvents = new ArrayList<String>();
    private static ArrayList<String> snowflakeEvents = new ArrayList<String>();

    /**
     * Latest job ID per endpoint, null until the first event, used to check whether that job is
     * still waiting to run.
     */
    private static UUID bigqueryLastWorkID, snowFlakeLastWorkID;

    public static void AddEvent(String json)
    {
        // If the previous batch has not started yet, replace it with a larger batch
        if(bigqueryLastWorkID !=null && bigqueryEvents.size() < 20)
        {
            try {
                // Blocks until WorkManager reports the job's state; any exception here falls
                // through to starting a new batch below.
                WorkInfo last = WorkManager.getInstance(UnityPlayer.currentActivity).getWorkInfoById(bigqueryLastWorkID).get();
                // ENQUEUED or BLOCKED means the worker has not run, so its events can be resent in
                // a bigger job; running or finished jobs keep their list untouched.
                if(last.getState() == WorkInfo.State.ENQUEUED || last.getState() == WorkInfo.State.BLOCKED)
                {
                    bigqueryEvents.add(json);
                    // The new job is enqueued before the old one is cancelled, so the events sit
                    // in a pending job throughout. With 19 events the size check passes and the
                    // batch reaches 20; at 20 it fails and the next event starts a new one-event
                    // batch.
                    bigqueryLastWorkID = startWork(bigqueryEvents.toArray(new String[0]),"https://analytics.collector.example/event");
                    WorkManager.getInstance(UnityPlayer.currentActivity).cancelWorkById(last.getId()).getResult().get();
                    return;
                }
            }catch(Exception e)
            {

            }
        }

        // A new list leaves the earlier job's events with that job, and this batch of one can grow
        // through later calls.
        bigqueryEvents = new ArrayList<>();
        bigqueryEvents.add(json);
        bigqueryLastWorkID = startWork(bigqueryEvents.toArray(new String[0]),"https://analytics.collector.example/event");
    }


    /**
     * Same flow as AddEvent, with its own list and job ID, so the two endpoints' batches grow and
     * are replaced independently.
     */
    public static void addSnowflakeEvent(String json)
    {
        // If the previous batch has not started yet, replace it with a larger batch
        if(snowFlakeLastWorkID !=null && snowflakeEvents.size() < 20)
        {
            try {
                WorkInfo last = WorkManager.getInstance(UnityPlayer.currentActivity).getWorkInfoById(snowFlakeLastWorkID).get();
                if(last.getState() == WorkInfo.State.ENQUEUED || last.getState() == WorkInfo.State.BLOCKED)
                {
                    snowflakeEvents.add(json);
                    snowFlakeLastWorkID = startWork(snowflakeEvents.toArray(new String[0]),"https://sfengine.collector.example/event");
                    WorkManager.getInstance(UnityPlayer.currentActivity).cancelWorkById(last.getId()).getResult().get();
                    return;
                }
            }catch(Exception e)
            {

            }
        }

        snowflakeEvents = new ArrayList<>();
        snowflakeEvents.add(json);
        snowFlakeLastWorkID = startWork(snowflakeEvents.toArray(new String[0]),"https://sfengine.collector.example/event");
    }

    /**
     * Returns the advertising ID, or an empty string when the lookup throws any of the three
     * caught exceptions.
     */
    public static String getAdvertisingID() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
            return adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The 3-second initial delay is the window in which the add methods can still find the job
     * ENQUEUED and merge new events into it; the "events" and "endpoint" keys must match what
     * AnalyticsWorker reads.
     */
    private static UUID startWork(String[] events,String endpoint)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data data = new Data.Builder()
                .putStringArray("events", events)
                .putString("endpoint", endpoint)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AnalyticsWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setInputData(data)
                .build();
        WorkManager.getInstance(UnityPlayer.currentActivity).beginWith(workRequest).enqueue();

        return workRequest.getId();
    }
}

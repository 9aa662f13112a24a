/*
 * Sends one queued batch: the event strings are joined into a JSON array, posted form-encoded as
 * the "datas" field to the job's endpoint through Volley, and the reply is awaited synchronously.
 * The reply text picks the WorkManager result: a quoted ok succeeds, a quoted err fails
 * permanently, and any other reply, error or timeout asks for a retry.
 */
package mobi.galrador.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AnalyticsWorker extends Worker {
    /**
     * Kept to build the Volley request queue in doWork.
     */
    private Context context;
    public AnalyticsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data input = getInputData();
        // Example: events {"a":1} and {"b":2} become [{"a":1},{"b":2}].
        final String datas = "[" + TextUtils.join(",",input.getStringArray("events")) + "]";
        Log.d("events",datas);

        // The future serves as both success and error listener, so get() below returns the body or
        // throws ExecutionException wrapping the Volley error.
        RequestFuture<String> future = RequestFuture.newFuture();
        // getParams supplies the body, which Volley form-encodes to match the Content-Type header.
        StringRequest sr = new StringRequest(Request.Method.POST,input.getString("endpoint"), future, future) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("datas",datas);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }
        };
        // A fresh queue per run, stopped in finally so its threads end on every outcome.
        RequestQueue queue = Volley.newRequestQueue(context);
        // 5-second timeout with zero retries: Volley makes one attempt and retrying is left to
        // WorkManager through Result.retry().
        sr.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);

        try {
            // doWork runs off the main thread, so blocking here is allowed; the 30-second cap
            // outlasts the 5-second request timeout.
            String response = future.get(30, TimeUnit.SECONDS);
            Log.d("events",response);

            // The match includes the JSON quotes, so the body must be exactly "ok" with quotes;
            // extra whitespace or other text takes the retry branch.
            if (response.equals("\"ok\"")) {
                // data sent!
                Log.d("events","success");
                return ListenableWorker.Result.success();
            } else if(response.equals("\"err\"")){
                // permanent failure
                Log.d("events","err");
                return ListenableWorker.Result.failure();
            }else{

                Log.d("events","retry");
                return ListenableWorker.Result.retry();
            }
        } catch (InterruptedException e) {
            // Interruption, transport errors and timeouts are all treated as transient and
            // rescheduled.
            return ListenableWorker.Result.retry();
        } catch (ExecutionException e) {
            return ListenableWorker.Result.retry();
        } catch (TimeoutException e) {
            return ListenableWorker.Result.retry();
        } finally {
            queue.stop();
        }
    }
}

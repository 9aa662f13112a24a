/*
 * Runs AnalyticsWorker directly against a local HTTP server and checks both the body it posts and
 * the Result it returns for each answer. An answer of "\"ok\"" gives success, "\"err\"" gives
 * failure, and both an unquoted ok and an unreachable server give retry. deliver() builds the
 * server, input and worker for each case, then idles the main looper until doWork returns.
 */
package mobi.galrador.framework;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWorkerTest {
    /**
     * Fields from every deliver call in one test pile up here; JUnit makes a new instance for each
     * test, so each test starts empty.
     */
    private final List<String> received = new ArrayList<>();

    /** Runs the worker on two events against a server that answers this, or none if null. */
    private Result deliver(String answer) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the
        // endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/event", exchange -> {
            // The form body is split on "&" and each field URL-decoded, so the posted batch
            // arrives as "datas=[...]".
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                received.add(URLDecoder.decode(field, UTF_8));
            }
            byte[] reply = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // Stopping the server at once leaves its port with no listener, so the worker's request
        // fails to connect and the handler never sees a null answer.
        if (answer == null) {
            server.stop(0);
        }
        Data input = new Data.Builder()
                .putStringArray("events", new String[]{"{\"a\":1}", "{\"b\":2}"})
                .putString("endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/event")
                .build();
        // Runnable::run makes the worker's executor run tasks on the calling thread.
        AnalyticsWorker worker = TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), AnalyticsWorker.class, Runnable::run)
                .setInputData(input).build();
        // Volley answers on the main looper.
        FutureTask<Result> task = new FutureTask<>(worker::doWork);
        new Thread(task).start();
        // doWork waits for Volley's answer on the main looper, so without idling the looper every
        // 10 ms it would never return.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop(0);
        return task.get();
    }

    @Test
    public void okPostsTheBatchAsAJsonArray() throws Exception {
        assertEquals(Result.success(), deliver("\"ok\""));
        assertEquals(List.of("datas=[{\"a\":1},{\"b\":2}]"), received);
        // Also checks that no Volley NetworkDispatcher thread is still alive within 5 seconds of a
        // successful delivery.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void otherAnswersFailOrRetry() throws Exception {
        assertEquals(Result.failure(), deliver("\"err\""));
        // An unquoted ok fails as a JSON string answer, and with no server the connection fails;
        // both give retry rather than failure.
        assertEquals(Result.retry(), deliver("ok"));
        assertEquals(Result.retry(), deliver(null));
    }
}

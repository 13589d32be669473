/*
 * Points the static WebServices.LAST_VOYAGES_URL at a local HttpServer and calls lastVoyages with
 * a null Context, then with a null Callback, then with both set. The full call's response body
 * must reach onResponse, and the request counter shows that only this call reached the server.
 */
package fr.garretor.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.garretor.meteo.grabber.WebServices;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    @Test
    public void lastVoyagesHandsTheResponseToTheCallbackAndNeedsBoth() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which getAddress reads back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "[{\"voyage\":\"Lisbon\"}]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        WebServices.LAST_VOYAGES_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/api.php?rquest=last_voyages";
        final AtomicReference<String> received = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure also releases the latch, so the wait ends early; received then stays
                // null and the body check fails.
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                received.set(response.body().string());
                done.countDown();
            }
        };
        try {
            WebServices.lastVoyages(null, callback);
            WebServices.lastVoyages(RuntimeEnvironment.getApplication(), null);
            WebServices.lastVoyages(RuntimeEnvironment.getApplication(), callback);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the port is freed even when the wait times out.
            server.stop(0);
        }
        assertEquals("[{\"voyage\":\"Lisbon\"}]", received.get());
        // One request: the two calls missing a Context or a Callback sent none.
        assertEquals(1, requests.get());
    }
}

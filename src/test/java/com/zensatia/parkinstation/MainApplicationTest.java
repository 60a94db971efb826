/*
 * Checks under Robolectric that the application installs a client factory whose clients keep React
 * Native's defaults and pin certificates per host. A self-signed certificate for two names is
 * served by a local HTTPS mock server. The client trusts that certificate and resolves every host
 * to loopback. The pinned name must then fail with a pinning error, while the other name returns
 * the body.
 */
package com.zensatia.parkinstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import java.net.InetAddress;
import java.util.List;
import javax.net.ssl.SSLPeerUnverifiedException;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startRegistersThePinningClientWithReactNative() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

        // createClient goes through the factory set in MainApplication.onCreate, so these
        // assertions describe that factory's client: no connect or read timeout (0 means none in
        // OkHttp) and React Native's cookie jar.
        OkHttpClient client = OkHttpClientProvider.createClient();
        assertEquals(0, client.connectTimeoutMillis());
        assertEquals(0, client.readTimeoutMillis());
        assertTrue(client.cookieJar() instanceof ReactCookieJarContainer);

        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.ticketing.example")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // newBuilder keeps the factory client's settings, pins included, and only swaps in trust
        // of the test certificate. That way the first call can fail only on pinning. The DNS
        // override sends both host names to the mock server.
        OkHttpClient loopbackClient = client.newBuilder()
                .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager())
                .dns(host -> List.of(InetAddress.getLoopbackAddress()))
                .protocols(List.of(Protocol.HTTP_1_1))
                .build();

        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("ok"));
            server.start();

            try {
                loopbackClient.newCall(new Request.Builder()
                        .url("https://api.ticketing.example:" + server.getPort() + "/").build()).execute();
                // Reached only if the handshake succeeds, which would mean this host had no pin.
                throw new AssertionError("a pinned host answered with an unpinned certificate");
            } catch (SSLPeerUnverifiedException expected) {
                assertTrue(expected.getMessage().startsWith("Certificate pinning failure"));
            }

            // The test expects localhost to carry no pin, so the same certificate is accepted here
            // and the queued body comes back.
            try (Response response = loopbackClient.newCall(new Request.Builder()
                    .url("https://localhost:" + server.getPort() + "/").build()).execute()) {
                assertEquals("ok", response.body().string());
            }
        }
    }
}

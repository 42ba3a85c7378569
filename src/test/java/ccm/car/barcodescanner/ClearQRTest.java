/*
 * Tests the ClearQR service under Robolectric. The first test saves user, password and car in the
 * preferences, starts the service and moves the main looper through virtual time, expecting
 * exactly one report at five seconds and then a self-stop. The second test sends HTTP through a
 * socket that never answers, and checks that the looper stays responsive.
 */
package ccm.car.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ClearQRTest {

	@Test
	public void reportsTheSavedCarFiveSecondsLaterAndStopsOnOk() throws Exception {
		TrackingServer server = Launch.serve("user1:pass1");
		RuntimeEnvironment.getApplication().getSharedPreferences("myprefrences", 0).edit().putString("user", "user1")
				.putString("pass", "pass1").putString("car", "Car01").commit();
		ClearQR service = Robolectric.buildService(ClearQR.class).create().startCommand(0, 1).get();
		// At 4900 virtual ms the service must not have reported yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(server.reports.isEmpty());
		// The extra 100 ms reaches the 5000 ms mark, when the report is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Launch.stoppedBySelf(service));
		server.stop();
		// Analog1 is 401 here, and no position fields appear, because the service sends only what
		// the preferences hold.
		assertEquals("[{username=user1, Text1=Car-Car01, Analog1=401}]", server.reports.toString());
	}

	@Test
	public void serverThatDoesNotAnswerLeavesTheMainThreadFree() throws Exception {
		// With a backlog of 1 and no accept() call, the connection is queued but never read or
		// answered.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Pointing the JVM proxy at the silent socket sends the service's HTTP request there
		// instead of to a tracking server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		Robolectric.buildService(ClearQR.class).create();
		new Thread(() -> {
			try {
				Thread.sleep(2000);
				silent.close(); // resets the request, which never had an answer
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		long start = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// 1.5 s of real time is less than the 2 s before the socket closes, so this only passes if
		// the request does not block the main looper.
		assertTrue(System.nanoTime() - start < 1_500_000_000L);
	}
}

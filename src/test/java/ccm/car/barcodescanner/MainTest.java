/*
 * Drives Main end to end through the Launch helpers: a scan result coming back, a check-in that
 * reports to the tracking server and shows a dialog, and the error dialogs with their retry and
 * cancel buttons. Each test builds a fresh Main; tests that talk to a server first start one with
 * serve() so the JVM proxy points at it.
 */
package ccm.car.barcodescanner;

import static ccm.car.barcodescanner.Launch.awaitDialog;
import static ccm.car.barcodescanner.Launch.capture;
import static ccm.car.barcodescanner.Launch.giveFix;
import static ccm.car.barcodescanner.Launch.launch;
import static ccm.car.barcodescanner.Launch.scan;
import static ccm.car.barcodescanner.Launch.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static final String CAR_CODE = "$cCar01$uuser1$ppass1";
	/**
	 * In UTC this instant is 2026-12-17 00:02:03, which the report must carry as date=20261217 and
	 * time=000203.
	 */
	static final long FIX_TIME = Instant.parse("2026-12-17T00:02:03Z").toEpochMilli();

	@Test
	public void scannerReturnsTheCodeWithFormatAndType() throws Exception {
		// capture() returns the scanner activity itself, so its result intent can be read without
		// handing it back to Main.
		Intent result = shadowOf(capture(launch().get(), CAR_CODE)).getResultIntent();
		assertEquals(CAR_CODE + " QR_CODE TEXT", result.getStringExtra("CONTENT") + " "
				+ result.getStringExtra("FORMAT") + " " + result.getStringExtra("TYPE"));
	}

	@Test
	public void checkInReportsTheCarAndShowsItsDialog() throws Exception {
		TrackingServer server = serve("user1:pass1");
		Main main = launch().get();
		giveFix(13.7563, 100.5018, FIX_TIME);
		scan(main, CAR_CODE);
		AlertDialog dialog = awaitDialog();
		server.stop();
		// The fix 13.7563 must reach the server with seven decimals as 13.7563000, and Analog1
		// must be 400.
		assertEquals("[{username=user1, Text1=Car-Car01, Analog1=400, latitude=13.7563000, longitude=100.5018000,"
				+ " date=20261217, time=000203}]", server.reports.toString());
		assertEquals("Car01 ส่งตำแหน่งเรียบร้อยแล้ว", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		SharedPreferences prefs = main.getSharedPreferences("myprefrences", 0);
		// The code $cCar01$uuser1$ppass1 splits into user1, pass1 and Car01, and all three must be
		// saved for ClearQR to read later.
		assertEquals("user1 pass1 Car01", prefs.getString("user", "") + " " + prefs.getString("pass", "") + " "
				+ prefs.getString("car", ""));
		assertEquals(ClearQR.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void rejectionsOfferRetryAndCancel() throws Exception {
		// The server knows user1 only with the password "other", so the pass1 from CAR_CODE is
		// rejected.
		TrackingServer server = serve("user1:other");
		Main main = launch().get();
		// The web link, the code with only a car and the lone $ all lack the expected fields and
		// get the same message.
		for (String code : new String[] { "http://example.com", "$cCar01", "$" }) {
			scan(main, code); // each scan checks that the scanner was opened again
			assertEquals("ประเภท Qr-Code ไม่ถูกต้อง", message(awaitDialog()));
			click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		}
		scan(main, CAR_CODE); // before any fix
		// With no fix yet, Main shows the same message as when the server is unreachable.
		assertEquals("ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ได้", message(awaitDialog()));
		click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		giveFix(13.7563, 100.5018, FIX_TIME);
		scan(main, CAR_CODE);
		assertEquals("Username หรือ Password ไม่ถูกต้อง", message(awaitDialog()));
		click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		server.stop();
		// After server.stop() the proxy port no longer answers, so the connection itself fails.
		scan(main, CAR_CODE);
		assertEquals("ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ได้", message(awaitDialog()));
		// The negative button cancels instead of retrying, so Main closes.
		click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void cancelledScanClosesMain() throws Exception {
		Main main = launch().get();
		scan(main, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void lastKnownFixReachesTheReportUntilMainStops() {
		// The fix is given before launch, so Main can only learn it as the last known location.
		giveFix(13.7563, 100.5018, FIX_TIME);
		ActivityController<Main> controller = launch();
		Main main = controller.get();
		assertEquals("13.7563000 100.5018000 20261217 000203", main.lat + " " + main.log + " " + main.dateUTC + " "
				+ main.timeUTC);
		// Once Main is stopped, the later fix (1, 2) must no longer change its fields.
		controller.pause().stop();
		giveFix(1, 2, FIX_TIME);
		assertEquals("13.7563000", main.lat);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Idling the main looper lets the click's work run before the test checks the result.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

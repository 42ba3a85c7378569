package ccm.car.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import trackingserver.TrackingServer;

/**
 * The start: Robolectric does the Android host's part for one check-in, with inputs from the command line:
 * mvn -q test -Dtest=Launch -Dqr='$cCar01$uuser1$ppass1' -Daccounts=user1:pass1 -Dlat=13.7563 -Dlon=100.5018
 * The helpers below are the host's steps; the tests use them too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		TrackingServer server = serve(System.getProperty("accounts").split(","));
		Main main = launch().get();
		giveFix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")),
				System.currentTimeMillis());
		scan(main, System.getProperty("qr"));
		AlertDialog dialog = awaitDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				System.out.println("  button: " + button.getText());
			}
		}
		Intent service = shadowOf(main).getNextStartedService();
		if (service == null) {
			System.out.println("ClearQR not started");
		} else {
			ServiceController<ClearQR> clearQR = Robolectric.buildService(ClearQR.class, service).create()
					.startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			System.out.println("ClearQR stopped itself: " + stoppedBySelf(clearQR.get()));
		}
		System.out.println("reports accepted: " + server.reports);
		server.stop();
	}

	/** Starts the tracking server stand-in on a free loopback port and points the JVM's proxy at it. */
	static TrackingServer serve(String... accounts) throws Exception {
		TrackingServer server = new TrackingServer(0, accounts);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Launches Main as Android launches its launcher activity. */
	static ActivityController<Main> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** The GPS provider reports a fix, as the device's receiver would. */
	static void giveFix(double latitude, double longitude, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(time);
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the scanner that Main started and shows its camera a QR code with this text (null: presses Back). */
	static CaptureActivity capture(Main main, String text) throws Exception {
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		if (text == null) {
			capture.onBackPressed();
			return capture;
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.height; x++) {
				if (code.get(x, y)) {
					frame[y * size.width + x + (size.width - size.height) / 2] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		return capture;
	}

	/** Scans the text and hands the scanner's result back to Main. */
	static void scan(Main main, String text) throws Exception {
		CaptureActivity capture = capture(main, text);
		shadowOf(main).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
	}

	/** Waits up to 5 s for the service's report to come back OK and the service to stop itself. */
	static boolean stoppedBySelf(ClearQR service) throws InterruptedException {
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		return shadowOf(service).isStoppedBySelf();
	}

	/** Waits until Main shows a dialog other than its progress dialog. */
	static AlertDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog shown");
	}
}

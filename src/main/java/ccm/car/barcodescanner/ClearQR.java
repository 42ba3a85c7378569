/*
 * Runs a started service that reports a car once to the same GPS server that Main uses, five
 * seconds after the service is created. When the timer finishes, it reads the username, password
 * and car that Main saved in shared preferences and builds a GET URL with the inverted password.
 * It sends that URL from a worker thread. If the reply body is exactly "OK", it cancels the timer
 * and stops the service. The timer is started only in onCreate, so each creation of the service
 * sends one request.
 */
package ccm.car.barcodescanner;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ClearQR extends Service {

	private static final String PREFRENCES_NAME = "myprefrences";
	CountDownTimer cdt;
	
	public ClearQR() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound; it runs only through startService, which
		// Main calls once the server accepts its report.
		return null;
	}

	@SuppressLint("NewApi") @Override
	public void onCreate() {
		super.onCreate();
		// Above Gingerbread, relaxes the thread policy so that disk or network calls on the main
		// thread are not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// After 5 seconds, report the stored car to the server; stop once it answers "OK"
		cdt = new CountDownTimer(5000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				// Reads the file Main writes to; a missing key gives "", so without a saved scan
				// an empty username and password are sent.
				SharedPreferences settings = getSharedPreferences(
						PREFRENCES_NAME, MODE_PRIVATE);
				final String username = settings.getString("user", "");
				final String password = settings.getString("pass", "");
				// Main URL-encodes the car before saving it, so it is appended here without being
				// encoded again.
				final String qr = settings.getString("car","");
				String surl = "http://gps-server.example/gg3my/gpsgate.aspx?";
				String suser = "username=" + Uri.encode(username);
				// The inverted password holds only ASCII letters and digits, so it needs no URL
				// encoding.
				String spwd = "&pw=" + m_InvertString(password);
				String stotal = surl + suser + spwd
						+ "&Button1=0&Button2=0&Button3=0&Analog1=401&Text1=Car-"+qr;
				// the server may answer slowly: send from a thread of its own, not the main thread
				new Thread() {
					@Override
					public void run() {
						try {
							URL url = new URL(stotal);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.setRequestMethod("GET");
							conn.setInstanceFollowRedirects(true);
							conn.setUseCaches(false);

							int resultServer = conn.getResponseCode();
							if (resultServer == HttpURLConnection.HTTP_OK) {
								InputStream is = conn.getInputStream();
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								int b;

								while ((b = is.read()) != -1) {
									bos.write(b);
								}
								byte[] result = bos.toByteArray();
								bos.close();
								String data = new String(result);
								// The body is decoded with the platform default charset and must
								// equal "OK" exactly; a trailing newline or space fails the check
								// and leaves the service running.
								if (data.equals("OK")) {
									cdt.cancel();
									stopSelf();
								}
							}

							conn.disconnect();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		};
		cdt.start();

	}// onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	// Reverses the string, mirrors digits and letters and swaps letter case;
	// other characters are dropped
	private String m_InvertString(String strToInvert) {

		// Returns null for null input and "" for an empty string. Worked example: "a1Z" is read
		// back to front, so 'Z' becomes 'a', '1' becomes '8' and 'a' becomes 'Z', giving "a8Z".
		StringBuilder sbBuilder = null;
		if (strToInvert != null) {
			sbBuilder = new StringBuilder();
			char cchars = 0;
			int iLength = strToInvert.length();

			for (int iIndex = iLength - 1; iIndex >= 0; iIndex--) {
				cchars = strToInvert.charAt(iIndex);
				if ((cchars >= '0') && (cchars <= '9')) {
					cchars = (char) (9 - (cchars - '0') + '0');
					sbBuilder.append(cchars);
				} else if ((cchars >= 'a') && (cchars <= 'z')) {
					cchars = (char) (25 - (cchars - 'a') + 'A');
					sbBuilder.append(cchars);
				} else if ((cchars >= 'A') && (cchars <= 'Z')) {
					cchars = (char) (25 - (cchars - 'A') + 'a');
					sbBuilder.append(cchars);
				}
			}
		}
		return sbBuilder != null ? sbBuilder.toString() : null;

	}

	@Override
	public void onDestroy() {
		stopSelf();
		super.onDestroy();
	}
}

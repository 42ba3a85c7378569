/*
 * Drives a scan-and-report flow: it launches the barcode scanner at once and checks that the text
 * result holds three '$'-led parts, which are the car, username and password. A location listener,
 * started in onResume and stopped in onStop, keeps the latest fix in fields. qrcodeTask reads
 * those fields on a background thread, saves the credentials for ClearQR, and sends the fix in one
 * GET request. The reply chooses the next step: on "OK" it starts ClearQR and shows a
 * confirmation, and otherwise a dialog offers to scan again or to quit.
 */
package ccm.car.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import at.theengine.android.bestlocation.BestLocationListener;
import at.theengine.android.bestlocation.BestLocationProvider;

import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Main extends Activity {

	/**
	 * Request code that ties CaptureActivity results back to onActivityResult; every scan launch
	 * in this class uses it.
	 */
	public static final int REQUEST_QR_SCAN = 0;
	/**
	 * Shared between the scan result, the location callback and qrcodeTask's background thread;
	 * lat, log, dateUTC and timeUTC stay null until the first location update.
	 */
	String format, type, content, strSer1, gpsCheck, strDetail, data1, lat, log,
			dateUTC, timeUTC,content1;
	BestLocationProvider mBestLocationProvider;
	BestLocationListener mBestLocationListener;
	float spe,bea;

	Typeface Font;
	SharedPreferences settings;

	private static final String PREFRENCES_NAME = "myprefrences";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Above Gingerbread, relaxes the thread policy so that disk or network calls on the main
		// thread are not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Uses the same preferences file name as ClearQR, which reads the values qrcodeTask saves
		// here.
		settings = getSharedPreferences(PREFRENCES_NAME, MODE_PRIVATE);
		Font = Typeface.createFromAsset(getAssets(), "RSU_BOLD.ttf");
		Intent intent = new Intent(getApplicationContext(),
				CaptureActivity.class);
		startActivityForResult(intent, REQUEST_QR_SCAN);

	}

	String sub1,sub2,sub3;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_OK) {
			content = intent.getStringExtra("CONTENT");
			format = intent.getStringExtra("FORMAT");
			type = intent.getStringExtra("TYPE");
			// Math.min keeps substring from throwing on short content; for example "$" gives
			// typetxt "$" and fails the check below.
			String typetxt = content.substring(0, Math.min(2, content.length()));
			Log.i("typetxt", typetxt);
			
			// car, username and password: three parts, each led by '$' and its letter
			if(type.equals("TEXT") && (typetxt.equals("$c") || typetxt.equals("$C"))
					&& content.matches("(?s)(\\$[^$]+){3}.*")){
			if (!content.equals("")) {

				// Example: "$cAB12$uuser$ppw" splits into ["", "cAB12", "uuser", "ppw"]; the empty
				// first element comes from the leading '$'.
				String[] parts = content.split("\\$");
				String part1 = parts[1]; // car
				String part2 = parts[2]; // username
				String part3 = parts[3]; // password
				Log.i("part1", part1);
				Log.i("part2", part2);

				// substring(1) drops each part's letter; the regex guarantees at least one
				// character per part, so this cannot throw, though a part holding only its letter
				// yields "".
				sub1 = part1.substring(1);
				sub2 = part2.substring(1);
				sub3 = part3.substring(1);
				Log.i("substring1", sub1);
				Log.i("substring2", sub2);
				
				new qrcodeTask().execute();
			}			
		}else{
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
					Main.this);

			// Setting Dialog Title
			alertDialog2.setTitle((Html
					.fromHtml("<font color='#FF0000'>แจ้งเตือน</font>")));
			alertDialog2.setIcon(R.drawable.ic_action_cancel);
			// Setting Dialog Message
			alertDialog2.setMessage("ประเภท Qr-Code ไม่ถูกต้อง");
			alertDialog2.setCancelable(false);
			// Setting OK Button
			alertDialog2.setPositiveButton("ลองใหม่",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(getApplicationContext(),
									CaptureActivity.class);
							startActivityForResult(intent, REQUEST_QR_SCAN);
						}
					});
			alertDialog2.setNegativeButton("ยกเลิก",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Main.this.finish();
						}
					});
			AlertDialog dialog = alertDialog2.show();
			// The message view is looked up after show(), because the dialog builds its views only
			// when it is shown.
			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setTypeface(Font);
			dialog.show();
		}

		}

		else if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_CANCELED) {
			// Backing out of the scanner closes the activity without any request.
			finish();
		}
	}

	/**
	 * onPreExecute shows a non-cancellable progress dialog on the UI thread, doInBackground makes
	 * the request and stores the body in data1, and onPostExecute picks a dialog from data1.
	 */
	private class qrcodeTask extends AsyncTask<Void, Integer, Void> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// Clears any reply from an earlier attempt so a retry cannot reuse it; a data1 left
			// null sends onPostExecute into its catch block.
			data1 = null;
			pd = new ProgressDialog(Main.this);

			pd.setMessage("Please Wait...");

			pd.setCancelable(false);
			pd.setIndeterminate(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// dateUTC is set only in onLocationUpdate, together with the other location fields, so
			// it also tells whether any fix has arrived.
			if (dateUTC == null) {
				return null; // no fix yet: onPostExecute offers to try again
			}

			try {
				String longitude = URLEncoder.encode(log + "",
						"UTF-8");
				String latitude = URLEncoder.encode(lat + "",
						"UTF-8");
				String altitude = URLEncoder.encode(alt + "",
						"UTF-8");
				// Appending "" turns the float speed and heading into text, e.g. 12.5f becomes
				// "12.5".
				String speed = URLEncoder.encode(spe + "", "UTF-8");
				String heading = URLEncoder
						.encode(bea + "", "UTF-8");
				String date = URLEncoder.encode(dateUTC, "UTF-8");
				String time = URLEncoder.encode(timeUTC, "UTF-8");
				// The car is encoded once here, and that encoded form is both saved and sent,
				// which is why ClearQR appends it unchanged.
				String strde = URLEncoder.encode(sub1, "UTF-8");
				
				
				// commit writes the values before the request starts, so ClearQR finds this scan's
				// credentials even when the request then fails.
				settings.edit().putString("user", sub2)
				.putString("pass", sub3)
				.putString("car",strde)
				.commit();
				
				String URL1 = "http://gps-server.example/gg3my/gpsgate.aspx?"
						+ "longitude="
						+ longitude
						+ "&"
						+ "latitude="
						+ latitude
						+ "&"
						+ "altitude="
						+ altitude
						+ "&"
						+ "speed="
						+ speed
						+ "&"
						+ "heading="
						+ heading
						+ "&"
						+ "date="
						+ date
						+ "&"
						+ "time="
						+ time
						+ "&"
						+ "username="
						+ URLEncoder.encode(sub2, "UTF-8")
						+ "&"
						+ "pw="
						+ m_InvertString(sub3)
						+ "&"
						+ "Button1=0&Button2=0&Button3=0&Analog1=400&Text1=Car-"+strde;

				URL url1 = new URL(URL1);
				HttpURLConnection conn1 = (HttpURLConnection) url1
						.openConnection();
				conn1.setRequestMethod("GET");
				conn1.setInstanceFollowRedirects(true);
				conn1.setUseCaches(false);
				// Allows ten seconds to connect; getResponseCode then blocks this background
				// thread until the server answers.
				conn1.setConnectTimeout(10000);
				int resultServer = conn1.getResponseCode();
				// Any status other than 200 leaves data1 null.
				if (resultServer == HttpURLConnection.HTTP_OK) {
					InputStream is = conn1.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int b;

					while ((b = is.read()) != -1) {
						bos.write(b);
					}
					byte[] result = bos.toByteArray();
					bos.close();
					data1 = new String(result);
					conn1.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {

			// The progress dialog is dismissed first, so the result dialog in each branch is not
			// hidden behind it.
			pd.dismiss();
			try {
				// A null data1 throws a NullPointerException here, which the catch block below
				// turns into the connection dialog.
				if (data1.equals("OK")) {
					// ClearQR sends the same car and credentials again five seconds later, with
					// Analog1=401 in place of 400.
					startService(new Intent(Main.this, ClearQR.class));
					AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
							Main.this);

					// Setting Dialog Title
					alertDialog2.setTitle(sub1);
					alertDialog2.setIcon(R.drawable.ic_action_send_now);
					alertDialog2.setCancelable(false);
					// Setting Dialog Message
					alertDialog2.setMessage("ส่งตำแหน่งเรียบร้อยแล้ว");
					
					// Setting OK Button
					alertDialog2.setPositiveButton("ตกลง",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Main.this.finish();
								}
							});
					AlertDialog dialog = alertDialog2.show();
					TextView messageText = (TextView) dialog
							.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
					
				}

				// Only these two error strings lead here; a reply that matches neither these nor
				// "OK" shows no dialog.
				if (data1.equals("ERROR Server disconnected") || data1.equals("ERROR Wrong username or password")) {
					AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
							Main.this);

					// Setting Dialog Title
					alertDialog2.setTitle((Html
							.fromHtml("<font color='#FF0000'>แจ้งเตือน</font>")));
					alertDialog2.setIcon(R.drawable.ic_action_cancel);
					// Setting Dialog Message
					alertDialog2.setMessage("Username หรือ Password ไม่ถูกต้อง");
					alertDialog2.setCancelable(false);
					// Setting OK Button
					alertDialog2.setPositiveButton("ลองใหม่",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(getApplicationContext(),
											CaptureActivity.class);
									startActivityForResult(intent, REQUEST_QR_SCAN);
								}
							});
					alertDialog2.setNegativeButton("ยกเลิก",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Main.this.finish();
								}
							});
					AlertDialog dialog = alertDialog2.show();
					TextView messageText = (TextView) dialog
							.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					messageText.setTypeface(Font);
					dialog.show();
				}
			} catch (Exception e) {
				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
						Main.this);

				// Setting Dialog Title
				alertDialog2.setTitle((Html
						.fromHtml("<font color='#FF0000'>แจ้งเตือน</font>")));
				alertDialog2.setIcon(R.drawable.ic_action_cancel);
				// Setting Dialog Message
				alertDialog2.setMessage("ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ได้");
				alertDialog2.setCancelable(false);
				// Setting OK Button
				alertDialog2.setPositiveButton("ลองใหม่",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getApplicationContext(),
										CaptureActivity.class);
								startActivityForResult(intent, REQUEST_QR_SCAN);
							}
						});
				alertDialog2.setNegativeButton("ยกเลิก",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Main.this.finish();
							}
						});
				AlertDialog dialog = alertDialog2.show();
				TextView messageText = (TextView) dialog
						.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				messageText.setTypeface(Font);
				dialog.show();
			}
		}
	}

	/**
	 * The provider is created only inside the block that first builds the listener, so this must
	 * run before mBestLocationProvider is used, as onResume ensures.
	 */
	public void initLocation() {
		if (mBestLocationListener == null) {
			mBestLocationListener = new BestLocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}

				@Override
				public void onLocationUpdateTimeoutExceeded(
						BestLocationProvider.LocationType locationType) {

				}

				@Override
				public void onLocationUpdate(Location location,
						BestLocationProvider.LocationType locationType, boolean isFresh) {
					// The fix time is formatted in GMT, whatever the device's zone; for example,
					// time 0 gives dateUTC "19700101" and timeUTC "000000".
					Date dategps = new Date(location.getTime());
					SimpleDateFormat curFormatter = new SimpleDateFormat(
							"yyyyMMdd");
					SimpleDateFormat curFormatter2 = new SimpleDateFormat(
							"HHmmss");
					curFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					curFormatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
					dateUTC = curFormatter.format(dategps);
					timeUTC = curFormatter2.format(dategps);
					// Seven decimals in the default locale, e.g. latitude 13.75 becomes
					// "13.7500000".
					lat = String.format("%.7f", location.getLatitude());
					log = String.format("%.7f", location.getLongitude());
					alt = String.format("%.7f", location.getAltitude());
					bea = location.getBearing();
					spe = location.getSpeed();
				}
			};

			if (mBestLocationProvider == null) {
				// Create the BestLocationProvider object with all providers
				// enabled
				mBestLocationProvider = new BestLocationProvider(this, true,
						true, 10000, 1000, 2, 0);
			}
		}
	}

	String alt = "Unknown";

	// Reverses the string, mirrors digits and letters and swaps letter case;
	// other characters are dropped
	private String m_InvertString(String strToInvert) {

		// Same mapping as ClearQR's copy, so both requests send the same pw for a password.
		// Example: "Ab9" read back to front gives '9' to '0', 'b' to 'Y' and 'A' to 'z', so "0Yz".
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
	public void onResume() {

		// initLocation has to run first, because mBestLocationProvider is null until it has run
		// once.
		initLocation();
		mBestLocationProvider.startLocationUpdatesWithListener(mBestLocationListener);

		super.onResume();

	}

	@Override
	public void onStop() {
		// Updates stop when the activity is hidden and restart in onResume; the fields keep the
		// last fix in the meantime.
		mBestLocationProvider.stopLocationUpdates();
		super.onStop();
	}

}

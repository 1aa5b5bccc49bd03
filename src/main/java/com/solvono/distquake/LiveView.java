/*
 * Shows a live camera preview under a transparent overlay that draws a 60-degree compass strip and
 * markers for earthquakes lying in the direction the device faces. onCreate reads parallel quake
 * arrays from the launching intent and computes each quake's distance, bearing and age from an
 * origin point once. It then registers accelerometer and magnetometer listeners. onSensorChanged
 * turns the two readings into a smoothed azimuth and calls drawCompass, which clears the overlay,
 * draws degree labels and places a marker for each quake of the selected provider that is within
 * the distance and magnitude limits. Surface callbacks open, preview and release the camera;
 * sensor listening stops on pause or after ten minutes and starts again on resume.
 */
package com.solvono.distquake;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Camera and compass view activity.
 */
public class LiveView extends AppCompatActivity implements SurfaceHolder.Callback, SensorEventListener {

	/**
	 * Camera preview surface; its holder is also the lock object around each compass draw.
	 */
	private SurfaceView cameraView;
	/**
	 * Holder of the camera preview; restartPreview binds the preview to it, and onSensorChanged
	 * synchronizes drawing on it.
	 */
	private SurfaceHolder cameraHolder;
	/**
	 * Set in surfaceCreated and set to null in surfaceDestroyed; stays null when opening fails,
	 * and restartPreview then does nothing.
	 */
	private Camera camera;
	private SensorManager sensorManager;
	/**
	 * Overlay surface, made translucent and ordered above the camera preview in onCreate.
	 */
	private SurfaceView transparentView;

	/**
	 * Parallel arrays indexed by quake number; quakeLatitudes sets the length of every array
	 * derived in onCreate, so the other arrays from the intent must be at least as long.
	 */
	private double quakeLatitudes[];
	private double quakeMagnitudes[];
	/**
	 * Each entry is compared exactly with selectedProvider to decide whether the quake is drawn.
	 */
	private String quakeProviders[];
	/**
	 * Great-circle distance in km from the origin, computed once in onCreate.
	 */
	private double quakeDistances[];
	/**
	 * Initial bearing from the origin, in degrees from 0 up to but not including 360.
	 */
	private double quakeBearings[];
	/**
	 * Age text such as a minute, hour or day count plus a short unit string, fixed when the
	 * activity is created.
	 */
	private String quakeTimeAgo[];
	/**
	 * Cleared at the start of each draw; marks quakes whose text was drawn in this frame, so later
	 * quakes within 10 degrees of them draw only their marker.
	 */
	private boolean quakeDrawn[];

	/**
	 * Only quakes with exactly this provider are drawn; the marker shape is picked from it with
	 * case-insensitive comparisons.
	 */
	private String selectedProvider;

	/**
	 * Upper distance limit in km, inclusive.
	 */
	private int maxDistance;
	/**
	 * Lower magnitude limit, inclusive.
	 */
	private double minMagnitude;

	/**
	 * 0 shows distances in kilometres; any other value shows miles.
	 */
	private int unitOfMeasure;

	/**
	 * Holder of the overlay; drawCompass locks and posts its canvas.
	 */
	private SurfaceHolder overlayHolder;

	/**
	 * Recent azimuth readings in degrees, oldest first; index counts filled slots and stops at 14,
	 * after which the array is shifted left so slots 0 to 13 hold the latest 14 values.
	 */
	private float[] history;
	private int index = 0;

	/**
	 * Set before drawCompass starts and cleared at its end, so a sensor event arriving during a
	 * draw does not start another.
	 */
	private boolean drawing = false;

	/**
	 * Display size in pixels, read once in onCreate; the longer side spans the 60-degree strip and
	 * the shorter side scales text and line sizes.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Latest copies of each sensor's values; an orientation is computed only once both are set.
	 */
	private float[] accelerometerValues;
	private float[] magnetometerValues;

	/**
	 * Time of the last processed sensor event, used to process at most one event per 50 ms.
	 */
	private long lastSensorTime = 0L;

	/**
	 * Runs the ten-minute sensor stops; a pause cancels the pending ones.
	 */
	private final Handler sensorTimeoutHandler = new Handler();

	/**
	 * Quake date strings are treated as wall-clock time in this zone and shifted to the default
	 * zone in minutesSince.
	 */
	private TimeZone parisTimeZone;
	private TimeZone defaultTimeZone;

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; SimpleDateFormat reads the text in the default time zone.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * Computes the bearing from one latitude/longitude to another.
	 *
	 * @param tLat  the from latitude
	 * @param tLong the from longitude
	 * @param pLat  the to latitude
	 * @param pLong the to longitude
	 * @return the double, in degrees.
	 */
	private double bearing(final double tLat, final double tLong, final double pLat, final double pLong) {
		// Uses the initial great-circle bearing formula atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin
		// φ1·cos φ2·cos Δλ) in radians. Adding 360 and taking the remainder maps atan2's −180..180
		// result to 0..<360; a target due west gives −90, returned as 270.
		final double tLatRad = Math.toRadians(tLat);
		final double pLatRad = Math.toRadians(pLat);
		final double tLongRad = Math.toRadians(tLong);
		final double pLongRad = Math.toRadians(pLong);
		final double deltaLongRad = pLongRad - tLongRad;
		return (Math.toDegrees(Math.atan2(Math.sin(deltaLongRad) * Math.cos(pLatRad),
				Math.cos(tLatRad) * Math.sin(pLatRad) - Math.sin(tLatRad) * Math.cos(pLatRad) * Math.cos(deltaLongRad))) + 360.0) % 360.0;
	}

	/**
	 * Computes the distance between two coordinates in km.
	 *
	 * @param pLat1 the from latitude
	 * @param pLon1 the from longitude
	 * @param pLat2 the to latitude
	 * @param pLon2 the to longitude
	 * @return the double, in km.
	 */
	private double distanceKm(final double pLat1, final double pLon1, final double pLat2, final double pLon2) {
		// Haversine formula; each "* 2 * Math.PI / 360" turns degrees into radians. Example: two
		// points one degree of latitude apart on one meridian give a ≈ 7.6e-5 and c ≈ 0.01745 rad,
		// so about 111 km.
		final int r = 6371; // Earth's radius in km
		final double dLat = pLat2 * 2 * Math.PI / 360 - pLat1 * 2 * Math.PI / 360;
		final double dLon = pLon2 * 2 * Math.PI / 360 - pLon1 * 2 * Math.PI / 360;
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(pLat1 * 2 * Math.PI / 360) * Math.cos(pLat2 * 2 * Math.PI / 360) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return r * c;
	}

	/**
	 * Stops listening to the sensors.
	 */
	private void stopSensorsAfterTimeout() {
		// Posted from onCreate with a ten-minute delay; removes this listener from every sensor,
		// so onSensorChanged is no longer called and the overlay is not redrawn.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Stops listening to the sensors after resuming from pause.
	 */
	private void stopSensorsAfterResumeTimeout() {
		// Posted from onResume with a ten-minute delay; onPause removes it if the activity pauses
		// first.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Restart preview.
	 */
	private void restartPreview() {
		// Nothing is restarted while the camera surface has no surface yet, or no camera is open.
		if (cameraHolder.getSurface() == null || camera == null) {
			return;
		}
		/*
		 * Try to stop preview before making changes
		 */
		try {
			// The preview is stopped before being rebound; a RuntimeException here is only logged
			// and the method still tries to start the preview.
			camera.stopPreview();

		} catch (final RuntimeException e) {
			if (e.getMessage() != null) {
				Log.d("EQN", e.getMessage());
			}
		}

		/*
		 * Start preview with new settings
		 */
		try {
			// Always binds to the camera holder, whichever surface reported the change; an
			// IOException is logged and the preview stays stopped.
			camera.setPreviewDisplay(cameraHolder);
			camera.startPreview();

		} catch (final IOException e) {
			if (e.getMessage() != null) {
				Log.d("EQN", e.getMessage());
			}
		}
	}

	/**
	 * Draw the compass on the screen.
	 *
	 * @param azimuth the azimuth in degrees at the compass centre
	 */
	private void drawCompass(final int azimuth) {
		// Locks the whole overlay; a null canvas means the surface is not ready, and then nothing
		// is drawn but the drawing flag is still cleared at the end.
		final Canvas canvas = overlayHolder.lockCanvas(null);
		if (canvas != null) {
			// The rotation picks the layout: ROTATION_0 and ROTATION_180 run the strip down the
			// left edge with rotated text, ROTATION_90 and ROTATION_270 run it along the bottom
			// edge.
			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final int rotation = display.getRotation();

			// Sizes scale with the shorter screen side; for 1080 px this gives text 60, label step
			// 18, line thickness 8 and tick length 90.
			final int degreeSize = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 18.0);
			final int degreeDistance = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 60.0);
			final int lineThickness = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 140.0);
			final int lineLength = (int) Math.ceil(Math.min(screenWidth, screenHeight) / 12.0);
			final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.GREEN);
			p.setTextSize(degreeSize);
			p.setTextAlign(Paint.Align.CENTER);

			// Clear the canvas
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// Screen position along the strip, advanced once per degree including unlabelled ones,
			// so ticks line up with quake markers.
			double tickPos = 0;
			final int compassRange = 60;
			// The 60 degrees span the longer side; with 1920 px each degree takes 32 px.
			final double degreeScreenDistance = (Math.max(screenWidth, screenHeight) / (double) compassRange);
			// from and to run from azimuth-30 to azimuth+30 and can fall below 0 or reach above 359. The
			// label loop normalises each degree with (deg + 360) % 360.
			final int from = (int) Math.round(azimuth - compassRange / 2.0);
			final int to = (int) Math.round(azimuth + compassRange / 2.0);
			// Loops over 61 degrees and labels only multiples of 5; Java's remainder is 0 for
			// negative multiples too. Example: azimuth 10 gives from −20 and to 40, and −20 is
			// labelled "340°".
			for (int deg = from; deg <= to; deg++) {
				if (deg % 5 == 0) {
					final String value;
					boolean strong = false;
					final int compassDeg = (deg + 360) % 360;
					// The eight compass points get letters and the strong flag; other multiples of
					// 5 show the degree number with a degree sign.
					if (compassDeg == 0) {
						value = "N";
						strong = true;
					}
					else if (compassDeg == 45) {
						value = "NE";
						strong = true;
					}
					else
						if (compassDeg == 90) {
							value = "E";
							strong = true;
						}
						else
							if (compassDeg == 135) {
								value = "SE";
								strong = true;
							}
							else
								if (compassDeg == 180) {
									value = "S";
									strong = true;
								}
								else
									if (compassDeg == 225) {
										value = "SW";
										strong = true;
									}
									else
										if (compassDeg == 270) {
											value = "W";
											strong = true;
										}
										else
											if (compassDeg == 315) {
												value = "NW";
												strong = true;
											}
											else {
												value = String.valueOf(compassDeg) + "°";
											}

					// Strong labels are drawn red and others green; each case sets the colour
					// because the paint is shared with the quake drawing below.
					switch (rotation) {
					case Surface.ROTATION_0:
						if (strong) {
							p.setColor(Color.RED);
						}
						else {
							p.setColor(Color.GREEN);
						}
						p.setStrokeWidth(lineThickness);
						// Horizontal tick from the left edge, then the label is drawn rotated 90
						// degrees around a point just past the tick's end.
						canvas.drawLine(0, Math.round(tickPos), lineLength, Math.round(tickPos), p);
						p.setStrokeWidth(0);
						canvas.save();
						canvas.rotate(90, (float) (lineLength + degreeSize / 2.0), Math.round(tickPos));
						canvas.drawText(value, (float) (lineLength + degreeSize / 2.0), Math.round(tickPos), p);
						canvas.restore();
						break;

					case Surface.ROTATION_90:
						if (strong) {
							p.setColor(Color.RED);
						}
						else {
							p.setColor(Color.GREEN);
						}
						p.setStrokeWidth(lineThickness);
						// Vertical tick up from the bottom edge with the label above it; a
						// rotation of 0 leaves the canvas unchanged.
						canvas.drawLine(Math.round(tickPos), screenHeight, Math.round(tickPos), screenHeight - lineLength, p);
						p.setStrokeWidth(0);
						canvas.save();
						canvas.rotate(0, Math.round(tickPos), screenHeight - lineLength - degreeSize / 2.0f);
						canvas.drawText(value, Math.round(tickPos), screenHeight - lineLength - degreeSize / 2.0f, p);
						canvas.restore();
						break;

					case Surface.ROTATION_180:
						if (strong) {
							p.setColor(Color.RED);
						}
						else {
							p.setColor(Color.GREEN);
						}
						p.setStrokeWidth(lineThickness);
						// Same layout as ROTATION_0.
						canvas.drawLine(0, Math.round(tickPos), lineLength, Math.round(tickPos), p);
						p.setStrokeWidth(0);
						canvas.save();
						canvas.rotate(90, (float) (lineLength + degreeSize / 2.0), Math.round(tickPos));
						canvas.drawText(value, (float) (lineLength + degreeSize / 2.0), Math.round(tickPos), p);
						canvas.restore();
						break;

					case Surface.ROTATION_270:
						if (strong) {
							p.setColor(Color.RED);
						}
						else {
							p.setColor(Color.GREEN);
						}
						p.setStrokeWidth(lineThickness);
						canvas.drawLine(Math.round(tickPos), screenHeight, Math.round(tickPos), screenHeight - lineLength, p);
						p.setStrokeWidth(0);
						canvas.save();
						// Same layout as ROTATION_90, without a rotate call.
						canvas.drawText(value, Math.round(tickPos), screenHeight - lineLength - degreeSize / 2.0f, p);
						canvas.restore();
						break;
					}
				}
				// Advances for every degree so the next label lands at its degree's position.
				tickPos += degreeScreenDistance;
			}

			// Get Quake list for the selected provider

			int windowStart = from;
			// Folds the window bounds into 0..359 to compare with bearings; when the window
			// crosses north, start ends up above end. Example: azimuth 10 gives start 340 and end
			// 40.
			if (windowStart < 0) {
				windowStart += 360;
			}
			int windowEnd = to;
			if (windowEnd >= 360) {
				windowEnd -= 360;
			}

			// Resets the per-frame label marks before any quake is considered.
			for (int num = 0; num < quakeDrawn.length; num++) {
				quakeDrawn[num] = false;
			}
			// A quake is drawn only if its provider equals the selected one, its distance is at
			// most maxDistance and its magnitude is at least minMagnitude.
			for (int n = 0; n < quakeLatitudes.length; n++) {
				if (quakeProviders[n].equals(selectedProvider)) {
					if (quakeDistances[n] <= maxDistance) {
						if (quakeMagnitudes[n] >= minMagnitude) {
							// Check if the Quake is in our range
							final double quakeBearing = quakeBearings[n];

							boolean inWindow = false;
							double windowFraction = 0;
							// Window without wrap. Example: azimuth 100 gives start 70 and end
							// 130, and bearing 85 sits at (85 − 70) / 60 = 0.25 of the strip.
							if (windowStart < windowEnd) {
								if (quakeBearing >= windowStart && quakeBearing <= windowEnd) {
									inWindow = true;
									windowFraction = (quakeBearing - windowStart) / compassRange;
								}
							}
							else {
								// Window crossing north: at most one of the two checks can hold.
								// With start 340 and end 40, bearing 350 gives 10 / 60, and
								// bearing 20 gives (360 + 20 − 340) / 60 ≈ 0.667.
								if (quakeBearing >= windowStart) {
									inWindow = true;
									windowFraction = (quakeBearing - windowStart) / compassRange;
								}
								if (quakeBearing <= windowEnd) {
									inWindow = true;
									windowFraction = (360 + quakeBearing - windowStart) / compassRange;
								}
							}

							if (inWindow) {
								// Same scale as the ticks: 0.25 × 1920 = 480 px, which is 15
								// degrees at 32 px each.
								final double markerPos = (windowFraction * Math.max(screenWidth, screenHeight));
								// Earthquake details
								int drawable = R.drawable.star_white2;

								// Thresholds rise, so each later match overwrites the earlier one;
								// magnitude 4.7 ends on red because 5.5 fails, and below 2 the
								// white image stays.
								if (quakeMagnitudes[n] >= 2) {
									drawable = R.drawable.star_green2;
								}
								if (quakeMagnitudes[n] >= 3.5) {
									drawable = R.drawable.star_yellow2;
								}
								if (quakeMagnitudes[n] >= 4.5) {
									drawable = R.drawable.star_red2;
								}
								if (quakeMagnitudes[n] >= 5.5) {
									drawable = R.drawable.star_purple2;
								}

								// Each provider block replaces the default star set with its own
								// shape at the same magnitude steps; BDTIM, NCS and UASD share the
								// thick star set, and an unlisted provider keeps the default
								// stars.
								if (selectedProvider.equalsIgnoreCase("EMSC")) {
									drawable = R.drawable.dyamond_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.dyamond_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.dyamond_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.dyamond_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.dyamond_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("INGV")) {
									drawable = R.drawable.circle_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.circle_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.circle_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.circle_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.circle_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("IGN")) {
									drawable = R.drawable.square_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.square_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.square_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.square_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.square_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("CSI")) {
									drawable = R.drawable.penta_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.penta_green2;
									}

									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.penta_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.penta_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.penta_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("JMA")) {
									drawable = R.drawable.esa_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.esa_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.esa_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.esa_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.esa_purple2;
									}
								}
								if (selectedProvider.equalsIgnoreCase("Ineter")) {
									drawable = R.drawable.triangle_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.triangle_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.triangle_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.triangle_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.triangle_purple2;
									}
								}
								if (selectedProvider.equalsIgnoreCase("SSN")) {
									drawable = R.drawable.star4_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.star4_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.star4_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.star4_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.star4_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("SGC")) {
									drawable = R.drawable.star3_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.star3_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.star3_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.star3_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.star3_purple2;
									}
								}
								if (selectedProvider.equalsIgnoreCase("RSN")) {
									drawable = R.drawable.triangle2_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.triangle2_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.triangle2_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.triangle2_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.triangle2_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("CSN")) {
									drawable = R.drawable.star3f_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.star3f_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.star3f_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.star3f_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.star3f_purple2;
									}
								}
								if (selectedProvider.equalsIgnoreCase("FUNVISIS")) {
									drawable = R.drawable.star6_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.star6_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.star6_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.star6_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.star6_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("GEONET")) {
									drawable = R.drawable.oct_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.oct_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.oct_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.oct_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.oct_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("INPRES")) {
									drawable = R.drawable.star4r_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.star4r_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.star4r_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.star4r_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.star4r_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("IGEPN")) {
									drawable = R.drawable.triround_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.triround_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.triround_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.triround_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.triround_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("PHIVOLCS")) {
									drawable = R.drawable.triround_inner_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.triround_inner_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.triround_inner_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.triround_inner_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.triround_inner_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("IGP")) {
									drawable = R.drawable.dyamond_round_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.dyamond_round_green2;
									}

									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.dyamond_round_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.dyamond_round_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.dyamond_round_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("UASD")) {
									drawable = R.drawable.thick_star_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.thick_star_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.thick_star_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.thick_star_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.thick_star_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("RSPR")) {
									drawable = R.drawable.star6f_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.star6f_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.star6f_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.star6f_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.star6f_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("BDTIM")) {
									drawable = R.drawable.thick_star_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.thick_star_green2;
									}

									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.thick_star_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.thick_star_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.thick_star_purple2;
									}
								}

								if (selectedProvider.equalsIgnoreCase("NCS")) {
									drawable = R.drawable.thick_star_white2;
									if (quakeMagnitudes[n] >= 2) {
										drawable = R.drawable.thick_star_green2;
									}
									if (quakeMagnitudes[n] >= 3.5) {
										drawable = R.drawable.thick_star_yellow2;
									}
									if (quakeMagnitudes[n] >= 4.5) {
										drawable = R.drawable.thick_star_red2;
									}
									if (quakeMagnitudes[n] >= 5.5) {
										drawable = R.drawable.thick_star_purple2;
									}
								}

								// The marker image is decoded again for every quake in the window
								// on every frame.
								final Bitmap image = BitmapFactory.decodeResource(getResources(), drawable);

								// Absolute angle between the compass centre and this quake, before
								// folding.
								final double bearingOffset = Math.abs(azimuth - quakeBearings[n]);

								// Smallest angle between the quake bearing and the compass centre,
								// folded into 0..180. Example: azimuth 5 and bearing 355 give 350,
								// folded to 10.
								float centreOffset = (float) bearingOffset;
								if (centreOffset > 180) {
									centreOffset = 360 - centreOffset;
								}
								// Text is shown only for a quake within 10 degrees of the compass
								// centre.
								boolean show = true;
								if (Math.abs(centreOffset) > 10) {
									show = false;
								}

								// Compares this quake with every quake. Text is hidden if a
								// qualifying quake sits strictly closer to the centre, so ties
								// keep both. It is also hidden if any quake within 10 degrees of
								// this bearing already drew text this frame.
								for (int n1 = 0; n1 < quakeLatitudes.length; n1++) {
									if (quakeProviders[n1].equals(selectedProvider)) {
										if (quakeDistances[n1] <= maxDistance) {
											if (quakeMagnitudes[n1] >= minMagnitude) {
												final double otherBearingOffset = Math.abs(azimuth - quakeBearings[n1]);
												float otherCentreOffset = (float) otherBearingOffset;
												if (otherCentreOffset > 180) {
													otherCentreOffset = 360 - otherCentreOffset;
												}
												if (otherCentreOffset < centreOffset) {
													show = false;
												}
											}
										}
									}
									// Circular gap between bearings; bearings 355 and 3 give 352,
									// folded to 8, which is under 10.
									final double bearingGap = Math.abs(quakeBearings[n] - quakeBearings[n1]);
									if (Math.min(bearingGap, 360 - bearingGap) < 10 && quakeDrawn[n1]) {
										show = false;
									}
								}

								// The rotation applied below for this marker is undone by the
								// matching restore, so it does not carry over to the next marker.
								canvas.save();
								switch (rotation) {
								case Surface.ROTATION_0:
									p.setStrokeWidth(2);
									p.setColor(Color.RED);
									// Red line from the left edge to mid-width at the marker
									// position, then the canvas is rotated 90 degrees around the
									// line's end; the image offsets use its height for x and its
									// width for y to centre it in that rotated frame.
									canvas.drawLine((float) (screenWidth / 2.0), Math.round(markerPos), 0, Math.round(markerPos), p);
									canvas.rotate(90, (float) (screenWidth / 2.0), Math.round(markerPos));
									canvas.drawBitmap(image, (float) (screenWidth / 2.0 - image.getHeight() / 2.0), (float) (markerPos - image.getWidth() / 2.0), p);
									if (show) {
										// Add text
										p.setStrokeWidth(0);

										// Text colour follows the image colour bands: under 2
										// white, under 3.5 green, under 4.5 yellow, under 5.5 red,
										// otherwise magenta.
										if (quakeMagnitudes[n] < 2) {
											p.setColor(Color.WHITE);
										}
										else
											if (quakeMagnitudes[n] >= 2 && quakeMagnitudes[n] < 3.5) {
												p.setColor(Color.GREEN);
											}
											else
												if (quakeMagnitudes[n] >= 3.5 && quakeMagnitudes[n] < 4.5) {
													p.setColor(Color.YELLOW);
												}
												else
													if (quakeMagnitudes[n] >= 4.5 && quakeMagnitudes[n] < 5.5) {
														p.setColor(Color.RED);
													}
													else {
														p.setColor(Color.MAGENTA);
													}
										// Distance in km or in miles
										final String distanceText = unitOfMeasure == 0 ? (int) Math.round(quakeDistances[n]) + "km"
												: (int) Math.round(quakeDistances[n] * 0.621371) + " mi";

										// Stacks distance, magnitude and age away from the marker
										// at 3, 6 and 9 label steps; miles use the factor
										// 0.621371, so 100 km shows as 62 mi.
										canvas.drawText(distanceText, (float) (screenWidth / 2.0), Math.round(markerPos) - degreeDistance * 3, p);
										canvas.drawText("M" + String.valueOf(quakeMagnitudes[n]), (float) (screenWidth / 2.0), Math.round(markerPos) - degreeDistance * 6, p);
										canvas.drawText(String.valueOf(quakeTimeAgo[n]), (float) (screenWidth / 2.0), Math.round(markerPos) - degreeDistance * 9, p);
									}
									break;

								case Surface.ROTATION_90:
									p.setStrokeWidth(2);
									p.setColor(Color.RED);
									// Vertical line from mid-height down to the bottom edge, with
									// the image centred at the marker position on the horizontal
									// midline and the text above it.
									canvas.drawLine(Math.round(markerPos), (float) (screenHeight / 2.0), Math.round(markerPos), screenHeight, p);
									canvas.rotate(0, Math.round(markerPos), (float) (screenHeight / 2.0));
									canvas.drawBitmap(image, (float) (markerPos - image.getWidth() / 2.0), (float) (screenHeight / 2.0 - image.getHeight() / 2.0), p);
									if (show) {
										// Add text

										p.setStrokeWidth(0);

										if (quakeMagnitudes[n] < 2) {
											p.setColor(Color.WHITE);
										}
										else
											if (quakeMagnitudes[n] >= 2 && quakeMagnitudes[n] < 3.5) {
												p.setColor(Color.GREEN);
											}
											else
												if (quakeMagnitudes[n] >= 3.5 && quakeMagnitudes[n] < 4.5) {
													p.setColor(Color.YELLOW);
												}
												else
													if (quakeMagnitudes[n] >= 4.5 && quakeMagnitudes[n] < 5.5) {
														p.setColor(Color.RED);
													}
													else {
														p.setColor(Color.MAGENTA);
													}

										// Distance in km or in miles
										final String distanceText = unitOfMeasure == 0 ? (int) Math.round(quakeDistances[n]) + "km"
												: (int) Math.round(quakeDistances[n] * 0.621371) + " mi";

										canvas.drawText(distanceText, Math.round(markerPos), (float) (screenHeight / 2.0) - degreeDistance * 3, p);
										canvas.drawText("M" + String.valueOf(quakeMagnitudes[n]), Math.round(markerPos), (float) (screenHeight / 2.0) - degreeDistance * 6,
												p);
										canvas.drawText(String.valueOf(quakeTimeAgo[n]), Math.round(markerPos), (float) (screenHeight / 2.0) - degreeDistance * 9, p);
									}
									break;

								case Surface.ROTATION_180:
									p.setStrokeWidth(2);
									p.setColor(Color.RED);
									// Same drawing as ROTATION_0.
									canvas.drawLine((float) (screenWidth / 2.0), Math.round(markerPos), 0, Math.round(markerPos), p);
									canvas.rotate(90, (float) (screenWidth / 2.0), Math.round(markerPos));
									canvas.drawBitmap(image, (float) (screenWidth / 2.0 - image.getHeight() / 2.0), (float) (markerPos - image.getWidth() / 2.0), p);
									if (show) {
										// Add text
										p.setStrokeWidth(0);

										if (quakeMagnitudes[n] < 2) {
											p.setColor(Color.WHITE);
										}
										else
											if (quakeMagnitudes[n] >= 2 && quakeMagnitudes[n] < 3.5) {
												p.setColor(Color.GREEN);
											}
											else
												if (quakeMagnitudes[n] >= 3.5 && quakeMagnitudes[n] < 4.5) {
													p.setColor(Color.YELLOW);
												}
												else
													if (quakeMagnitudes[n] >= 4.5 && quakeMagnitudes[n] < 5.5) {
														p.setColor(Color.RED);
													}
													else {
														p.setColor(Color.MAGENTA);
													}

										// Distance in km or in miles
										final String distanceText = unitOfMeasure == 0 ? (int) Math.round(quakeDistances[n]) + "km"
												: (int) Math.round(quakeDistances[n] * 0.621371) + " mi";

										canvas.drawText(distanceText, (float) (screenWidth / 2.0),
												Math.round(markerPos) - degreeDistance * 3, p);
										canvas.drawText("M" + String.valueOf(quakeMagnitudes[n]), (float) (screenWidth / 2.0),
												Math.round(markerPos) - degreeDistance * 6, p);
										canvas.drawText(String.valueOf(quakeTimeAgo[n]), (float) (screenWidth / 2.0), Math.round(markerPos) - degreeDistance * 9, p);
									}
									break;

								case Surface.ROTATION_270:
									p.setStrokeWidth(2);
									p.setColor(Color.RED);
									// Same drawing as ROTATION_90.
									canvas.drawLine(Math.round(markerPos), (float) (screenHeight / 2.0), Math.round(markerPos), screenHeight, p);
									canvas.rotate(0, Math.round(markerPos), (float) (screenHeight / 2.0));
									canvas.drawBitmap(image, (float) (markerPos - image.getWidth() / 2.0), (float) (screenHeight / 2.0 - image.getHeight() / 2.0), p);
									if (show) {
										// Add text
										p.setStrokeWidth(0);

										if (quakeMagnitudes[n] < 2) {
											p.setColor(Color.WHITE);
										}
										else
											if (quakeMagnitudes[n] >= 2 && quakeMagnitudes[n] < 3.5) {
												p.setColor(Color.GREEN);
											}
											else
												if (quakeMagnitudes[n] >= 3.5 && quakeMagnitudes[n] < 4.5) {
													p.setColor(Color.YELLOW);
												}
												else
													if (quakeMagnitudes[n] >= 4.5 && quakeMagnitudes[n] < 5.5) {
														p.setColor(Color.RED);
													}
													else {
														p.setColor(Color.MAGENTA);
													}

										// Distance in km or in miles
										final String distanceText = unitOfMeasure == 0 ? (int) Math.round(quakeDistances[n]) + "km"
												: (int) Math.round(quakeDistances[n] * 0.621371) + " mi";

										canvas.drawText(distanceText, Math.round(markerPos), (float) (screenHeight / 2.0) - degreeDistance * 3, p);
										canvas.drawText("M" + String.valueOf(quakeMagnitudes[n]), Math.round(markerPos), (float) (screenHeight / 2.0) - degreeDistance * 6,
												p);
										canvas.drawText(String.valueOf(quakeTimeAgo[n]), Math.round(markerPos), (float) (screenHeight / 2.0) - degreeDistance * 9, p);
									}
									break;
								}

								// Undoes this marker's rotation before the next marker is drawn.
								canvas.restore();
								// Only quakes whose text was drawn are marked, and later quakes in
								// this frame check these marks in their gap test.
								if (show) {
									quakeDrawn[n] = true;
								}
							}
						}
					}
				}
			}

			// Posts the finished frame so the overlay shows it.
			overlayHolder.unlockCanvasAndPost(canvas);
		}
		// Cleared in every case, so the next sensor event can start a new draw.
		drawing = false;
	}

	/**
	 * Gets the minutes since.
	 *
	 * @param pEventTime the event time
	 * @return the minutes since
	 */
	private int minutesSince(final String pEventTime) {
		// A null time gives 0 minutes.
		if (pEventTime != null) {

			// Parse the quake time
			Date quakeDate = new Date();

			// On a parse failure the error is logged and quakeDate keeps the moment of the call.
			try {
				quakeDate = dateFormat.parse(pEventTime);

			}
			catch (final ParseException e1) {
				if (e1.getMessage() != null) {
					Log.d("EQN", e1.getMessage());
				}
			}

			// Shift the quake time from the Paris time zone to the default time zone
			final int offsetDiff = parisTimeZone.getOffset(quakeDate.getTime()) - defaultTimeZone.getOffset(quakeDate.getTime());

			// The parser read the string as default-zone time, and subtracting the difference
			// reinterprets it as Paris time. Example: with a UTC default and Paris at +1 h,
			// offsetDiff is 3,600,000 ms, so "12:00" becomes 11:00 UTC.
			quakeDate = new Date(quakeDate.getTime() - offsetDiff);

			// Consider the current time of the device with default TimeZone
			final Date currentTime = new Date();

			// Rounded to the nearest minute; a date in the future gives a negative count.
			return (int) Math.round((currentTime.getTime() - quakeDate.getTime()) / 1000.0 / 60.0);
		}

		return 0;
	}

	/**
	 * Gets the time from now to minutes since.
	 *
	 * @param pEventTime the event time
	 * @return the time from now to minutes since
	 */
	private String timeAgo(final String pEventTime) {

		final int minutes = minutesSince(pEventTime);

		// Under 60 minutes, including negative counts, the value is shown in minutes.
		if (minutes < 60) {
			return String.valueOf(Math.round(minutes)) + getString(R.string.short_minute);
		}
		// Below 1440 minutes the value is shown in rounded hours, so 1439 minutes shows as 24
		// hours and 90 minutes as 2.
		if (minutes < 1440) {
			return String.valueOf(Math.round(minutes / 60.0)) + getString(R.string.short_hour);
		}

		// Rounded days: 2000 minutes is about 1.39 days and shows as 1.
		return String.valueOf(Math.round(minutes / 60.0 / 24.0)) + getString(R.string.short_day);
	}

	/**
	 * Gets the screen height.
	 *
	 * @return the screen height
	 */
	private static int getScreenHeight() {
		// Read from the system display metrics, in pixels for the orientation current at the call.
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Gets the screen width.
	 *
	 * @return the screen width
	 */
	private static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.liveview);

		// Instantiate the azimuth array
		history = new float[15];

		// The zone that the quake date strings are assumed to use.
		parisTimeZone = TimeZone.getTimeZone("Europe/Paris");

		// The default time zone
		defaultTimeZone = TimeZone.getDefault();

		// Date format of the quake date parsing
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		// The quake data, surfaces and sensors are set up only when the intent carries extras.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The longitude and date arrays are indexed with the same n as latitudes, so they must
			// be at least as long.
			quakeLatitudes = extras.getDoubleArray("com.solvono.distquake.latitude_vector");
			final double quakeLongitudes[] = extras.getDoubleArray("com.solvono.distquake.longitude_vector");
			quakeMagnitudes = extras.getDoubleArray("com.solvono.distquake.magnitude_vector");
			quakeProviders = extras.getStringArray("com.solvono.distquake.provider_vector");
			final String quakeDates[] = extras.getStringArray("com.solvono.distquake.date_vector");
			selectedProvider = extras.getString("com.solvono.distquake.selected_provider");
			maxDistance = extras.getInt("com.solvono.distquake.maxdistance");
			minMagnitude = extras.getDouble("com.solvono.distquake.minmagnitude");
			unitOfMeasure = extras.getInt("com.solvono.distquake.unit_of_measure");
			// The origin defaults to latitude 0 and longitude 0 when the extras lack it.
			final float originLatitude = extras.getFloat("com.solvono.distquake.origin_latitude", 0);
			final float originLongitude = extras.getFloat("com.solvono.distquake.origin_longitude", 0);
			// Compute the distance, bearing and age of each quake from the origin
			quakeDistances = new double[quakeLatitudes.length];
			quakeBearings = new double[quakeLatitudes.length];
			quakeTimeAgo = new String[quakeLatitudes.length];
			quakeDrawn = new boolean[quakeLatitudes.length];
			// Distances, bearings and ages are computed once here, so the age text does not change
			// while the view is open.
			for (int n = 0; n < quakeLatitudes.length; n++) {
				quakeDistances[n] = distanceKm(originLatitude, originLongitude, quakeLatitudes[n], quakeLongitudes[n]);
				quakeBearings[n] = bearing(originLatitude, originLongitude, quakeLatitudes[n], quakeLongitudes[n]);
				quakeTimeAgo[n] = timeAgo(quakeDates[n]);
			}

			cameraView = (SurfaceView) findViewById(R.id.CameraView);
			cameraHolder = cameraView.getHolder();
			// This activity is the callback for both holders, so surfaceCreated, surfaceChanged
			// and surfaceDestroyed run for each surface.
			cameraHolder.addCallback(this);
			// Marks the preview surface as secure, which keeps its content out of screenshots and
			// off non-secure displays.
			cameraView.setSecure(true);
			transparentView = (SurfaceView) findViewById(R.id.TransparentView);
			overlayHolder = transparentView.getHolder();
			overlayHolder.addCallback(this);
			// A translucent format plus media-overlay Z order lets the overlay sit above the
			// camera surface and show the preview through its cleared pixels.
			overlayHolder.setFormat(PixelFormat.TRANSLUCENT);
			transparentView.setZOrderMediaOverlay(true);
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();

			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			// Stop listening for sensors after 10 minutes
			if (sensorManager == null) {
				// Without a sensor service, or below without either sensor, no listener is
				// registered and no timeout is posted.
				return;
			}
			final Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			final Sensor myMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			if (myAccelerometer == null || myMagnetometer == null) {
				return;
			}

			// Both sensors report at the UI rate; events are further throttled in onSensorChanged.
			sensorManager.registerListener(this, myMagnetometer, SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_UI);

			// 600000 ms is ten minutes.
			sensorTimeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopSensorsAfterTimeout();
				}
			}, 600000);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor events and drops every pending timeout, so an old timer cannot fire after a
		// later resume.
		sensorManager.unregisterListener(this);
		sensorTimeoutHandler.removeCallbacksAndMessages(null);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Fetches the sensor service again and registers both sensors with a fresh ten-minute
		// timeout.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Stop listening for sensors after 10 minutes
		if (sensorManager == null) {
			return;
		}
		final Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		final Sensor myMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		if (myAccelerometer == null || myMagnetometer == null) {
			return;
		}

		sensorManager.registerListener(this, myMagnetometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_UI);

		sensorTimeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopSensorsAfterResumeTimeout();
			}
		}, 600000);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
	 * .Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.hardware.SensorEventListener#onSensorChanged(android.hardware
	 * .SensorEvent)
	 */
	@Override
	public void onSensorChanged(final SensorEvent event) {
		// The values are cloned because the framework may reuse the event's array.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = event.values.clone();
		}

		// No orientation until both sensors have reported at least once.
		if (accelerometerValues == null || magnetometerValues == null) {
			return;
		}

		final long actualTime = System.currentTimeMillis();
		// Processes an event only if more than 50 ms have passed since the last processed one; the
		// time is updated even when no rotation matrix is found.
		if ((actualTime - lastSensorTime) > 50) {
			final float[] rotationMatrix = new float[9];
			// Returns false when no valid matrix can be built, for example in free fall; the
			// inclination matrix is discarded.
			if (SensorManager.getRotationMatrix(rotationMatrix, new float[9], accelerometerValues, magnetometerValues)) {
				final float[] matrixValues = new float[3];
				// Remaps X and Z so the azimuth follows the direction the back of an upright
				// device points.
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
				SensorManager.getOrientation(rotationMatrix, matrixValues);

				// Azimuth in degrees folded to 0..<360.
				history[index] = ((float) (Math.toDegrees(matrixValues[0]) + 360f)) % 360f;
				if (index < history.length - 1) {
					index++;
				}
				else {
					System.arraycopy(history, 1, history, 0, history.length - 1);
				}
				// Weighted circular mean of the azimuth history, newer values weigh more
				float sinSum = 0;
				float cosSum = 0;
				float weight = 0;
				// Summing sines and cosines averages across north; with weights 1 for 350 and 2
				// for 10 the sums give about 3.4 degrees rather than a value near 180.
				for (int n = 0; n < index; n++) {
					sinSum += (float) Math.sin(Math.toRadians(history[n])) * (1 + n);
					cosSum += (float) Math.cos(Math.toRadians(history[n])) * (1 + n);
					weight = weight + (1 + n);
				}
				// atan2 of the weighted sums gives the mean direction, folded to 0..<360.
				final float azimuth = ((float) (Math.toDegrees(Math.atan2(sinSum / weight, cosSum / weight)) + 360f)) % 360f;
				// Skips the draw if one is in progress, so events do not queue up draws.
				if (!drawing) {
					drawing = true;
					synchronized (cameraHolder) {
						// The azimuth is rounded to whole degrees, matching the one-degree tick
						// steps.
						drawCompass(Math.round(azimuth));
					}
				}
			}
			// Records the time of this processed event for the 50 ms throttle.
			lastSensorTime = actualTime;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.
	 * SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		// Called for either surface; the camera preview is always rebound to the camera holder.
		restartPreview();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.
	 * SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		try {
			// Called once per surface; if opening fails, for example while a camera is already
			// held, the method returns and leaves camera as it was.
			camera = Camera.open();
		}
		catch (final RuntimeException e) {
			return;
		}
		final Camera.Parameters param = camera.getParameters();
		// Flash is kept off while previewing.
		param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int rotation = display.getRotation();
		// Only ROTATION_0 turns the preview by 90 degrees; other rotations keep the default
		// orientation.
		if (rotation == Surface.ROTATION_0) {
			camera.setDisplayOrientation(90);
		}
		camera.setParameters(param);

		/*
		 * Try to start preview
		 */
		try {
			// Binds to the holder that reported creation; restartPreview later rebinds the preview
			// to the camera holder.
			camera.setPreviewDisplay(holder);
			camera.startPreview();

		}
		catch (final IOException e) {
			if (e.getMessage() != null) {
				Log.d("EQN", e.getMessage());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Both surfaces report here; the first releases the camera, if one was opened.
		if (camera != null) {
			// Releasing the camera and clearing the field lets the second callback skip the
			// release and makes restartPreview do nothing.
			camera.release();
			camera = null;
		}

	}

}

package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.locators.Locators;
import com.talrovan.ilo001.model.positions.CurrentPositions;
import com.talrovan.ilo001.model.positions.Position;
import com.talrovan.ilo001.ui.dialog.LocatorDialog;
import com.talrovan.ilo001.ui.legend.LocatorLegend;
import com.talrovan.ilo001.ui.map.MapMarker;
import com.talrovan.ilo001.ui.warning.HistoryWarning;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Activity responsible for displaying the map on the Tracking screen.
 */
public class LocateTabActivity extends Activity implements Observer {

	private static final int LOCATOR_DIALOG_ID = 0;
	private static final int FIND_ALL_PROGRESS_ID = 1;

	private MapView mMapView;
	private UiSettings mUiSettings;
	private List<MapMarker> mMapMarkers;
	private Button mBtnZoom;
	private Button mBtnLocate;
	private LocatorLegend mLegend;
	private ProgressDialog mFindAllProgressDialog;

	private RelativeLayout mRootLayout;
	private HistoryWarning mNotRespondingWarning = null;

	DisplayMetrics displaymetrics;
	int screenWidth;
	private int warningWidth;

	private GoogleMap mGoogleMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locatetabscreen);

		try {

			// Google maps initialization
			// Get all of the latest map data and render it correctly into the
			// map
			MapsInitializer.initialize(this);
		}

		catch (Exception e) {
			// Google Play services may be missing on the device
			// do nothing
		}

		initializeMapView(savedInstanceState);

		// Listens to changes to CurrentPositions and Locators
		Model.getInstance().getCurrentPositions().addObserver(this);
		Locators locatorsToObserve = Model.getInstance().getLocators();
		locatorsToObserve.addObserver(this);

		// Observe all corresponding locators
		Iterator<Integer> it = locatorsToObserve.getLocatorsById().keySet()
				.iterator();
		while (it.hasNext()) {
			Locator loc = locatorsToObserve.getLocatorsById().get(it.next());
			loc.addObserver(this);
		}

		configureLegend();
		configureButtons();
		// Observers are registered before the find-all starts so its progress notifications reach
		// update() and show the dialog.
		plotAllCurrentPositions();

		// Refresh the locations of all locators on start up and display a
		// progress dialog
		Model.getInstance().getLocators().startFindAll(this);

	}

	/**
	 * The map view is removed from the layout in onPause, so it is added back here before being
	 * resumed.
	 */
	@Override
	public void onResume() {

		super.onResume();

		// enables the map system
		if (findViewById(R.id.Locate_MapView) == null) {
			RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout locateTabLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
			locateTabLayout.addView(mMapView, rlparams);
		}

		mMapView.onResume();

		// A re-added map view is drawn above its siblings, so the buttons, legend and warning are
		// raised again.
		mBtnZoom.bringToFront();
		mBtnLocate.bringToFront();
		mLegend.bringToFront();

		if (mNotRespondingWarning != null) {
			mNotRespondingWarning.bringToFront();
		}

	}

	@Override
	public void onPause() {

		// disables the map system
		mMapView.onPause();
		// Removing the map view here is what makes onResume find no Locate_MapView and re-add it.
		RelativeLayout locateTabLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		locateTabLayout.removeView(mMapView);

		super.onPause();

	}

	@Override
	protected void onDestroy() {

		mLegend.onDestroy();
		mMapView.onDestroy();

		// Removes observations
		Model.getInstance().deleteObserver(this);
		Model.getInstance().getLocators().deleteObserver(this);
		Model.getInstance().getCurrentPositions().deleteObserver(this);
		for (Locator loc : Model.getInstance().getLocators().getLocatorsById().values()) {
			loc.deleteObserver(this);
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOCATOR_DIALOG_ID:
			return new LocatorDialog(this);

		case FIND_ALL_PROGRESS_ID:
			// Display a progress dialog
			Locators locs = Model.getInstance().getLocators();
			// Built only once per id; onPrepareDialog refreshes the waiting count each time the
			// dialog is shown again.
			mFindAllProgressDialog = new ProgressDialog(this);
			mFindAllProgressDialog.setCancelable(false);
			mFindAllProgressDialog.setMessage(getString(R.string.LocatorTabScreen_Dialog_PreMessage)
					+ " "
					+ locs.getFindAllWaitingLocatorCount()
					+ " "
					+ getString(R.string.LocatorTabScreen_Dialog_PostMessage));
			return mFindAllProgressDialog;

		default:
			return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case LOCATOR_DIALOG_ID:
			((LocatorDialog) dialog).refresh();
			break;

		case FIND_ALL_PROGRESS_ID:
			Locators locs = Model.getInstance().getLocators();
			((ProgressDialog) dialog).setMessage(getString(R.string.LocatorTabScreen_Dialog_PreMessage)
					+ " "
					+ locs.getFindAllWaitingLocatorCount()
					+ " "
					+ getString(R.string.LocatorTabScreen_Dialog_PostMessage));
			break;
		}
	}

	/**
	 * Show a notification if several locators have not responded.
	 */
	void refreshNotRespondingWarning() {

		// screen width for responsive design
		displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		// set the width for the warning message
		warningWidth = screenWidth - mLegend.getWidth() - 60;

		if (mRootLayout != null) {

			// Get the number of locators not responding
			int nbNotRespondingLocators = 0;
			Locator lTemp;
			for (Iterator<Locator> it = Model.getInstance().getLocators()
					.getLocatorsById().values().iterator(); it.hasNext();) {
				lTemp = it.next();
				// Inactive locators are never counted as not responding.
				if (!lTemp.getFindMe().isUpToDate() && lTemp.isActive()) {
					nbNotRespondingLocators++;
				}
			}

			// Display the warning if required, remove it if necessary
			if (nbNotRespondingLocators == 0) {
				if (mNotRespondingWarning != null) {
					mRootLayout.removeView(mNotRespondingWarning);
					mNotRespondingWarning = null;
				}
			} else {
				final String message = nbNotRespondingLocators + " "
						+ getString(R.string.LocatorTabScreen_NotRespondingWarning);

				if (mNotRespondingWarning == null) {
					mNotRespondingWarning = new HistoryWarning(this, message);
					fadeOutWarning();
				}

				if (mRootLayout.indexOfChild(mNotRespondingWarning) < 0) {
					// On wide screens the warning can wrap its content; narrower screens use the
					// fixed warningWidth so it stays left of the legend.
					if (screenWidth > 550) {
						RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlparams.setMargins(10, 10, 10, 10);
						rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mRootLayout.addView(mNotRespondingWarning, rlparams);
						fadeOutWarning();
					} else {
						RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
								warningWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlparams.setMargins(10, 10, 10, 10);
						rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mRootLayout.addView(mNotRespondingWarning, rlparams);
						fadeOutWarning();
					}
				} else {
					// An already attached warning only gets its text replaced, and its fade is
					// restarted.
					mNotRespondingWarning.refreshMessage(message);
					fadeOutWarning();
				}
			}
		}
	}

	/**
	 * Initialize map view.
	 * 
	 * @param savedInstanceState
	 */
	private void initializeMapView(Bundle savedInstanceState) {

		// Gets the MapView from the XML layout and creates it
		mMapView = (MapView) findViewById(R.id.Locate_MapView);

		mMapView.onCreate(savedInstanceState);

		// May be null when Google Play services are unavailable, in which case the map type and
		// zoom controls are left unset.
		mGoogleMap = mMapView.getMap();

		if (mGoogleMap != null) {

			// set map type to hybrid mode
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			// Gets the UI settings of the map
			mUiSettings = mGoogleMap.getUiSettings();
			// and enable the zoom button
			mUiSettings.setZoomControlsEnabled(true);
		}

		// Must exist before plotAllCurrentPositions and zoomOnPositions, which read it.
		mMapMarkers = new ArrayList<MapMarker>();

	}

	/**
	 * Configure the button to center the map and the button to locate all the
	 * registered locators.
	 */
	private void configureButtons() {
		mBtnZoom = (Button) findViewById(R.id.LocateTabScreen_ZoomButton);
		mBtnZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOnPositions();
			}
		});

		mBtnLocate = (Button) findViewById(R.id.LocateTabScreen_LocateButton);
		mBtnLocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Markers are refreshed straight away from the positions already known, without
				// waiting for the find-all to finish.
				Model.getInstance().getLocators().startFindAll(LocateTabActivity.this);
				refreshCurrentPositions();

			}
		});
	}

	/**
	 * Configure the legend view.
	 */
	private void configureLegend() {

		Log.v("", "Configure Legend");

		// adds the legend at the top right corner of the map
		mRootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		// removes the previous legend if it exists
		if (mRootLayout.findViewWithTag("Legend") != null) {
			// configureLegend runs again after each find-all, so the old legend found by its tag
			// is removed first to avoid stacking legends.
			mRootLayout.removeView(mLegend);
		}

		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.setMargins(10, 10, 10, 10);
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		View.OnClickListener legendOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(LOCATOR_DIALOG_ID);
			}
		};

		mLegend = new LocatorLegend(this, Model.getInstance().getLocators()
				.getLocatorsById().keySet(), legendOnClickListener);
		mLegend.setTag("Legend");
		mRootLayout.addView(mLegend, rlparams);

	}

	/**
	 * Plot all current positions stored in the Model.
	 */
	private void plotAllCurrentPositions() {
		if (mMapView != null && mGoogleMap != null) {
			// Map markers are only touched on the UI thread; this is also reached from Model
			// notifications.
			Runnable plotAll = new Runnable() {
				@Override
				public void run() {
					String message;
					MapMarker mapMarker;

					// Clear all markers, if any
					if (mMapMarkers.size() != 0) {
						mGoogleMap.clear();
						mMapMarkers.clear();
					}

					Map<Integer, Position> currentPositionMap = Model.getInstance()
							.getCurrentPositions().getCurrentPositionByLocatorId();

					// Add all current positions retrieved earlier
					Iterator<Integer> itLocator = currentPositionMap.keySet()
							.iterator();
					while (itLocator.hasNext()) {
						Integer locatorIdKey = itLocator.next();
						// Every locator id that has a current position is expected to be present
						// in Locators.
						Locator loc = Model.getInstance().getLocators()
								.getLocatorsById().get(locatorIdKey);

						if (loc.isActive()) { // only add active locators

							Position position = currentPositionMap
									.get(locatorIdKey);
							// The current flag is set from the locator's up-to-date state before
							// the marker is built from this position's icon.
							position.setCurrent(loc.getFindMe().isUpToDate(),
									LocateTabActivity.this);

							// A beacon reported as the string "null" means none, so the title is
							// the locator name alone; otherwise it is "name / beacon".
							if (!position.getBeacon().equals("null")) {
								message = Model
										.getInstance()
										.getLocators()
										.getLocatorsById()
										.get(position.getLocatorId())
										.getName()
										+ " / " + position.getBeacon();
							} else {
								message = Model
										.getInstance()
										.getLocators()
										.getLocatorsById()
										.get(position.getLocatorId())
										.getName();
							}

							Marker m = mGoogleMap.addMarker(new MarkerOptions().position(position.getPoint())
									.icon(BitmapDescriptorFactory.fromResource(position.getIcon())).title(message)
									.snippet(position.getTimeString()).draggable(false)
							);
							mapMarker = new MapMarker(locatorIdKey, m, position);
							mMapMarkers.add(mapMarker);
						}
					}
					zoomOnPositions();
				}
			};
			runOnUiThread(plotAll);
		}
	}

	/**
	 * Refreshes the current positions.
	 */
	protected void refreshCurrentPositions() {
		// Without Google Play services there is no map to draw on.
		if (mGoogleMap == null) {
			return;
		}

		Runnable refreshPositions = new Runnable() {
			@Override
			public void run() {
				String message;

				// Go through all markers and find difference between current
				// markers and current positions

				// From last to lowest marker to remove starting from the end of
				// the list
				for (int i = mMapMarkers.size() - 1; i >= 0; i--) {
					Position lTempPosition = mMapMarkers.get(i).getPosition();
					Position p = Model.getInstance().getCurrentPositions()
							.getCurrentPositionByLocatorId()
							.get(lTempPosition.getLocatorId());
					Locator loc = Model.getInstance().getLocators()
							.getLocatorsById().get(lTempPosition.getLocatorId());

					// either current position does not exist or locator is
					// not active
					if (p == null || !loc.isActive()) {

						// remove marker
						mMapMarkers.get(i).getMarker().remove();
						mMapMarkers.remove(i);

					} else {

						// if locator changed not responding / ok
						if (loc.getFindMe().isUpToDate() != lTempPosition
								.isCurrent()) {

							// remove out-of-date position from the map
							p.setCurrent(loc.getFindMe().isUpToDate(), LocateTabActivity.this);
							mMapMarkers.get(i).getMarker().remove();
							if (!p.getBeacon().equals("null")) {
								message = Model
										.getInstance()
										.getLocators()
										.getLocatorsById()
										.get(p.getLocatorId()).getName()
										+ " / " + p.getBeacon();
							} else {
								message = Model.getInstance().getLocators()
										.getLocatorsById()
										.get(p.getLocatorId()).getName();
							}

							// refresh the current position on the map
							Marker m = mGoogleMap.addMarker(new MarkerOptions().position(p.getPoint())
											.icon(BitmapDescriptorFactory.fromResource(p.getIcon())).title(message)
											.snippet(p.getTimeString())
											.draggable(false));

							// replace the marker
							mMapMarkers.get(i).setMarker(m);
							mMapMarkers.get(i).setPosition(p);

						} else {
							// if position out of date
							if (!p.equals(lTempPosition)) {
								// remove out-of-date position from the map
								mMapMarkers.get(i).getMarker().remove();

								if (!p.getBeacon().equals("null")) {
									message = Model
											.getInstance()
											.getLocators()
											.getLocatorsById()
											.get(p.getLocatorId()).getName()
											+ " / " + p.getBeacon();
								} else {
									message = Model
											.getInstance()
											.getLocators()
											.getLocatorsById()
											.get(p.getLocatorId()).getName();
								}

								// refresh the current position on the map
								Marker m = mGoogleMap.addMarker(new MarkerOptions().position(p.getPoint())
										.icon(BitmapDescriptorFactory.fromResource(p.getIcon()))
												.title(message)
												.snippet(p.getTimeString()).draggable(false));
										
								// replace the marker
								mMapMarkers.get(i).setMarker(m);
								mMapMarkers.get(i).setPosition(p);
							}
						}
					}
				}

				// Add all new marker
				Iterator<Integer> it = Model.getInstance()
						.getCurrentPositions().getCurrentPositionByLocatorId()
						.keySet().iterator();
				while (it.hasNext()) {
					Integer index = it.next();
					Locator loc = Model.getInstance().getLocators()
							.getLocatorsById().get(index);
					Position lPosition;

					if (loc.isActive()) {
						lPosition = Model.getInstance().getCurrentPositions()
								.getCurrentPositionByLocatorId().get(index);
						boolean marked = false;

						// A position counts as already plotted when it equals the Position held by
						// any existing MapMarker.
						for (int i = 0; i < mMapMarkers.size(); i++) {
							if (mMapMarkers.get(i).getPosition()
									.equals(lPosition)) {
								marked = true;
							}
						}

						if (lPosition != null) {
							if (!marked) {
								lPosition.setCurrent(loc.getFindMe()
										.isUpToDate(), LocateTabActivity.this);

								if (!lPosition.getBeacon().equals("null")) {
									message = Model
											.getInstance()
											.getLocators()
											.getLocatorsById()
											.get(lPosition.getLocatorId())
											.getName()
											+ " / " + lPosition.getBeacon();
								} else {
									message = Model
											.getInstance()
											.getLocators()
											.getLocatorsById()
											.get(lPosition.getLocatorId())
											.getName();
								}

								Marker m = mGoogleMap.addMarker(new MarkerOptions().position(lPosition.getPoint())
												.icon(BitmapDescriptorFactory.fromResource(lPosition.getIcon()))
												.title(message)
												.snippet(lPosition.getTimeString())
												.draggable(false)
												);
										
								MapMarker newMapMarker = new MapMarker(index, m,
										lPosition);
								mMapMarkers.add(newMapMarker);

							}
						}
					}
				}

				zoomOnPositions();
			}
		};
		runOnUiThread(refreshPositions);
	}

	/**
	 * Zoom on last current residents positions
	 */
	protected void zoomOnPositions() {
		// LatLngBounds.Builder.build() throws when nothing was included, so an empty marker list
		// skips the zoom.
		if (mMapMarkers.size() != 0) {
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			for (int i = 0; i < mMapMarkers.size(); i++) {
				b = b.include(mMapMarkers.get(i).getMarker().getPosition());
			}
			final LatLngBounds bounds = b.build();
			try {
				// Fits all markers with 100 px padding, then zooms out four more levels.
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				mGoogleMap.moveCamera(CameraUpdateFactory.zoomBy(-4.0f));
			} catch (Exception e) {
				// First time zoom failed because the map was not ready
				if (mMapView.getViewTreeObserver().isAlive()) {
					// Listener when the map is ready
					mMapView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											// Removed first so the camera is moved only once, not
											// on every later layout.
											mMapView.getViewTreeObserver()
													.removeGlobalOnLayoutListener(
															this);
											mGoogleMap
													.moveCamera(CameraUpdateFactory
															.newLatLngBounds(
																	bounds, 100));
										}
									});
				}
			}
		}
	}

	/*
	 * Theses functions listen and manager every changes in Model
	 */
	@Override
	public void update(final Observable observable, final Object argument) {

		if (observable instanceof CurrentPositions) {
			// refreshCurrentPositions posts its own work to the UI thread, so it can be called
			// from any notifying thread.
			refreshCurrentPositions();
		}

		if (observable instanceof Locators) {

			final Locators locatorsObservable = (Locators) observable;

			// One of the locator has been created / modified / removed / added
			if (argument != null && argument instanceof Locator) {
				refreshCurrentPositions();
				// Adds the observer for this new locator
				Locator lLocator = (Locator) argument;
				// Observing the new locator makes its own changes reach the Locator branch below.
				lLocator.addObserver(this);
			}

			// Find all has started or finished
			if (locatorsObservable.hasFindAllInProgressChanged()) {
				if (locatorsObservable.isFindAllInProgress()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(FIND_ALL_PROGRESS_ID);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Once the find-all is over, the warning, markers and legend are all
							// rebuilt from the final locator states.
							dismissDialog(FIND_ALL_PROGRESS_ID);
							refreshNotRespondingWarning();
							refreshCurrentPositions();
							configureLegend();
						}
					});
				}
			}

			// number of waiting locators has changed
			if (locatorsObservable.hasFindAllWaitingLocatorCountChanged()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Relies on mFindAllProgressDialog having been created by
						// showDialog(FIND_ALL_PROGRESS_ID).
						if (locatorsObservable
								.getFindAllWaitingLocatorCount() == 0) {
							mFindAllProgressDialog
									.setMessage(getString(R.string.LocatorTabScreen_Dialog_RefreshingLocations));
						} else {
							mFindAllProgressDialog
									.setMessage(getString(R.string.LocatorTabScreen_Dialog_PreMessage)
											+ " "
											+ locatorsObservable
													.getFindAllWaitingLocatorCount()
											+ " "
											+ getString(R.string.LocatorTabScreen_Dialog_PostMessage));
						}
					}
				});
			}

			// number of locators that are up-to-date changed
			if (locatorsObservable.hasFindAllUpToDateCountChanged()) {

				// While a find-all runs, the refresh is left to the end-of-find-all branch above.
				if (!locatorsObservable.isFindAllInProgress()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							refreshNotRespondingWarning();
							refreshCurrentPositions();
						}
					});
				}
			}
		}

		if (observable instanceof Locator) {
			// A locator may notify from an operation's thread; the views change on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshCurrentPositions();
					refreshNotRespondingWarning();
				}
			});
		}
	}

	/**
	 * Fades out the warning.
	 */
	private void fadeOutWarning() {

		// The warning stays fully visible for 3 seconds and then fades over the next 3 seconds.
		Animation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(3000); // Fade lasts 3 seconds
		fade.setStartOffset(3000); // Delay of 3 seconds

		AnimationSet animation = new AnimationSet(false); // create animation
															// set
		animation.addAnimation(fade);
		mNotRespondingWarning.setAnimation(animation);
		// Marked invisible so it stays hidden once the fade ends; the attached animation keeps it
		// drawn until then.
		mNotRespondingWarning.setVisibility(RelativeLayout.INVISIBLE);
	}

}

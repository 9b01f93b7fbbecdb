/*
 * Shows the position history on a Google Maps view, drawing positions as markers and paths as
 * coloured two-point polylines, for active locators only, and lets the user choose the from and to
 * bounds of the range. On creation it sets up the map, the legend and the buttons, registers as an
 * observer of the model's position history and plots the whole history once. After that, each
 * history notification applies only the removed and inserted positions and paths, then redraws the
 * map from the kept lists. Range edits run as a chain of dialogs, date then time, on local copies
 * of the two bounds. Those copies are written to the model only when from is strictly before to,
 * and a blocking refresh of all data follows. Two overlay warnings, one for no positions and one
 * for history beyond the allowed range, are shown and hidden as the marker count changes, and they
 * fade out after a few seconds.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.positions.LocatorPath;
import com.talrovan.ilo001.model.positions.Position;
import com.talrovan.ilo001.model.positions.PositionHistory;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.ui.dialog.LocatorDialog;
import com.talrovan.ilo001.ui.legend.LocatorLegend;
import com.talrovan.ilo001.ui.map.MapMarker;
import com.talrovan.ilo001.ui.map.MapPath;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

/**
 * Implements Observer only to react to the model's PositionHistory; update ignores any other
 * observable.
 */
public class HistoryTabActivity extends Activity implements Observer {

	/**
	 * Ids handed to showDialog. onCreateDialog builds each dialog once per id and onPrepareDialog
	 * refreshes it on every showing, so the values only need to be distinct.
	 */
	private static final int LOCATOR_DIALOG_ID = 0;
	private static final int TO_CURRENT_DATE_DIALOG_ID = 3;
	private static final int FROM_DATE_DIALOG_ID = 1;

	private static final int FROM_TIME_DIALOG_ID = 2;
	private static final int TO_DATE_DIALOG_ID = 4;
	private static final int TO_TIME_DIALOG_ID = 5;
	private static final int ERROR_DIALOG_ID = 6;

	private Button mBtnZoom;
	private Button mBtnFromTime;
	private Button mBtnToTime;

	/**
	 * Working copies of the model's range bounds. The pickers edit them, and they are written back
	 * to the position history only after the from-before-to check passes; a rejected edit is
	 * undone by cloning the model's value again.
	 */
	private Calendar mFromDate;
	private Calendar mToDate;

	private MapView mMapView;
	private GoogleMap mGoogleMap;
	private RelativeLayout mRootLayout;
	private UiSettings mUiSettings;

	/**
	 * Mirror what is drawn on the map, one entry per active-locator marker or path. They drive the
	 * incremental updates, the zoom bounds and the full redraw in refreshMapIcons.
	 */
	private List<MapMarker> mMapMarkers;
	private List<MapPath> mMapPaths;
	private LocatorLegend mLegend;

	private HistoryWarning mNoPositionWarning = null;
	private HistoryWarning mTooManyPositionsWarning = null;
	/**
	 * True while the too-many-positions warning has been added and not yet removed, so the same
	 * view is not shown twice.
	 */
	private boolean mTooManyPositionsWarningFlag = false;

	private ProgressDialog mRefreshProgressDialog;

	/**
	 * Recomputed on each warning display to size the warning to the screen width left beside the
	 * legend.
	 */
	DisplayMetrics displaymetrics;
	int screenWidth;
	private int warningWidth;

	/*
	 * Initialization
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.historytabscreen);

		// The Maps library has to be initialized before factories such as BitmapDescriptorFactory
		// are used; a failure here is swallowed and setup goes on.
		try {
			MapsInitializer.initialize(this);
		} catch (Exception e) {
		}

		initializeMapView(savedInstanceState);

		// From here on every PositionHistory change reaches update, which applies only the
		// differences.
		Model.getInstance().getPositionHistory().addObserver(this);

		// configureLegend must run before the first plot because the warnings read mRootLayout and
		// the legend width. During onCreate the legend is not yet laid out, so its width reads as
		// zero and a warning then spans the screen width minus 60 pixels.
		configureLegend();
		configureButtons();
		plotAllPositionHistory();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cloned so that picker edits change only the local copies; the model's bounds move only
		// through setFromDate or setToDate after validation.
		mToDate = (Calendar) Model.getInstance().getPositionHistory()
				.getToDate().clone();
		mFromDate = (Calendar) Model.getInstance().getPositionHistory()
				.getFromDate().clone();

		// onPause detaches the map view, so it is re-added when it is not found in the hierarchy.
		// On the first resume after onCreate it is still attached from the layout and is left in
		// place.
		if (findViewById(R.id.History_MapView) == null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			((RelativeLayout) findViewById(R.id.relativeLayout)).addView(
					mMapView, params);
		}

		mMapView.onResume();

		// A re-added map view sits last in the layout and so draws above the buttons, the legend
		// and any warnings; raising them again keeps them on top.
		mBtnFromTime.bringToFront();
		mBtnToTime.bringToFront();
		mBtnZoom.bringToFront();
		mLegend.bringToFront();

		if (mNoPositionWarning != null) {
			mNoPositionWarning.bringToFront();
		}

		if (mTooManyPositionsWarning != null) {
			mTooManyPositionsWarning.bringToFront();
		}
	}

	@Override
	public void onPause() {
		// The map view is paused first, then detached; onResume attaches it again.
		mMapView.onPause();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		layout.removeView(mMapView);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Unregistering stops the model from calling update on a destroyed activity whose map and
		// views are gone.
		mLegend.onDestroy();
		mMapView.onDestroy();
		Model.getInstance().getPositionHistory().deleteObserver(this);
		Model.getInstance().deleteObserver(this);
		Model.getInstance().getLocators().deleteObserver(this);
		super.onDestroy();
	}

	/*
	 * Dialogs
	 */

	@Override
	public Dialog onCreateDialog(int id) {
		// Activity's default returns null for these ids, so each case builds its dialog. The
		// framework keeps it, and later showings go through onPrepareDialog only.
		Dialog dialog = super.onCreateDialog(id);

		if (dialog == null) {
			switch (id) {
			case LOCATOR_DIALOG_ID:
				dialog = new LocatorDialog(this);
				break;
			case FROM_DATE_DIALOG_ID:
				// Seeds come from the local from bound. DatePicker months, like Calendar.MONTH,
				// start at zero, so the values pass straight through.
				dialog = new DatePickerDialog(this, mFromDateSetListener,
						mFromDate.get(Calendar.YEAR),
						mFromDate.get(Calendar.MONTH),
						mFromDate.get(Calendar.DAY_OF_MONTH));
				break;
			case FROM_TIME_DIALOG_ID:
				dialog = new TimePickerDialog(this, mFromTimeSetListener,
						mFromDate.get(Calendar.HOUR_OF_DAY),
						mFromDate.get(Calendar.MINUTE), Model.getInstance()
								.getUserPreferences().doUse24hFormat());
				break;
			case TO_CURRENT_DATE_DIALOG_ID:
				// Asks whether the end of the range should follow the current time or be picked by
				// hand.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(
						R.string.HistoryTabScreen_Dialog_CurrentTime,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Current time chosen: the model is switched to track now, the
								// local copy picks up the model's resulting to date, and the data
								// is reloaded. A model that already tracks now is only reloaded.
								if (!Model.getInstance().getPositionHistory()
										.isToCurrentDate()) {
									Model.getInstance().getPositionHistory()
											.setToCurrentDate(true);
									mToDate = (Calendar) Model.getInstance()
											.getPositionHistory().getToDate().clone();
								}
								refreshPositions();
							}
						});

				builder.setNegativeButton(
						R.string.HistoryTabScreen_Dialog_SpecifyTime,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Manual end chosen: tracking is turned off before the picker
								// opens. The date picker then leads on to the time picker through
								// mToDateSetListener.
								if (Model.getInstance().getPositionHistory()
										.isToCurrentDate()) {
									Model.getInstance().getPositionHistory()
											.setToCurrentDate(false);
								}
								showDialog(TO_DATE_DIALOG_ID);
							}
						});

				builder.setTitle(R.string.HistoryTabScreen_Dialog_ToCurrentDateTitle);

				dialog = builder.create();
				break;
			case TO_DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, mToDateSetListener,
						mToDate.get(Calendar.YEAR), mToDate.get(Calendar.MONTH),
						mToDate.get(Calendar.DAY_OF_MONTH));
				break;
			case TO_TIME_DIALOG_ID:
				dialog = new TimePickerDialog(this, mToTimeSetListener,
						mToDate.get(Calendar.HOUR_OF_DAY),
						mToDate.get(Calendar.MINUTE), Model.getInstance()
								.getUserPreferences().doUse24hFormat());
				break;
			case ERROR_DIALOG_ID:
				AlertDialog.Builder errorbuilder = new AlertDialog.Builder(
						this);

				errorbuilder.setTitle(R.string.HistoryTabScreen_Dialog_ErrorTitle);
				errorbuilder.setMessage(R.string.HistoryTabScreen_Dialog_ErrorMessage);
				errorbuilder.setNeutralButton(
						R.string.StandardButton_Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				dialog = errorbuilder.create();
				break;
			}
		}

		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Cached dialogs keep the values they were created with, so each showing reloads the
		// locator list or resets the picker and its title to the current local bound.
		switch (id) {
		case LOCATOR_DIALOG_ID:
			((LocatorDialog) dialog).refresh();
			break;
		case FROM_DATE_DIALOG_ID:
			((DatePickerDialog) dialog)
					.setTitle(R.string.HistoryTabScreen_Dialog_FromDateTitle);
			((DatePickerDialog) dialog).updateDate(
					mFromDate.get(Calendar.YEAR),
					mFromDate.get(Calendar.MONTH),
					mFromDate.get(Calendar.DAY_OF_MONTH));
			break;
		case FROM_TIME_DIALOG_ID:
			((TimePickerDialog) dialog)
					.setTitle(R.string.HistoryTabScreen_Dialog_FromTimeTitle);
			((TimePickerDialog) dialog).updateTime(
					mFromDate.get(Calendar.HOUR_OF_DAY),
					mFromDate.get(Calendar.MINUTE));
			break;
		case TO_CURRENT_DATE_DIALOG_ID:
			dialog.setTitle(R.string.HistoryTabScreen_Dialog_ToCurrentDateTitle);
			break;
		case TO_DATE_DIALOG_ID:
			((DatePickerDialog) dialog)
					.setTitle(R.string.HistoryTabScreen_Dialog_ToDateTitle);
			((DatePickerDialog) dialog).updateDate(
					mToDate.get(Calendar.YEAR), mToDate.get(Calendar.MONTH),
					mToDate.get(Calendar.DAY_OF_MONTH));
			break;
		case TO_TIME_DIALOG_ID:
			((TimePickerDialog) dialog)
					.setTitle(R.string.HistoryTabScreen_Dialog_ToTimeTitle);
			((TimePickerDialog) dialog).updateTime(
					mToDate.get(Calendar.HOUR_OF_DAY),
					mToDate.get(Calendar.MINUTE));
			break;
		}
	}

	/*
	 * User interaction
	 */

	/**
	 * Displays a warning that indicates that no position is available.
	 */
	private void displayNoPositionWarning() {
		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;

		// Worked example: a 1080-pixel screen and a 300-pixel legend give 720 pixels, leaving room
		// for the 10-pixel margins beside the legend.
		warningWidth = screenWidth - mLegend.getWidth() - 60;

		// The warning view is built once and reused; later calls only add it to the layout again.
		if (mNoPositionWarning == null) {
			mNoPositionWarning = new HistoryWarning(this,
					R.string.HistoryTabScreen_NoPositionWarning);

			fadeOutWarning(mNoPositionWarning);
		}

		// Pinned top-left, opposite the legend, which is aligned top-right.
		if (mRootLayout != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					warningWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			mRootLayout.addView(mNoPositionWarning, params);
			// The fade is applied again on each addition, so the warning shows for its few seconds
			// every time.
			fadeOutWarning(mNoPositionWarning);
		}
	}

	/**
	 * Hide the warning that indicates that no position is available.
	 */
	private void hideNoPositionWarning() {
		// Removing keeps the view in its field, so a later display adds the same object again.
		if (mRootLayout != null && mNoPositionWarning != null) {
			mRootLayout.removeView(mNoPositionWarning);
		}
	}

	/**
	 * Same sizing, placement and fade as the no-position warning, with its own reusable view;
	 * callers track whether it is shown through mTooManyPositionsWarningFlag.
	 */
	private void displayTooManyPositionsWarning() {
		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;

		warningWidth = screenWidth - mLegend.getWidth() - 60;

		if (mTooManyPositionsWarning == null) {
			mTooManyPositionsWarning = new HistoryWarning(this,
					R.string.HistoryTabScreen_TooManyPositionsWarning);
			fadeOutWarning(mTooManyPositionsWarning);
		}

		if (mRootLayout != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					warningWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			mRootLayout.addView(mTooManyPositionsWarning, params);

			fadeOutWarning(mTooManyPositionsWarning);
		}
	}

	private void hideTooManyPositionsWarning() {
		if (mRootLayout != null && mTooManyPositionsWarning != null) {
			mRootLayout.removeView(mTooManyPositionsWarning);
		}
	}

	/**
	 * Configure the mapview widget
	 * 
	 * @param savedInstanceState
	 *            The bundle which contains all the saved mapview instance.
	 */
	private void initializeMapView(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.History_MapView);
		mMapView.onCreate(savedInstanceState);

		// getMap can return null. Then no map settings are applied, and plotAllPositionHistory and
		// update skip all drawing because they test mGoogleMap.
		mGoogleMap = mMapView.getMap();
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mUiSettings = mGoogleMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(true);
		}

		// Created here, before any plot or update, since both fill and read these lists.
		mMapMarkers = new ArrayList<MapMarker>();
		mMapPaths = new ArrayList<MapPath>();
	}

	private void configureButtons() {
		mBtnZoom = (Button) findViewById(R.id.LocateAndHistoryTabScreen_ZoomButton);
		mBtnZoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomOnPositions();
			}
		});

		mBtnFromTime = (Button) findViewById(R.id.HistoryTabScreen_FromTimeButton);
		mBtnFromTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The from bound is edited as a date picker followed by a time picker, chained
				// through mFromDateSetListener.
				showDialog(FROM_DATE_DIALOG_ID);
			}
		});

		mBtnToTime = (Button) findViewById(R.id.HistoryTabScreen_ToTimeButton);
		mBtnToTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The to bound first goes through the current-time question, which either reloads
				// at once or opens the date picker.
				showDialog(TO_CURRENT_DATE_DIALOG_ID);
			}
		});

		// getDisplayLanguage names the language in the default locale, so a French locale yields a
		// name starting with fr, and the two date buttons get a smaller 13-size text.
		if (Locale.getDefault().getDisplayLanguage().startsWith("fr")) {
			mBtnToTime.setTextSize(13.0f);
			mBtnFromTime.setTextSize(13.0f);
		}
	}

	private void configureLegend() {
		// Configure the legend indicating the available locators
		mRootLayout = ((RelativeLayout) findViewById(R.id.relativeLayout));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(LOCATOR_DIALOG_ID);
			}

		};

		// The legend lists every known locator id. Tapping it opens the locator dialog, which is
		// refreshed each time it is shown.
		mLegend = new LocatorLegend(this, Model.getInstance().getLocators()
				.getLocatorsById().keySet(), listener);
		mRootLayout.addView(mLegend, params);
	}

	/*
	 * Map refreshing
	 */

	/**
	 * Refreshes the positions using the server data. To keep UI consistency,
	 * this operation is synchronous. It executed on the UI thread and locks the
	 * UI for this amount of time. Please make sure that the server is
	 * responding in a reasonable time before calling this method.
	 * 
	 * This method should not be used in a callback, as it will block the UI
	 * thread.
	 */
	private void refreshPositions() {
		// Stops the automatic refresh OSD widget
		Model.getInstance().stopAutomaticRefresh();

		// Display a message box that indicates that refresh is running
		mRefreshProgressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it; it closes only when operationDidComplete
		// dismisses it.
		mRefreshProgressDialog.setCancelable(false);
		mRefreshProgressDialog
				.setMessage(getString(R.string.HistoryTabScreen_Dialog_RefreshingPositions));
		mRefreshProgressDialog.show();

		// TODO : gérer la défaillance du serveur

		// Creates and executes the refresh all operation synchronously.
		Operation op = OperationCreator.createRefreshAllOperation(this,
				getClass().getSimpleName());
		op.setOperationDelegate(new OperationDelegate() {

			@Override
			public void operationDidFail(Operation operation, Throwable reason) {
				// TODO gérer la défaillance de la synchronisation à
				// l'historique.
			}

			@Override
			public void operationDidComplete(Operation operation,
					Boolean succeeded) {
				// Dismiss the progress dialog that indicates that the data is
				// being refreshed and restarts the OSD automatic refresh
				// widget
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mRefreshProgressDialog.dismiss();
					}
				});
				// Restarted after the dismissal is posted, pairing with the stop of automatic
				// refresh at the start of this method.
				Model.getInstance()
						.startAutomaticRefresh(HistoryTabActivity.this, false);
			}
		});
		// Callers are dialog listeners, so this call runs on the UI thread.
		op.executeSynchrone();
	}

	protected void zoomOnPositions() {
		// checks there are markers.
		if (mMapMarkers.size() == 0) {
			return;
		}

		// Creates a map bounds builder that includes all the markers to include
		// into the zoomed area.
		LatLngBounds.Builder builder = null;

		// The builder is created on the first marker; with a single marker the bounds collapse to
		// that one point.
		for (int i = 0; i < mMapMarkers.size(); i++) {
			if (builder == null) {
				builder = new LatLngBounds.Builder()
						.include(mMapMarkers.get(i).getMarker().getPosition());
			} else {
				builder.include(mMapMarkers.get(i).getMarker().getPosition());
			}
		}

		final LatLngBounds bounds = builder.build();

		try {
			// 100 is the padding in pixels kept between the bounds and the map edges.
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					100));
		} catch (Exception e) {
			// The map has no size yet: zoom once it has been laid out.
			if (mMapView.getViewTreeObserver().isAlive()) {
				// The listener removes itself on its first call, so the deferred zoom runs once
				// with the bounds computed now, not with markers added later.
				mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								mMapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								mGoogleMap.moveCamera(CameraUpdateFactory
										.newLatLngBounds(bounds, 100));
							}
						});
			}
		}
	}

	private void plotAllPositionHistory() {
		// Without a GoogleMap nothing is drawn and no warning is shown.
		if (mGoogleMap != null) {
			// runOnUiThread runs the body at once when called from the UI thread, as from
			// onCreate, and posts it otherwise.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Clearing the map and both lists keeps the lists in step with what is drawn
					// before the full history is plotted again.
					if (mMapMarkers.size() != 0 || mMapPaths.size() != 0) {
						mGoogleMap.clear();
						mMapMarkers.clear();
						mMapPaths.clear();
					}

					Map<Integer, NavigableMap<Calendar, LocatorPath>> allLocatorPaths = Model
							.getInstance().getPositionHistory()
							.getPathsByLocatorId();

					Iterator<Integer> locatorIdIterator = allLocatorPaths
							.keySet().iterator();

					NavigableMap<Calendar, LocatorPath> paths;
					Iterator<Calendar> dateIterator;
					LocatorPath path;
					Polyline mapPolyline;
					MapPath mapPath;

					while (locatorIdIterator.hasNext()) {
						paths = allLocatorPaths.get(locatorIdIterator.next());

						dateIterator = paths.keySet().iterator();

						while (dateIterator.hasNext()) {
							path = paths.get(dateIterator.next());

							// Only paths of active locators are drawn. Each locator id in the
							// history must be present in the model's locator map, since the lookup
							// result is dereferenced directly.
							if (Model.getInstance().getLocators()
									.getLocatorsById()
									.get(path.getLocatorId()).isActive()) {
								// Each path is a single two-point segment, 5 pixels wide, in the
								// path's own colour.
								mapPolyline = mGoogleMap.addPolyline(new PolylineOptions()
										.add(path.getStartPoint())
										.add(path.getEndPoint())
										.width(5)
										.color(path.getColor()));
										
								mapPath = new MapPath(path.getLocatorId(), mapPolyline, path);
								mMapPaths.add(mapPath);
							}
						}
					}

					// Positions of all locators are flattened into one list, each locator's in the
					// order of its date keys.
					List<Position> positions = new ArrayList<Position>();
					Map<Integer, NavigableMap<Calendar, Position>> allPositions = Model
							.getInstance().getPositionHistory()
							.getPositionsByLocatorId();
					locatorIdIterator = allPositions.keySet().iterator();

					while (locatorIdIterator.hasNext()) {
						positions.addAll(allPositions.get(
								locatorIdIterator.next()).values());
					}

					String title;
					Marker marker;
					MapMarker mapMarker;
					for (int i = 0; i < positions.size(); i++) {
						if (Model.getInstance().getLocators()
								.getLocatorsById()
								.get(positions.get(i).getLocatorId()).isActive()) {
							Log.v("Position History", positions.get(i)
									.getBeacon());
							// When the beacon text is the string "null" the title is the locator
							// name alone; otherwise the beacon is appended after " / ".
							if (!positions.get(i).getBeacon().equals("null")) {
								title = Model.getInstance().getLocators()
										.getLocatorsById()
										.get(positions.get(i).getLocatorId())
										.getName()
										+ " / "
										+ positions.get(i).getBeacon();
							} else {
								title = Model.getInstance().getLocators()
										.getLocatorsById()
										.get(positions.get(i).getLocatorId())
										.getName();
							}

							// The snippet shows the position's time string, and markers cannot be
							// dragged.
							marker = mGoogleMap.addMarker(new MarkerOptions()
									.position(positions.get(i).getPoint())
									.icon(BitmapDescriptorFactory
											.fromResource(positions.get(i)
													.getIcon()))
									.title(title)
									.snippet(positions.get(i).getTimeString())
									.draggable(false));

							mapMarker = new MapMarker(positions.get(i)
									.getLocatorId(), marker, positions.get(i));
							mMapMarkers.add(mapMarker);
						}
					}

					// Checks whether positions are available.
					if (mMapMarkers.size() != 0) {
						// Checks if at least one active locator exceeds the
						// maximum position history range.
						// For each locator, we check if it contains more
						// position history and if it is active.
						// If yes, we display the warning.
						Map<Integer, Boolean> activeHistoryExceedByLocatorId = new TreeMap<Integer, Boolean>();
						Map<Integer, Boolean> historyExceedByLocatorId = Model.getInstance()
								.getPositionHistory()
								.getHistoryExceedByLocatorId();
						Integer currentLocatorId;

						for (Map.Entry<Integer, Boolean> entry : historyExceedByLocatorId
								.entrySet()) {

							currentLocatorId = entry.getKey();

							activeHistoryExceedByLocatorId
									.put(currentLocatorId, entry
											.getValue()
											&& Model.getInstance()
													.getLocators()
													.getLocatorsById()
													.get(currentLocatorId)
													.isActive());
						}

						// The flag stops a second addition of the same warning view when the full
						// plot runs again.
						if (activeHistoryExceedByLocatorId.containsValue(true)
								&& !mTooManyPositionsWarningFlag) {
							displayTooManyPositionsWarning();
							mTooManyPositionsWarningFlag = true;
						}

						// Zooms to fit the markers; paths alone do not count as positions here.
						zoomOnPositions();
					} else {
						// No marker of an active locator was drawn, even if paths were.
						displayNoPositionWarning();
					}

				}
			});
		}
	}

	/**
	 * Refreshes the position history.
	 */
	private void refreshPositionHistory() {
		// We store the last position history state. We need to make a copy
		// of this state and store it into a local variable to keep data
		// recoverable once the run method has been executed. Otherwise, the
		// data in the position history will be outdated.
		final PositionHistory positionHistory = Model.getInstance()
				.getPositionHistory();
		// The TreeMap copies snapshot the entries, while the Position and LocatorPath objects stay
		// shared with the model. A null change set stays null and is skipped in the runnable.
		final TreeMap<Calendar, Position> fRemovedPositions;
		final TreeMap<Calendar, LocatorPath> fRemovedPaths;
		final TreeMap<Calendar, Position> fInsertedPositions;
		final TreeMap<Calendar, LocatorPath> fInsertedPaths;

		if (positionHistory.getRemovedPositions() != null) {
			fRemovedPositions = new TreeMap<Calendar, Position>(
					positionHistory.getRemovedPositions());
		} else {
			fRemovedPositions = null;
		}

		if (positionHistory.getRemovedPaths() != null) {
			fRemovedPaths = new TreeMap<Calendar, LocatorPath>(
					positionHistory.getRemovedPaths());
		} else {
			fRemovedPaths = null;
		}

		if (positionHistory.getInsertedPositions() != null) {
			fInsertedPositions = new TreeMap<Calendar, Position>(
					positionHistory.getInsertedPositions());
		} else {
			fInsertedPositions = null;
		}

		if (positionHistory.getInsertedPaths() != null) {
			fInsertedPaths = new TreeMap<Calendar, LocatorPath>(
					positionHistory.getInsertedPaths());
		} else {
			fInsertedPaths = null;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Marker count before any change, compared with the final count to decide which
				// warnings change.
				int initialSize = mMapMarkers.size();
				MapMarker shownMarker;
				// Manages removed positions
				if (fRemovedPositions != null) {
					// Loops among all removed positions...
					for (Map.Entry<Calendar, Position> entry : fRemovedPositions
							.entrySet()) {
						// Only the first marker whose Position equals the removed one is taken
						// off. The break also stops the loop from going on with indices shifted by
						// the removal.
						for (int i = 0; i < mMapMarkers.size(); i++) {
							shownMarker = mMapMarkers.get(i);
							// Check if the current map position match with the
							// removed position
							if (shownMarker.getPosition().equals(entry.getValue())) {
								// Removes the concerned locator from the map
								shownMarker.getMarker().remove();

								// Deletes the position from available positions
								mMapMarkers.remove(i);

								break;
							}
						}
					}
				}

				// Manages removed paths
				if (fRemovedPaths != null) {
					// Loops among all the locator paths
					// Note: we start from the last element up to the first one
					// on the list as we removes items from the list.
					for (int i = mMapPaths.size() - 1; i >= 0; i--) {
						// A shown path matches when the removed set holds a path at its start date
						// for the same locator. Because the set is keyed by start date, it can
						// name only one removed path per date.
						LocatorPath path = mMapPaths.get(i).getPath();

						// Check whether the path match with a removed path
						if (fRemovedPaths.containsKey(path.getStartDate())
								&& path.getLocatorId()
										.equals(fRemovedPaths.get(
												path.getStartDate())
												.getLocatorId())) {
							// Removes the path from the map
							mMapPaths.get(i).getPolyline().remove();
							// Deletes the path from available paths
							mMapPaths.remove(i);
						}
					}
				}

				// Manages inserted positions
				String title;
				Marker marker;
				MapMarker mapMarker;
				if (fInsertedPositions != null) {
					// For every inserted position
					for (Map.Entry<Calendar, Position> entry : fInsertedPositions
							.entrySet()) {
						// As in the full plot, inactive locators stay off the map.
						if (!Model.getInstance().getLocators().getLocatorsById()
								.get(entry.getValue().getLocatorId()).isActive()) {
							continue;
						}

						// Title built as in the full plot: locator name, plus the beacon unless
						// its text is the string "null".
						if (!entry.getValue().getBeacon().equals("null")) {
							title = Model.getInstance()
									.getLocators()
									.getLocatorsById()
									.get(entry.getValue().getLocatorId())
									.getName()
									+ " / "
									+ entry.getValue().getBeacon();
						} else {
							title = Model.getInstance().getLocators()
									.getLocatorsById()
									.get(entry.getValue().getLocatorId())
									.getName();
						}

						// Adds the position in the google map
						marker = mGoogleMap.addMarker(new MarkerOptions()
								.position(entry.getValue().getPoint())
								.icon(BitmapDescriptorFactory
										.fromResource(entry.getValue()
												.getIcon())).title(title)
								.snippet(entry.getValue().getTimeString())
								.draggable(false));

						mapMarker = new MapMarker(entry.getValue()
								.getLocatorId(), marker, entry.getValue());
						mMapMarkers.add(mapMarker);
					}
				}

				// Manages the paths
				if (fInsertedPaths != null) {
					for (Map.Entry<Calendar, LocatorPath> entry : fInsertedPaths
							.entrySet()) {
						// Paths of inactive locators are skipped, as in the full plot.
						if (!Model.getInstance().getLocators().getLocatorsById()
								.get(entry.getValue().getLocatorId()).isActive()) {
							continue;
						}
						Polyline mapPolyline = mGoogleMap
								.addPolyline(new PolylineOptions()
										.add(entry.getValue().getStartPoint())
										.add(entry.getValue().getEndPoint())
										.width(5)
										.color(entry.getValue().getColor()));
						MapPath mapPath = new MapPath(entry.getValue()
								.getLocatorId(), mapPolyline, entry.getValue());
						mMapPaths.add(mapPath);
					}
				}

				// Checks if at least one locator exceeds the maximum position
				// history range.
				// Retrieves the map that indicates whether a locator contains
				// more position history.
				Map<Integer, Boolean> historyExceedByLocatorId = Model.getInstance()
						.getPositionHistory().getHistoryExceedByLocatorId();
				// As in the full plot, only active locators with excess history count.
				Map<Integer, Boolean> activeHistoryExceedByLocatorId = new TreeMap<Integer, Boolean>();
				Integer currentLocatorId;

				for (Map.Entry<Integer, Boolean> entry : historyExceedByLocatorId.entrySet()) {

					currentLocatorId = entry.getKey();

					activeHistoryExceedByLocatorId.put(currentLocatorId,
							entry.getValue()
									&& Model.getInstance().getLocators()
											.getLocatorsById()
											.get(currentLocatorId).isActive());
				}

				// If positions are available then we must check if the
				// warnings are displayed or not.
				if (initialSize > 0 && mMapMarkers.size() == 0) {
					// Case from some markers to none: the too-many warning is removed if shown,
					// and the no-position warning appears.
					if (mTooManyPositionsWarningFlag) {
						hideTooManyPositionsWarning();
						mTooManyPositionsWarningFlag = false;
					}
					displayNoPositionWarning();
				} else if (initialSize == 0 && mMapMarkers.size() > 0) {
					// Case from none to some, such as an empty range widened to take in 4
					// positions: the no-position warning goes, the too-many warning is shown if
					// any active locator has excess history, and the map zooms to the markers.
					hideNoPositionWarning();
					if (activeHistoryExceedByLocatorId.containsValue(true)) {
						displayTooManyPositionsWarning();
						mTooManyPositionsWarningFlag = true;
					}
					zoomOnPositions();
				} else if (mMapMarkers.size() > 0) {
					// Case with markers both before and after: the too-many warning follows the
					// current excess state through the flag, and the view zooms again. With no
					// markers before or after, no branch runs and the warnings stay as they are.
					if (activeHistoryExceedByLocatorId.containsValue(true)) {
						if (!mTooManyPositionsWarningFlag) {
							displayTooManyPositionsWarning();
							mTooManyPositionsWarningFlag = true;
						}
					} else if (mTooManyPositionsWarningFlag) {
						hideTooManyPositionsWarning();
						mTooManyPositionsWarningFlag = false;
					}
					zoomOnPositions();
				}

				// The map is then rebuilt from the two lists, which replaces every Marker and
				// Polyline they hold.
				refreshMapIcons(mMapMarkers, mMapPaths);
			}
		});

	}

	/**
	 * Redraws from the lists alone. Titles and draggable flags come from each stored Marker, and
	 * icons, points and snippets come from its Position. The lists then hold the redrawn objects.
	 */
	private void refreshMapIcons(List<MapMarker> markerList, List<MapPath> pathList) {
		// Clearing removes every marker and polyline on the map, including any not held in the
		// lists.
		mGoogleMap.clear();
		
		for (int i=0; i<markerList.size();i++) {
			// The MarkerOptions argument, including getMarker().getTitle() and isDraggable(), is
			// evaluated before setMarker swaps in the new marker, so these values come from the
			// previous one.
			markerList.get(i).setMarker(mGoogleMap.addMarker(new MarkerOptions()
						.position(markerList.get(i).getPosition().getPoint())
						.icon(BitmapDescriptorFactory
								.fromResource(markerList.get(i).getPosition().getIcon()))
						.title(markerList.get(i).getMarker().getTitle())
						.snippet(markerList.get(i).getPosition().getTimeString())
						.draggable(markerList.get(i).getMarker().isDraggable())));
		}
		
		// Paths are added after the markers, with the same 5-pixel width used when they were first
		// drawn.
		for (int i = 0; i<pathList.size();i++) {
			pathList.get(i).setPolyline(mGoogleMap.addPolyline(new PolylineOptions()
									.add(pathList.get(i).getPath().getStartPoint())
									.add(pathList.get(i).getPath().getEndPoint())
									.width(5)
									.color(pathList.get(i).getPath().getColor())));
		}
	}
	
	/*
	 * Fade out warning
	 */

	/**
	 * Fades out the specified warning by applying a fade out animation which
	 * disappears after 6000 ms.
	 * 
	 * @param warning
	 *            The warning to apply the fade out animation.
	 */
	private void fadeOutWarning(HistoryWarning warning) {
		// Stays fully opaque for the 3000 ms start offset, then fades to transparent over the next
		// 3000 ms.
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(3000);
		fadeOut.setStartOffset(3000);

		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeOut);
		warning.setAnimation(animation);
		// Set invisible together with the animation, so the view stays hidden once the fade has
		// ended.
		warning.setVisibility(View.INVISIBLE);
	}

	/*
	 * Listeners
	 */

	private DatePickerDialog.OnDateSetListener mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the date fields change here. Hour and minute come from the time picker that
			// follows, and nothing reaches the model yet.
			mFromDate.set(Calendar.YEAR, year);
			mFromDate.set(Calendar.MONTH, monthOfYear);
			mFromDate.set(Calendar.DATE, dayOfMonth);
			showDialog(FROM_TIME_DIALOG_ID);
		}
	};

	private TimePickerDialog.OnTimeSetListener mFromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Seconds and milliseconds keep their earlier values and take part in the comparison
			// below.
			mFromDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mFromDate.set(Calendar.MINUTE, minute);
			// Strictly before: equal bounds, such as both at 10:00, are rejected. The local copy
			// then goes back to the model's from date and the error dialog is shown.
			if (mFromDate.before(mToDate)) {
				// A clone goes to the model so that later picker edits to mFromDate do not change
				// the model's bound.
				Model.getInstance().getPositionHistory().setFromDate((Calendar) mFromDate.clone());
				refreshPositions();
			} else {
				mFromDate = (Calendar) Model.getInstance()
						.getPositionHistory().getFromDate().clone();
				showDialog(ERROR_DIALOG_ID);
			}
		}
	};

	private DatePickerDialog.OnDateSetListener mToDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the date fields change; the time picker that follows sets hour and minute
			// before any check.
			mToDate.set(Calendar.YEAR, year);
			mToDate.set(Calendar.MONTH, monthOfYear);
			mToDate.set(Calendar.DATE, dayOfMonth);
			showDialog(TO_TIME_DIALOG_ID);
		}
	};

	private TimePickerDialog.OnTimeSetListener mToTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mToDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mToDate.set(Calendar.MINUTE, minute);
			// Same strict check as for the from bound. For example, from 09:30 and to 09:15 on the
			// same day fails, and mToDate goes back to the model's value.
			if (mFromDate.before(mToDate)) {
				Model.getInstance().getPositionHistory().setToDate((Calendar) mToDate.clone());
				refreshPositions();
			} else {
				mToDate = (Calendar) Model.getInstance().getPositionHistory()
						.getToDate().clone();
				showDialog(ERROR_DIALOG_ID);
			}
		}
	};

	/*
	 * Observer
	 */

	@Override
	public void update(Observable observable, Object data) {
		// Other observables are ignored, and so is every change while no map exists.
		// refreshPositionHistory posts the redraw to the UI thread, so the notifying thread does
		// not matter.
		if (observable instanceof PositionHistory && mGoogleMap != null) {
			refreshPositionHistory();
		}
	}
}

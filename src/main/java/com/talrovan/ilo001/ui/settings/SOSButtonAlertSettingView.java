/*
 * Builds the settings block for an SOS alert. It has the shared enable checkbox row, a row with a
 * contact label and a spinner of the locator's available contacts, and a row with a listen-in
 * checkbox and its label. Choices made in the spinner and the checkbox are written straight into
 * the current locator's selected contact and listen-in state, with the locator looked up by
 * mLocatorId on each event. setLocatorId points every control at another locator, refilling the
 * contact list before it reselects.
 */
package com.talrovan.ilo001.ui.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.contacts.AvailableContacts;
import com.talrovan.ilo001.model.contacts.SelectedContact;
import com.talrovan.ilo001.model.locators.ListenInState;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.ui.adapter.ContactAdapter;

import java.util.ArrayList;

public class SOSButtonAlertSettingView extends AlertSettingView {
	private CheckBox mCbListenIn;
	private Spinner mSpnContact;
	private ContactAdapter mContactAdapter;
	private SimpleAlertSettingView mSimpleView;

	@Override
	public void setLocatorId(Integer locatorId) {
		super.setLocatorId(locatorId);

		// The child row holds its own locator id and has to be pointed at the new locator
		// separately.
		mSimpleView.setLocatorId(locatorId);

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);

		ListenInState listenInState = locator.getListenInState();
		// setChecked does not trigger the click listener, so refreshing from the model writes
		// nothing back.
		mCbListenIn.setChecked(listenInState.isListenInModeEnabled());

		AvailableContacts availableContacts = locator.getAvailableContacts();
		SelectedContact selectedContact = locator.getSelectedContact();
		
		// The adapter receives the new locator's contact ids before getItemPosition runs, so the
		// position is computed against the new list. Reversing these steps would look the id up in
		// the previous locator's list.
		mContactAdapter.setParameters(new ArrayList<Integer>(
				availableContacts.getAvailableContactsById().keySet()), mLocatorId);

		mSpnContact.setSelection(mContactAdapter.getItemPosition(selectedContact
				.getContactId()));
	}

	public SOSButtonAlertSettingView(Context context, Integer alertId, Integer locatorId) {
		super(context, alertId, locatorId);

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);

		ListenInState listenInState = locator.getListenInState();
		AvailableContacts availableContacts = locator.getAvailableContacts();
		SelectedContact selectedContact = locator.getSelectedContact();
		
		setOrientation(LinearLayout.VERTICAL);

		mSimpleView = new SimpleAlertSettingView(context, alertId, locatorId);
		addView(mSimpleView);

		// create the contact controls
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		layoutParams.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		LinearLayout contactRow = new LinearLayout(context);
		contactRow.setOrientation(LinearLayout.HORIZONTAL);
		contactRow.setGravity(Gravity.CENTER);
		
		// The contact row spans the full width with horizontal margins, and its children are
		// centred.
		addView(contactRow, layoutParams);
		
		// management of the sos notification params
		// create the contact label

		LinearLayout.LayoutParams layoutParamsWC = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParamsWC.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		TextView contactLabel = new TextView(context);
		contactLabel.setText(R.string.SetupTabScreen_Contact);
		contactRow.addView(contactLabel, layoutParamsWC);

		// create the contact spinner
		mContactAdapter = new ContactAdapter(context, 
				new ArrayList<Integer>(availableContacts.getAvailableContactsById().keySet()), mLocatorId);

		LinearLayout.LayoutParams layoutParamsWC2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParamsWC2.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		mSpnContact = new Spinner(context);
		mSpnContact.setAdapter(mContactAdapter);

		// Contact ids are copied into a list in the key iteration order of the available-contacts
		// map, and the saved contact id is mapped to its position in that list.
		mSpnContact.setSelection(mContactAdapter.getItemPosition(selectedContact
				.getContactId()));

		mSpnContact.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
				SelectedContact selectedContact = locator.getSelectedContact();
				// Stores the adapter item at the chosen position as an Integer contact id.
				selectedContact.setSelectedContactId(getContext(), (Integer) mContactAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});

		contactRow.addView(mSpnContact, layoutParamsWC2);
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		layoutParams2.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		// insert the layout in the view
		LinearLayout listenInRow = new LinearLayout(context);
		listenInRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(listenInRow, layoutParams2);
		
		// create the checkbox
		mCbListenIn = new CheckBox(context);
		mCbListenIn.setChecked(listenInState.isListenInModeEnabled());
		// This is a click listener, not a checked-change listener, so only user taps save the
		// state. cb.isChecked() already reflects the toggle when onClick runs.
		mCbListenIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
				ListenInState listenInState = locator.getListenInState();
				listenInState.setListenInModeEnabled(getContext(), cb.isChecked());
			}
		});
		listenInRow.addView(mCbListenIn);

		// Zero width with weight 1 lets the label take all the width left beside the checkbox.
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams3.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		layoutParams3.weight = 1;
		
		TextView listenInLabel = new TextView(context);
		listenInLabel.setText(R.string.SetupTabScreen_ListenIn);
		listenInRow.addView(listenInLabel, layoutParams3);
	}
}

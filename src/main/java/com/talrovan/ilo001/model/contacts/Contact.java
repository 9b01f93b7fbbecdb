/*
 * Value object for one contact, built either from a server JSON object or as a local placeholder
 * with empty phone, SMS and email fields. refresh overwrites fields from a newer JSON object and
 * notifies observers only when some field differs.
 */
package com.talrovan.ilo001.model.contacts;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends Observable {
    private Integer mContactId;
    private Integer mLocatorId;
    private String mName;
    private String mPhoneNumber;
    private String mSmsNumber;
    private String mEmail;

    public Integer getContactId() {
        return mContactId;
    }

    public Integer getLocatorId() {
        return mLocatorId;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getSmsNumber() {
        return mSmsNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * getInt and getString throw JSONException when a key is missing, so a partial object fails
     * construction.
     */
    public Contact(final JSONObject dictionary) throws JSONException {
        mContactId = dictionary.getInt("id");
        mLocatorId = dictionary.getInt("iloc_id");
        mName = dictionary.getString("name");
        mPhoneNumber = dictionary.getString("phone_number");
        mSmsNumber = dictionary.getString("sms");
        mEmail = dictionary.getString("email");
    }

    public Contact(Integer contactId, Integer locatorId, String name) {
        mContactId = contactId;
        mLocatorId = locatorId;
        mName = name;
        mPhoneNumber = "";
        mSmsNumber = "";
        mEmail = "";
    }

    /**
     * All values are read before any field is touched, so a missing key throws while the contact
     * is still unchanged. The contact id is not re-read.
     */
    public void refresh(final JSONObject dictionary) throws JSONException {
        Integer locatorId = dictionary.getInt("iloc_id");
        String name = dictionary.getString("name");
        String phoneNumber = dictionary.getString("phone_number");
        String smsNumber = dictionary.getString("sms");
        String email = dictionary.getString("email");
        clearChanged();
        // Compares int values, because two Integer objects with the same value may be different
        // references.
        if (locatorId.intValue() != mLocatorId.intValue()) {
            mLocatorId = locatorId;
            setChanged();
        }
        if (!name.equals(mName)) {
            mName = name;
            setChanged();
        }
        if (!phoneNumber.equals(mPhoneNumber)) {
            mPhoneNumber = phoneNumber;
            setChanged();
        }
        if (!smsNumber.equals(mSmsNumber)) {
            mSmsNumber = smsNumber;
            setChanged();
        }
        if (!email.equals(mEmail)) {
            mEmail = email;
            setChanged();
        }
        // Observable calls observers only if some comparison above set the changed flag.
        notifyObservers();
    }
}

/*
 * Represents one contact built from Android ContactsContract Data rows: a display name, a SIP
 * address, phone numbers grouped by phone type with a quick-dial index for each number, a photo
 * value and a SIP quick-dial slot. Reading goes through extractContacts, which walks a Data cursor
 * and merges every row of the same contact into one Contact through parseContentValues, one
 * mimetype per row. Writing goes the other way: addContact sends one batch of inserts tied to a
 * new raw contact, while editContact updates each single-valued kind in place and rewrites the
 * phone rows. Instances also pass between components as Parcelables and sort by display name.
 */
package com.quaderex.mbilling.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Contact implements Parcelable, Comparable<Contact> {
	/**
	 * Custom mimetypes for the SIP address row and the SIP quick-dial row; the same strings are
	 * used when reading, querying and writing, so they must stay in step.
	 */
	private static final String CONTENT_ITEM_TYPE_SIP = "vnd.android.cursor.item/sip_address";
	private static final String CONTENT_ITEM_TYPE_QUICKDIAL = "vnd.android.cursor.item/quickdial_slot";
	/**
	 * The SIP address and the SIP quick-dial slot each sit in DATA1 of their own row, while the
	 * phone quick-dial index sits in DATA3 of the phone row, beside Phone.NUMBER (DATA1) and
	 * Phone.TYPE (DATA2).
	 */
	private static final String SIP_ADDRESS = Data.DATA1;
	private static final String QUICKDIAL_SIP_INDEX = Data.DATA1;
	private static final String QUICKDIAL_PHONE_INDEX = Data.DATA3;

	private String displayName;
	private String sipNumber;
	// Categoria | (Numero | Index)
	private HashMap<Integer, Map<String, Integer>> phones;
	private String photo;
	/**
	 * -1 means not yet stored; after parsing it holds the RAW_CONTACT_ID of the last row read,
	 * which is the id the lookup and edit methods query by.
	 */
	private long id;
	/**
	 * -1 means no SIP quick-dial slot; addContact writes the slot row only when the value is above
	 * -1.
	 */
	private int quickdialSipSlot = -1;

	// Quelli standard.
	public static final Integer[] PHONE_TYPES = { Phone.TYPE_ASSISTANT, Phone.TYPE_CALLBACK, Phone.TYPE_CAR,
			Phone.TYPE_COMPANY_MAIN, Phone.TYPE_CUSTOM, Phone.TYPE_FAX_HOME, Phone.TYPE_FAX_WORK, Phone.TYPE_HOME,
			Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_MMS, Phone.TYPE_MOBILE, Phone.TYPE_OTHER,
			Phone.TYPE_OTHER_FAX, Phone.TYPE_PAGER, Phone.TYPE_RADIO, Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD,
			Phone.TYPE_WORK, Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER };

	public Contact() {
		id = -1;
		phones = new HashMap<Integer, Map<String, Integer>>();
	}

	public Contact(String displayName_, String sipNumber_) {
		id = -1;
		displayName = displayName_;
		sipNumber = sipNumber_;
		phones = new HashMap<Integer, Map<String, Integer>>();
	}

	public Contact(Long id_) {
		id = id_;
		phones = new HashMap<Integer, Map<String, Integer>>();
	}

	/**
	 * Parses only the cursor's current row, so the name, SIP address and phones are filled in only
	 * when that row carries the matching mimetype.
	 */
	public Contact(Cursor cursor) {
		phones = new HashMap<Integer, Map<String, Integer>>();
		parseFromDB(cursor);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a change to one method
	 * must be made in the other too.
	 */
	public Contact(Parcel in) {
		id = in.readInt();
		displayName = in.readString();
		sipNumber = in.readString();
		phones = in.readHashMap(new HashMap().getClass().getClassLoader());
		photo = in.readString();
		quickdialSipSlot = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as an int so that readInt in the Parcel constructor reads it back.
		dest.writeInt((int) id);
		dest.writeString(displayName);
		dest.writeString(sipNumber);
		dest.writeMap(phones);
		dest.writeString(photo);
		dest.writeInt(quickdialSipSlot);
	}

	/**
	 * Parcelable requires this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	/**
	 * Copies the current cursor row into ContentValues. A SQLiteException is swallowed, so parsing
	 * goes on with whatever columns were copied before the failure.
	 */
	private void parseFromDB(Cursor cursor) {
		ContentValues values = new ContentValues();

		try {
			DatabaseUtils.cursorRowToContentValues(cursor, values);
		} catch (SQLiteException e) {
		}
		parseContentValues(values);
	}

	/**
	 * Each Data row carries one mimetype, and only the field for that mimetype is changed. Calling
	 * this over all the rows of one contact therefore builds up the full contact, and empty or
	 * missing values leave earlier ones in place.
	 */
	private void parseContentValues(ContentValues values) {
		Long contactId = values.getAsLong(Data.RAW_CONTACT_ID);
		if (contactId != null && contactId > -1) {
			id = contactId;
		}

		String mimetype = values.getAsString(Data.MIMETYPE);
		if (mimetype != null && !mimetype.equals("")) {
			if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
				String name = values.getAsString(StructuredName.DISPLAY_NAME);
				if (name != null && !name.equals("")) {
					displayName = name;
				}
			} else if (mimetype.equals(CONTENT_ITEM_TYPE_SIP)) {
				String sip = values.getAsString(SIP_ADDRESS);
				if (sip != null) {
					sipNumber = sip;
				}
			} else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
				Integer phoneType = values.getAsInteger(Phone.TYPE);
				if (phoneType == null) {
					// Phone rows without a type are filed under TYPE_OTHER, so every number gets
					// some category key.
					phoneType = Phone.TYPE_OTHER; // Default
				}
				Integer index = values.getAsInteger(QUICKDIAL_PHONE_INDEX);
				if (index == null) {
					// A phone row with no quick-dial index in DATA3 gets -1.
					index = -1;
				}
				String phoneNumber = values.getAsString(Phone.NUMBER);
				if (phoneNumber != null) {
					Map<String, Integer> categories;
					// Gets or creates the inner map for this type. For example, MOBILE rows "111"
					// without an index and "222" with index 3 give {MOBILE: {"111": -1, "222":
					// 3}}.
					if (phones.containsKey(phoneType)) {
						categories = phones.get(phoneType);
					} else {
						categories = new HashMap<String, Integer>();
					}
					categories.put(phoneNumber, index);
					phones.put(phoneType, categories);
				}
			} else if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
				String photoUri = values.getAsString(Photo.PHOTO);
				if (photoUri != null) {
					photo = photoUri;
				}
			} else if (mimetype.equals(CONTENT_ITEM_TYPE_QUICKDIAL)) {
				Integer quickdial_account_index_ = values.getAsInteger(QUICKDIAL_SIP_INDEX);
				if (quickdial_account_index_ != null) {
					quickdialSipSlot = quickdial_account_index_;
				}
			}
		}
	}

	/**
	 * Builds the values for one single-valued row kind. For any other mimetype, such as phones,
	 * only MIMETYPE (and RAW_CONTACT_ID when the id is set) is filled, because phone rows are
	 * built separately in editContact.
	 */
	public ContentValues getDbContentValues(String mimetype) {
		ContentValues values = new ContentValues();

		// RAW_CONTACT_ID is left out for a contact that was never stored, whose id is -1.
		if (id != -1) {
			values.put(Data.RAW_CONTACT_ID, id);
		}

		values.put(Data.MIMETYPE, mimetype);

		if (mimetype.equals(CONTENT_ITEM_TYPE_SIP)) {
			values.put(SIP_ADDRESS, sipNumber);
		} else if (mimetype.equals(CONTENT_ITEM_TYPE_QUICKDIAL)) {
			values.put(QUICKDIAL_SIP_INDEX, quickdialSipSlot);
		} else if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
			values.put(StructuredName.DISPLAY_NAME, displayName);
		} else if (mimetype.equals(Photo.CONTENT_ITEM_TYPE)) {
			values.put(Photo.PHOTO, photo);
		}

		return values;
	}

	// *************************************************************
	// ****************** GETTER/SETTER
	// *************************************************************

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public String getSipNumber() {
		return sipNumber;
	}

	public void setSipNumber(String sipNumber) {
		this.sipNumber = sipNumber;
	}

	public boolean hasSipNumber() {
		return sipNumber != null && sipNumber.length() > 0;
	}

	/**
	 * Returns the live map, so changes made by a caller change this contact and what addContact or
	 * editContact will write.
	 */
	public HashMap<Integer, Map<String, Integer>> getPhones() {
		return phones;
	}

	public void setPhones(HashMap<Integer, Map<String, Integer>> phones) {
		this.phones = phones;
	}

	public long getId() {
		return id;
	}

	public int getQuickdialSipSlot() {
		return quickdialSipSlot;
	}

	public void setQuickdialSipSlot(int quickdial_account_index) {
		this.quickdialSipSlot = quickdial_account_index;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String foto) {
		this.photo = foto;
	}

	// *************************************************************
	// ****************** STATIC
	// *************************************************************

	public static List<Contact> getAllContacts(Context context) {
		// Queries every Data row with no selection, merges the rows per contact, drops entries
		// with neither a SIP address nor a phone, and sorts by display name with compareTo.
		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, null, null, null, null);
		Map<Long, Contact> contatti = Contact.extractContacts(cur);
		List<Contact> lista = new ArrayList<Contact>(contatti.values());
		Collections.sort(lista);
		return lista;
	}

	public static Contact getContactFromDbId(Context context, long id_) {
		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(id_) }, null);
		List<Contact> lista = new ArrayList<Contact>(Contact.extractContacts(cur).values());
		if (lista.size() == 0) {
			return null;
		}
		return lista.get(0);
	}

	/**
	 * The first query matches only SIP rows, so the Contacts built from it hold little more than
	 * the address. Each one is reloaded by id to get all its rows. The result is the first in the
	 * map's iteration order and may be null.
	 */
	public static Contact getContactFromDbSip(Context context, String sipNumber) {
		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, null,
				ContactsContract.Data.MIMETYPE + "=? and " + Data.DATA1 + "=?",
				new String[] { CONTENT_ITEM_TYPE_SIP, sipNumber }, null);
		List<Contact> lista = new ArrayList<Contact>(Contact.extractContacts(cur).values());
		List<Contact> listaCompleta = new ArrayList<Contact>();
		for (Contact cont : lista) {
			listaCompleta.add(Contact.getContactFromDbId(context, cont.getId()));
		}
		if (listaCompleta.size() == 0) {
			return null;
		}
		return listaCompleta.get(0);
	}

	public static Contact getContactFromDbPhone(Context context, String phone) {
		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, null,
				ContactsContract.Data.MIMETYPE + "=? and " + Data.DATA1 + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE, phone }, null);
		List<Contact> lista = new ArrayList<Contact>(Contact.extractContacts(cur).values());
		List<Contact> listaCompleta = new ArrayList<Contact>();
		for (Contact cont : lista) {
			listaCompleta.add(Contact.getContactFromDbId(context, cont.getId()));
		}
		if (listaCompleta.size() == 0) {
			return null;
		}
		return listaCompleta.get(0);
	}

	/**
	 * 
	 * @param context
	 * @param contact
	 * @return id new Contact
	 */
	public static long addContact(Context context, Contact contact) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;

		// Operation 0 inserts a raw contact with a null account type and name. Every later insert
		// points its RAW_CONTACT_ID at the result of operation 0 through a back-reference, so all
		// rows attach to that new raw contact.
		builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		builder.withValue(RawContacts.ACCOUNT_TYPE, null);
		builder.withValue(RawContacts.ACCOUNT_NAME, null);
		operationList.add(builder.build());

		// Nome
		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		builder.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName());
		operationList.add(builder.build());

		// SIP
		if (contact.getSipNumber() != null && contact.getSipNumber().length() > 0) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, CONTENT_ITEM_TYPE_SIP);
			builder.withValue(SIP_ADDRESS, contact.getSipNumber());
			operationList.add(builder.build());
		}

		// Quickdial slot
		if (contact.getQuickdialSipSlot() > -1) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, CONTENT_ITEM_TYPE_QUICKDIAL);
			builder.withValue(QUICKDIAL_SIP_INDEX, contact.getQuickdialSipSlot());
			operationList.add(builder.build());
		}

		// Photo
		if (contact.getPhoto() != null && contact.getPhoto().length() > 0) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			builder.withValue(Photo.PHOTO, contact.getPhoto());
			operationList.add(builder.build());
		}

		// Phone numbers
		if (contact.getPhones().size() != 0) {
			Map<String, Integer> phones; // numero | index
			for (Integer phoneType_ : contact.getPhones().keySet()) {
				phones = contact.getPhones().get(phoneType_);
				for (String phoneNumber_ : phones.keySet()) {
					// Empty or null numbers are skipped and produce no phone row.
					if (phoneNumber_ != null && phoneNumber_.length() > 0) {
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
						builder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
						builder.withValue(Phone.NUMBER, phoneNumber_);
						builder.withValue(Phone.TYPE, phoneType_);
						// The quick-dial index is stored as it is, including -1.
						builder.withValue(QUICKDIAL_PHONE_INDEX, phones.get(phoneNumber_));
						operationList.add(builder.build());
					}
				}
			}
		}

		Uri newContactUri = null;
		// Apply the operations...
		try {
			// The whole list is applied as one batch. Any exception is printed, and the method
			// then returns -1.
			ContentProviderResult[] res = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);
			// res[0] is the result of the raw contact insert, so the id parsed from its URI is the
			// raw contact id, the same key that getContactFromDbId queries by.
			if (res != null && res[0] != null) {
				newContactUri = res[0].uri;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (newContactUri != null) {
			return ContentUris.parseId(newContactUri);
		}
		return -1;
	}

	/**
	 * Removes every Data row whose RAW_CONTACT_ID equals this contact's id.
	 */
	public static void deleteContact(Context context, Contact contatto) {
		context.getContentResolver().delete(Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(contatto.id) });
	}

	/**
	 * Each single-valued kind (SIP, name, quick-dial slot, photo) is first updated by mimetype and
	 * raw contact id, and inserted only when no row matched, so a row of that kind exists
	 * afterwards either way. Phone rows are deleted and inserted again instead, because there can
	 * be any number of them.
	 */
	public static void editContact(Context context, Contact contatto) {
		// SIP
		int rows = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				contatto.getDbContentValues(CONTENT_ITEM_TYPE_SIP),
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { CONTENT_ITEM_TYPE_SIP, String.valueOf(contatto.id) });
		if (rows == 0) {
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					contatto.getDbContentValues(CONTENT_ITEM_TYPE_SIP));
		}

		// Nome
		rows = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				contatto.getDbContentValues(StructuredName.CONTENT_ITEM_TYPE),
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contatto.id) });
		if (rows == 0) {
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					contatto.getDbContentValues(StructuredName.CONTENT_ITEM_TYPE));
		}

		// Numeri
		context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE, String.valueOf(contatto.id) });
		// The old phone rows were deleted just above, so inserting the current map in full leaves
		// numbers removed from the map out of the provider. The same values object is reused for
		// every insert.
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contatto.id));
		for (Integer phoneType_ : contatto.getPhones().keySet()) { // Categoria
			values.put(Phone.TYPE, phoneType_);
			Map<String, Integer> phones_ = contatto.getPhones().get(phoneType_); // Numero
																					// |
																					// Index
			for (String phoneNumber_ : phones_.keySet()) { // Numero
				if (phoneNumber_ != null && phoneNumber_.length() > 0) {
					values.put(Phone.NUMBER, phoneNumber_);
					values.put(QUICKDIAL_PHONE_INDEX, phones_.get(phoneNumber_)); // Index
					context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
					// Removing the number and index after each insert leaves only MIMETYPE,
					// RAW_CONTACT_ID and TYPE for the next number.
					values.remove(Phone.NUMBER);
					values.remove(QUICKDIAL_PHONE_INDEX);
				}
			}
			// TYPE is dropped here so that the next category starts from only MIMETYPE and
			// RAW_CONTACT_ID.
			values.remove(Phone.TYPE);
		}

		// Quickdial slot
		rows = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				contatto.getDbContentValues(CONTENT_ITEM_TYPE_QUICKDIAL),
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { CONTENT_ITEM_TYPE_QUICKDIAL, String.valueOf(contatto.id) });
		// Unlike addContact, this writes the slot even when it is -1, so a cleared slot is stored
		// as -1.
		if (rows == 0) {
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					contatto.getDbContentValues(CONTENT_ITEM_TYPE_QUICKDIAL));
		}

		// FOTO
		rows = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				contatto.getDbContentValues(Photo.CONTENT_ITEM_TYPE),
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { Photo.CONTENT_ITEM_TYPE, String.valueOf(contatto.id) });
		if (rows == 0) {
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					contatto.getDbContentValues(Photo.CONTENT_ITEM_TYPE));
		}
	}

	/**
	 * Groups rows by Data.CONTACT_ID, merging each row into the Contact for that key. The cursor
	 * is closed in finally, and an exception part-way through keeps the contacts parsed up to that
	 * point.
	 */
	private static Map<Long, Contact> extractContacts(Cursor cur) {
		Map<Long, Contact> contacts_ = new HashMap<Long, Contact>();
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					int contactIdFieldId = cur.getColumnIndex(Data.CONTACT_ID);
					do {
						long rowContactId = cur.getLong(contactIdFieldId);
						Contact item = contacts_.get(rowContactId);
						if (item == null) {
							item = new Contact(rowContactId);
						}
						item.parseFromDB(cur);

						contacts_.put(rowContactId, item);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}

		// Elimina senza numero sip e telefono
		Map<Long, Contact> danotenere = new HashMap<Long, Contact>();
		// For example, a contact whose only rows are a name and a photo is left out, while one
		// with a single phone row is kept.
		for (Long id : contacts_.keySet()) {
			Contact con = contacts_.get(id);
			if ((con.getSipNumber() != null && !con.getSipNumber().equals("")) || con.getPhones().size() != 0) {
				danotenere.put(id, con);
			}
		}

		return danotenere;
	}

	// *************************************************************
	// ****************** UTILITY
	// *************************************************************

	private String removeFormating(String number_) {
		// Strips parentheses, spaces and hyphens only, so "(06) 123-45" becomes "0612345" while
		// "+" and dots stay.
		number_ = number_.replaceAll("\\(", "");
		number_ = number_.replaceAll("\\)", "");
		number_ = number_.replaceAll(" ", "");
		number_ = number_.replaceAll("-", "");
		return number_;
	}

	/**
	 * The given number is compared as it is, while stored phone numbers are stripped of formatting
	 * first, and the SIP address is compared to the raw input ignoring case. For example,
	 * "011441234" also gets "+441234", which matches a stored "+44 (1) 234".
	 */
	public boolean containsNumber(String number) {
		String alternateNumber = "";
		boolean ituCode = false;
		if (number.startsWith("011")) { // 011 prefix -> also match the "+" form
			// Since the number starts with "011", replaceFirst swaps that leading prefix for "+".
			alternateNumber = number.replaceFirst("011", "+");
			ituCode = true;
		}

		if (sipNumber != null && sipNumber.equalsIgnoreCase(number)) {
			return true;
		}

		for (Map<String, Integer> phoneMap : phones.values()) {
			for (String phoneNumber : phoneMap.keySet()) {
				if (removeFormating(phoneNumber).equals(number)
						|| (ituCode && removeFormating(phoneNumber).equals(alternateNumber))) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * return 0 se sono uguali return int >0 se c è un ordinamento maggiore in
	 * base al displayname <0 caso contrario
	 */
	@Override
	public int compareTo(Contact anotherInstance) {
		String name1 = displayName;
		String name2 = anotherInstance.getDisplayName();
		if ((name1 == null) ^ (name2 == null)) {
			// one of them is null
			return (name1 == null) ? -1 : 1;
		}

		if ((name1 == null) && (name2 == null)) // both are null
		{
			return 0;
		}

		return name1.compareToIgnoreCase(name2);
	}
}

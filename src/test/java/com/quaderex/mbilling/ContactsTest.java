/*
 * Drives the app's contact features under Robolectric, against a contacts provider registered
 * before each test. Contacts are saved with Contact.addContact and then read back in three ways:
 * by MainActivity's Contacts tab, by a search-suggestion intent, or by Contact's own lookups. The
 * tab test filters the list, picks a number in the chooser dialog, and follows that number into
 * the dial field and the call log. The suggestion test needs a running BillingServer. The last
 * test checks containsNumber and compareTo without any activity.
 */
package com.quaderex.mbilling;

import static com.quaderex.mbilling.TestSupport.phone;
import static com.quaderex.mbilling.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.quaderex.mbilling.activity.MainActivity;
import com.quaderex.mbilling.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;

import billing.BillingServer;
import contacts.ContactsProvider;

/** The Contacts tab, a callback destination picked from the contacts, and Contact's records and rules. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The Robolectric application, passed to every Contact call so those calls reach the provider
     * registered below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerContactsProvider() {
        // Runs before each test, so each test gets a new provider instance over its own in-memory
        // database, and contacts from one test never show in the next.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Builds an unsaved Contact with at most one phone: the type maps to a one-entry map from the
     * number to -1, and a null number leaves the phones empty.
     */
    static Contact contact(String name, String sip, int type, String number) {
        Contact contact = new Contact(name, sip);
        if (number != null) {
            contact.getPhones().put(type, new HashMap<>(Collections.singletonMap(number, -1)));
        }
        return contact;
    }

    /**
     * Clicks the item at this index in the dialog shown last, which is the chooser the preceding
     * list click opened.
     */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void contactsTabListsFiltersAndPutsTheChosenNumberOnThePhoneTab() throws Exception {
        Contact zoe = contact("Zoe", null, Phone.TYPE_MOBILE, "555-0101");
        zoe.getPhones().put(Phone.TYPE_WORK, new HashMap<>(Collections.singletonMap("5550202", -1)));
        Contact.addContact(context, zoe);
        Contact.addContact(context, contact("alice", "7002@sip2.example.com", Phone.TYPE_HOME, "5550303"));
        // Nobody has neither a SIP address nor a phone, so the two-row list below shows it is left
        // out.
        Contact.addContact(context, contact("Nobody", null, 0, null));
        MainActivity main = TestSupport.main("1001", "secret");
        RecyclerView list = main.findViewById(R.id.contacts_list);
        // The list loads in the background, hence waitFor. By char codes 'Z' comes before 'a', yet
        // alice is listed before Zoe, so this order ignores case.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("alice", main.getContacts().get(0).getDisplayName());
        assertEquals("Zoe", main.getContacts().get(1).getDisplayName());

        ((EditText) main.findViewById(R.id.contact_filter)).setText("0202");
        // Only Zoe's work number 5550202 contains 0202, so one row remains. Her chooser offers
        // only phone types because she has no SIP address.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertArrayEquals(new CharSequence[] {"Mobile", "Work"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Item 1 is Work: its number fills the dial field, and the pager moves to page 2.
        choose(1);
        TextView dialed = main.findViewById(R.id.dial_sip_number);
        assertEquals("5550202", dialed.getText().toString());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        ((EditText) main.findViewById(R.id.contact_filter)).setText("");
        // With the filter cleared, alice is row 0 again, and a contact with a SIP address offers
        // it as the first item.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("SIP address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        choose(0);
        assertEquals("7002@sip2.example.com", dialed.getText().toString());
        // The SIP address is dialled unchanged, so after the hang-up the newest call-log entry
        // carries it.
        main.findViewById(R.id.pager).findViewWithTag("dialAudio").performClick();
        phone().hangUp();
        assertEquals("7002@sip2.example.com", phone().getCallLog(1).get(0).getNumber());
    }

    @Test
    public void searchSuggestionPutsNameAndNumberIntoTheCallbackDestination() throws Exception {
        BillingServer billing = TestSupport.startBilling();
        try {
            long id = Contact.addContact(context, contact("Bob", null, Phone.TYPE_MOBILE, "5550404"));
            TestSupport.addAccount("1001", "secret");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ViewPager pager = controller.get().findViewById(R.id.pager);
            // Waits until the pager has five pages, then shows the last one before the intent
            // arrives.
            waitFor(() -> pager.getAdapter().getCount() == 5);
            pager.setCurrentItem(4);

            // newIntent hands the suggestion click to the running activity. The URI's last segment
            // is the id that addContact returned, and the result joins name and number with " - ".
            controller.newIntent(new Intent("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED",
                    Uri.parse("content://com.android.contacts/contacts/" + id)));
            assertEquals("Bob - 5550404", ((TextView) controller.get().findViewById(R.id.searchViewResult)).getText().toString());
        } finally {
            billing.stop();
        }
    }

    @Test
    public void contactRecordsRoundTripThroughTheProvider() {
        Contact carol = contact("Carol", "carol@example.com", Phone.TYPE_MOBILE, "555-0777");
        carol.setQuickdialSipSlot(3);
        // The quickdial slot is set before saving, so the read-back shows that it is stored too.
        long id = Contact.addContact(context, carol);

        Contact stored = Contact.getContactFromDbId(context, id);
        assertEquals("Carol", stored.getDisplayName());
        assertEquals("carol@example.com", stored.getSipNumber());
        assertEquals(carol.getPhones(), stored.getPhones());
        assertEquals(3, stored.getQuickdialSipSlot());
        assertEquals(id, Contact.getContactFromDbSip(context, "carol@example.com").getId());
        // The phone lookup uses the number in its stored form, dash included.
        assertEquals(id, Contact.getContactFromDbPhone(context, "555-0777").getId());

        stored.setDisplayName("Caroline");
        stored.setPhones(contact(null, null, Phone.TYPE_WORK, "5550888").getPhones());
        Contact.editContact(context, stored);
        Contact edited = Contact.getContactFromDbId(context, id);
        assertEquals("Caroline", edited.getDisplayName());
        assertEquals(stored.getPhones(), edited.getPhones());
        // editContact replaces the phones rather than adding to them, so the old number no longer
        // finds the contact.
        assertNull(Contact.getContactFromDbPhone(context, "555-0777"));

        Contact.deleteContact(context, edited);
        // After deleteContact, the id lookup gives null instead of throwing.
        assertNull(Contact.getContactFromDbId(context, id));
    }

    @Test
    public void containsNumberAndSortingRules() {
        Contact formatted = contact("Dan", "Dan@Example.com", Phone.TYPE_HOME, "(555) 010-1234");
        // Matching ignores the brackets, space and dash of the stored number, and ignores case in
        // the SIP address. A number whose last digit differs does not match.
        assertTrue(formatted.containsNumber("5550101234"));
        assertTrue(formatted.containsNumber("dan@example.com"));
        assertFalse(formatted.containsNumber("5550101235"));
        Contact international = contact("Eva", null, Phone.TYPE_HOME, "+39 12-345");
        // A leading + reads as 011, so 0113912345 matches +39 12-345 while the bare 3912345 does
        // not.
        assertTrue(international.containsNumber("0113912345"));
        assertFalse(international.containsNumber("3912345"));

        Contact unnamed = new Contact(null, null);
        // A contact with no name sorts before any named one and ties with another unnamed one.
        assertTrue(unnamed.compareTo(formatted) < 0);
        assertTrue(formatted.compareTo(unnamed) > 0);
        assertEquals(0, unnamed.compareTo(new Contact(null, null)));
        assertTrue(contact("bob", null, 0, null).compareTo(contact("Alan", null, 0, null)) > 0);
    }
}

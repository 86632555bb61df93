/*
 * Tests the chat's address-book features against an in-memory ContentProvider registered under the
 * contacts authority. Before each test the provider is set up afresh, and Book's static observer
 * field is cleared through reflection. After each test the database is closed. person writes a
 * contact with a name row and one IM row per LXMF address. linked builds a chat whose contact also
 * holds a second address. The tests then cover suggesting, creating, allowing, dismissing,
 * opening, switching, unlinking, and renaming or deleting the contact in the book.
 */
package network.leviculum.loquax;

import static network.leviculum.loquax.ContactTest.chat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat's address-book jobs, with the phone's address book in memory. */
@RunWith(RobolectricTestRunner.class)
public class BookTest extends Host {

    /** The phone's contacts provider: its contacts and data tables, in memory. */
    public static class Phone extends ContentProvider {
        /**
         * Static so that person, data and the tests write into the same database the provider
         * reads. Each onCreate replaces it.
         */
        static SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, whose rows vanish when it is closed.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
            // Named after the contacts data columns. A name row uses data2 and data3 for the given
            // and family name. An IM row uses data1 for the address, data5 for the protocol and
            // data6 for the custom protocol name.
            db.execSQL("CREATE TABLE data (contact_id INTEGER, lookup TEXT, display_name TEXT, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT, data6 TEXT)");
            return true;
        }

        /** data, contacts/ID and contacts/lookup/KEY[/ID]; no photos. */
        @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
            // Routes by path segment. "data" queries the data table with the caller's selection. A
            // path ending in "photo" returns no cursor. For example,
            // contacts/lookup/ada.lovelace/1 yields the segments [contacts, lookup, ada.lovelace,
            // 1] and matches on lookup = "ada.lovelace", ignoring the trailing id, while
            // contacts/5 matches _id = "5".
            List<String> p = uri.getPathSegments();
            if (p.get(0).equals("data")) return db.query("data", cols, where, args, null, null, order);
            if (p.get(p.size() - 1).equals("photo")) return null;
            boolean byKey = p.get(1).equals("lookup");
            return db.query("contacts", cols, byKey ? "lookup = ?" : "_id = ?",
                    new String[] {p.get(byKey ? 2 : 1)}, null, null, null);
        }

        /**
         * Writes through the resolver are ignored. The tests change rows directly through db
         * instead.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String w, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    @Before
    public void phone() throws Exception {
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        // Book keeps the observer in a static field. Clearing it means a value left by an earlier
        // test does not carry into the next one.
        var observer = Book.class.getDeclaredField("observer");
        observer.setAccessible(true);
        observer.set(null, null);
    }

    @After
    public void closePhone() {
        // Closing also drops every row, so each test starts with an empty book.
        Phone.db.close();
    }

    /** A phone contact with its name and the LXMF addresses given; its uri. */
    static Uri person(String name, String... lxmf) {
        // The lookup key is the lower-cased name with spaces turned into dots, so "Ada Lovelace"
        // becomes "ada.lovelace". The name splits at the first space into "Ada" and "Lovelace",
        // and a one-word name gets a null family name. The returned URI is contacts/ID.
        String key = name.toLowerCase().replace(' ', '.');
        ContentValues c = new ContentValues();
        c.put("lookup", key);
        c.put("display_name", name);
        long id = Phone.db.insert("contacts", null, c);
        String[] parts = name.split(" ", 2);
        data(id, key, name, StructuredName.CONTENT_ITEM_TYPE, null, parts[0], parts.length > 1 ? parts[1] : null, null);
        // -1 in data5 is Im.PROTOCOL_CUSTOM, with data6 naming the custom protocol as "LXMF".
        for (String address : lxmf) data(id, key, name, Im.CONTENT_ITEM_TYPE, address, null, "-1", "LXMF");
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    /**
     * d5or3 lands in data3 when d6 is null, which is the name row's family name. Otherwise it
     * lands in data5, the IM row's protocol.
     */
    private static void data(long id, String key, String name, String type, String d1, String d2, String d5or3, String d6) {
        ContentValues d = new ContentValues();
        d.put("contact_id", id);
        d.put("lookup", key);
        d.put("display_name", name);
        d.put("mimetype", type);
        d.put("data1", d1);
        d.put("data2", d2);
        d.put(d6 == null ? "data3" : "data5", d5or3);
        d.put("data6", d6);
        Phone.db.insert("data", null, d);
    }

    static void allow() {
        // Tests that skip this have no read access, so no suggestions come from the book until
        // permission is asked for.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Waits while the phone's clock runs on, a second each look. */
    static void later(BooleanSupplier condition) {
        until(() -> {
            // Each poll moves the main looper's clock on by a second, so work posted with a delay
            // there gets to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    static String line(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.status)).getText().toString();
    }

    static boolean banner(ChatActivity chat) {
        return chat.findViewById(R.id.book_banner).getVisibility() == View.VISIBLE;
    }

    static String[] items() {
        // The list entries of the newest AlertDialog, as plain strings.
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) out[i] = items[i].toString();
        return out;
    }

    /** FRIEND's chat, linked through its address on a phone contact that has OTHER's address too. */
    static ChatActivity linked() {
        // Ada holds both FRIEND and OTHER. The message from OTHER makes a second conversation, and
        // the test waits for it before refreshing the book. The hidden banner then shows that
        // FRIEND's chat is linked.
        person("Ada Lovelace", FRIEND, OTHER);
        allow();
        ChatActivity chat = chat();
        arrive(Core.str(Core.me(), "address"), OTHER, "Ada at work", "hi");
        until(() -> Core.list(Core.conversations(null), "conversations").size() == 2);
        Book.refresh(app());
        until(() -> chat.findViewById(R.id.book_banner).getVisibility() == View.GONE);
        return chat;
    }

    @Test
    public void linkingToASuggestedPhoneContact() {
        person("Ada Lovelace");
        allow();
        ChatActivity chat = chat();
        assertTrue(banner(chat));
        click(chat, chat.getString(R.string.book_add));
        // The first suggestion is the contact's name, then " · ", then the matched_display text.
        assertEquals("Ada Lovelace · " + chat.getString(R.string.matched_display), items()[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals(chat.getString(R.string.linked_to, "Ada Lovelace"), line(chat));
        assertFalse(banner(chat));
        assertEquals("ada.lovelace", Core.str(Core.links().get(0), "lookup"));
    }

    @Test
    public void creatingANewPhoneContactLinksIt() {
        ChatActivity chat = chat();
        click(chat, chat.getString(R.string.book_add));
        // The second entry creates a new phone contact. The contacts app's insert screen is
        // answered with a contact made by person, as if it had been saved there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        Intent insert = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Ada Lovelace", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        Uri saved = person("Ada Lovelace");
        shadowOf(chat).receiveResult(insert, Activity.RESULT_OK, new Intent().setData(saved));
        assertEquals(chat.getString(R.string.linked_to, "Ada Lovelace"), line(chat));
        assertEquals(1, Core.links().size());
    }

    @Test
    public void allowingSuggestionsAsksThenSuggests() {
        person("Ada Lovelace");
        ChatActivity chat = chat();
        click(chat, chat.getString(R.string.book_add));
        // The entry is found by its label rather than its position. The permission answer is then
        // fed straight to the chat under Book.ASK.
        List<String> choices = List.of(items());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choices.indexOf(chat.getString(R.string.allow_suggestions)));
        assertEquals(Book.ASK, shadowOf(chat).getLastRequestedPermission().requestCode);
        allow();
        chat.onRequestPermissionsResult(Book.ASK, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(items()[0].startsWith("Ada Lovelace · "));
    }

    @Test
    public void notNowHidesTheBanner() {
        ChatActivity chat = chat();
        chat.findViewById(R.id.book_not_now).performClick();
        assertFalse(banner(chat));
        // Besides hiding the banner, the tap clears "ask_link" in the conversation's data.
        assertFalse(Core.bool(Core.messages(FRIEND), "ask_link"));
    }

    @Test
    public void openingTheLinkedPhoneContact() {
        ChatActivity chat = linked();
        menu(chat, R.string.open_contact);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The contact is the first row of a fresh table, so its id is 1. The opened URI is the
        // lookup URI built from that id and its key.
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "ada.lovelace"), view.getData());
    }

    @Test
    public void goingToTheContactsOtherAddress() {
        ChatActivity chat = linked();
        menu(chat, R.string.contact_addresses);
        // The test expects the second entry in the address list to open OTHER's chat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(OTHER, shadowOf(chat).getNextStartedActivity().getStringExtra(ChatActivity.PEER));
    }

    @Test
    public void unlinkingThePhoneContact() {
        ChatActivity chat = linked();
        menu(chat, R.string.unlink);
        // Unlinking removes only FRIEND's link, which leaves OTHER's as the first in Core.links.
        assertFalse(Core.bool(Core.messages(FRIEND), "linked"));
        assertEquals(OTHER, Core.str(Core.links().get(0), "peer"));
    }

    @Test
    public void changesInTheBookKeepLinksInStep() {
        Uri ada = person("Ada Lovelace", FRIEND);
        allow();
        join();
        arrive(Core.str(Core.me(), "address"), FRIEND, "Ada", "hello");
        until(() -> !Core.list(Core.conversations(null), "conversations").isEmpty());
        later(() -> Core.bool(Core.detail(FRIEND), "linked"));
        // The rows are changed directly and the change is announced on the contacts URI. The link
        // is expected to pick up the new name, and then to disappear once the contact is deleted.
        // later lets the reaction run as time passes.
        Phone.db.execSQL("UPDATE contacts SET display_name = 'Ada King'");
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        later(() -> Core.str(Core.detail(FRIEND), "name").equals("Ada King"));
        Phone.db.delete("contacts", "_id = ?", new String[] {ada.getLastPathSegment()});
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        later(() -> Core.links().isEmpty());
    }
}

package network.leviculum.loquax;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Access to the system address book: reading contacts, handing them to the contacts app for
 * picking, creating and editing, and keeping Core's links to contacts up to date.
 */
final class Book {

    /** custom IM protocol name that marks an LXMF address on a contact */
    static final String LXMF = "LXMF";

    /**
     * Request codes for startActivityForResult. They must stay distinct from each other and from
     * ASK so that each result can be told apart.
     */
    static final int PICK = 41;
    static final int INSERT = 42;
    static final int EDIT = 43;
    /** request code for the contacts permission */
    static final int ASK = 44;

    private Book() {}

    static boolean canRead(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** the device owner's profile name, or "" when it cannot be read */
    static String ownerName(Context context) {
        // Without READ_CONTACTS the query would be refused, so the empty name is returned before
        // trying.
        if (!canRead(context)) return "";
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Profile.CONTENT_URI, new String[]{ContactsContract.Profile.DISPLAY_NAME},
                null, null, null)) {
            // The resolver may return no cursor, and the profile may have no row.
            if (cursor == null || !cursor.moveToFirst()) return "";
            String name = cursor.getString(0);
            return name == null ? "" : name.trim();
        } catch (RuntimeException e) {
            return "";
        }
    }

    static void ask(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, ASK);
    }

    /**
     * The result later arrives under requestCode. This returns false when no app
     * handles the intent or the start is refused.
     */
    private static boolean start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    static boolean pick(Activity activity) {
        return start(activity, new Intent(Intent.ACTION_PICK)
                .setType(ContactsContract.Contacts.CONTENT_TYPE), PICK);
    }

    /**
     * This is the single data row that marks an address as an IM entry with the custom protocol
     * LXMF. imRows finds addresses by that same protocol name, so the two must agree.
     */
    private static ArrayList<ContentValues> imRow(String address) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Im.DATA, address);
        row.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
        row.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
        row.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, LXMF);
        ArrayList<ContentValues> data = new ArrayList<>();
        data.add(row);
        return data;
    }

    /** opens the contacts app on a new contact, prefilled with the name and, if asked, the LXMF address */
    static boolean insert(Activity activity, String name, String address, boolean lxmf) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.Contacts.CONTENT_TYPE)
                .putExtra("finishActivityOnSaveCompleted", true);
        // An empty name is left out so the contacts app shows a blank name field.
        if (name != null && !name.isEmpty())
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        if (lxmf) {
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, imRow(address));
        }
        return start(activity, intent, INSERT);
    }

    /** opens the editor on an existing contact with the LXMF address added */
    static boolean saveAddress(Activity activity, long contactId, String lookup, String address) {
        // A lookup URI carries both the id and the lookup key, so the contacts app can still find
        // the contact if its id has changed.
        Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookup);
        return start(activity, new Intent(Intent.ACTION_EDIT, uri)
                .putExtra("finishActivityOnSaveCompleted", true)
                .putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, imRow(address)), EDIT);
    }

    /** shows the contact in the contacts app */
    static boolean open(Activity activity, long contactId, String lookup) {
        Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookup);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Copies id, lookup key, name and photo of the contact at the uri; null without a lookup key or name. */
    static Map<String, Object> copy(ContentResolver resolver, Uri uri) {
        // The order of these columns matches getLong(0), getString(1) and getString(2) below.
        String[] cols = {BaseColumns._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY};
        Map<String, Object> card;
        try (Cursor c = resolver.query(uri, cols, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            card = Core.map("contact_id", c.getLong(0),
                    "lookup", c.getString(1), "name", c.getString(2));
        } catch (RuntimeException e) {
            return null;
        }
        // A contact with an empty lookup key or name yields null rather than a partial card.
        if (Core.str(card, "lookup").isEmpty() || Core.str(card, "name").isEmpty()) return null;

        // The photo is tried through the lookup URI first, then through the URI that was given.
        byte[] photo = photo(resolver, ContactsContract.Contacts.getLookupUri(
                Core.num(card, "contact_id"), Core.str(card, "lookup")));
        if (photo == null) photo = photo(resolver, uri);
        if (photo != null) card.put("photo", photo);
        return card;
    }

    /** the contact's thumbnail, or null when there is none or it is larger than PHOTO_MAX */
    private static byte[] photo(ContentResolver resolver, Uri uri) {
        // false asks for the thumbnail, not the high-resolution photo.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri, false)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // Reading stops as soon as the data passes 262144 bytes, so an oversized photo is
                // never fully buffered and is dropped rather than truncated.
                if (out.size() > PHOTO_MAX) return null;
            }
            // An empty stream counts as no photo.
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
    private static final int PHOTO_MAX = 256 * 1024;

    /** the contact as it stands now, found again by id and lookup key, or null when it is gone */
    static Map<String, Object> copyOf(ContentResolver resolver, long contactId, String lookup) {
        Uri uri;
        try {
            // lookupContact resolves the lookup URI to the contact as it is now, or null when the
            // contact no longer exists.
            uri = ContactsContract.Contacts.lookupContact(resolver,
                    ContactsContract.Contacts.getLookupUri(contactId, lookup));
        } catch (RuntimeException e) {
            return null;
        }
        return uri != null ? copy(resolver, uri) : null;
    }

    /** the contact with the given lookup key */
    static Map<String, Object> copyByKey(ContentResolver resolver, String lookup) {
        // The key is encoded so that it stays a single path segment.
        return copy(resolver, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(lookup)));
    }

    /** every contact with its display name, name parts and nicknames, keyed by lookup key */
    static List<Map<String, Object>> candidates(ContentResolver resolver) {
        // Data holds several rows per contact. This map merges them by lookup key and keeps the
        // order in which contacts were first seen.
        Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
        String where = ContactsContract.Data.MIMETYPE + " IN (?, ?)";
        String[] args = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
        String[] cols = {ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.Nickname.NAME};
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, cols, where, args, null)) {
            while (c != null && c.moveToNext()) {
                String key = c.getString(0);
                if (key == null) continue;
                Map<String, Object> person = seen.get(key);
                if (person == null) {
                    // The display name comes from the first row seen for the contact.
                    person = Core.map("key", key, "display", text(c, 2), "nicknames", new ArrayList<String>());
                    seen.put(key, person);
                }
                // A later structured-name row overwrites the name parts. Nicknames accumulate, and
                // empty ones are skipped.
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
                    person.put("given", text(c, 3));
                    person.put("middle", text(c, 4));
                    person.put("family", text(c, 5));
                } else if (!text(c, 6).isEmpty()) {
                    ((List<String>) person.get("nicknames")).add(text(c, 6));
                }
            }
        } catch (RuntimeException e) {
            // Unlike imRows, a failure here discards everything read so far.
            return new ArrayList<>();
        }
        return new ArrayList<>(seen.values());
    }

    private static String text(Cursor c, int column) {
        String s = c.getString(column);
        return s == null ? "" : s;
    }

    /** every contact that carries an LXMF address, with that address */
    static List<Map<String, Object>> imRows(ContentResolver resolver) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        // UPPER makes the match case-insensitive, so "lxmf" and "Lxmf" are found too. This only
        // works while LXMF stays uppercase.
        String where = ContactsContract.CommonDataKinds.Im.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Im.PROTOCOL + " = ? AND UPPER("
                + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = ?";
        String[] args = {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM), LXMF};
        String[] cols = {ContactsContract.CommonDataKinds.Im.DATA,
                ContactsContract.CommonDataKinds.Im.CONTACT_ID, ContactsContract.CommonDataKinds.Im.LOOKUP_KEY};
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, cols, where, args, null)) {
            while (c != null && c.moveToNext()) {
                // Every IM row re-reads its contact. A contact with two LXMF addresses therefore
                // appears twice, once with each address.
                Map<String, Object> card = copyOf(resolver, c.getLong(1), text(c, 2));
                if (card != null) {
                    card.put("address", text(c, 0));
                    rows.add(card);
                }
            }
        } catch (RuntimeException e) {
            // keep whatever was read before the failure
        }
        return rows;
    }

    /** updates every linked peer from its contact, drops links to deleted contacts and relinks by address */
    static void refresh(Context context) {
        // Without permission the links are left exactly as they are.
        if (!canRead(context)) return;
        ContentResolver resolver = context.getContentResolver();
        for (Map<String, Object> link : Core.links()) {
            String peer = Core.str(link, "peer");
            Map<String, Object> card = copyOf(resolver, Core.num(link, "contact_id"), Core.str(link, "lookup"));
            if (card == null) {
                Core.unlink(peer);
            } else {
                Core.link(peer, card);
            }
        }
        // Relinking runs after the existing links have been updated or dropped.
        Core.relink(imRows(resolver));
    }

    /**
     * There is only one observer per process. observe is synchronized so it cannot be registered
     * twice.
     */
    private static ContentObserver observer;

    /** the book does not say which contact changed, so every change refreshes all links */
    static synchronized void observe(Context context) {
        // A call made before permission is granted does nothing, so a later call can still
        // register the observer.
        if (observer != null || !canRead(context)) return;
        Context app = context.getApplicationContext();
        // The main-looper handler only debounces. refresh runs on its own thread because it
        // queries the provider.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refresh(app);
                    }
                }, "loquax-book").start();
            }
        };
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Removing the pending run before posting means a burst of changes leads to one
                // refresh, two seconds after the last change.
                handler.removeCallbacks(run);
                handler.postDelayed(run, SETTLE_MS);
            }
        };
        app.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, observer);
        // One refresh runs right after registering, to catch changes made before observing began.
        handler.postDelayed(run, SETTLE_MS);
    }

    /** how long the book must be quiet before it is read again, since changes come in bursts */
    private static final long SETTLE_MS = 2000;

    /** the peer hash from an imto://lxmf/ intent, or null */
    static String imtoPeer(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"imto".equalsIgnoreCase(uri.getScheme())
                || !"lxmf".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        String raw = uri.getLastPathSegment();
        if (raw == null) return null;
        String hex = raw.trim().toLowerCase(Locale.ROOT);
        // The hash must be exactly 32 hex digits after trimming. Uppercase input is accepted
        // because it is lowercased first.
        return hex.matches("[0-9a-f]{32}") ? hex : null;
    }
}

/*
 * Part of the stand-in for the native engine (see Engine): the contact page and the links to the phone's address book.
 */
package stub.engine;

import java.util.Map;

import static stub.engine.Values.*;

final class Contacts {
    private Contacts() {}

    /** Adds the phone-contact link and the banner to the chat's header. */
    static void header(Node n, Conv c, Map<String, Object> header) {
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}

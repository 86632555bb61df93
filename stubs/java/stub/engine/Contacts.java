/*
 * Part of the stand-in for the native engine (see Engine): the contact page and the links to the phone's address book.
 */
package stub.engine;

import java.util.Map;

import static stub.engine.Values.*;

final class Contacts {
    private Contacts() {}

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}

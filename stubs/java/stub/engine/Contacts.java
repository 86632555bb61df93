/*
 * Part of the stand-in for the native engine (see Engine): the contact page and the links to the phone's address book.
 *
 * A link is kept in the conversation's extra under "link": the phone contact's card as the app
 * copied it (contact_id, lookup, name, photo). Suggestions compare the name the peer announced
 * with the phone's contacts the app hands over.
 */
package stub.engine;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stub.engine.Values.*;

final class Contacts {
    private Contacts() {}

    /** Positions the contact page lists at most, newest first. */
    private static final int POSITIONS = 10;

    /** Adds the phone-contact link and the banner to the chat's header. */
    static void header(Node n, Conv c, Map<String, Object> header) {
        Map<String, Object> link = link(c);
        header.put("linked", link != null);
        header.put("ask_link", link == null && c.askLink && !c.group);
        if (link == null) return;
        header.put("contact_id", num(link, "contact_id"));
        header.put("lookup", str(link, "lookup"));
        List<Object> others = new ArrayList<>();
        for (Map<String, Object> a : addresses(n, str(link, "lookup")))
            if (!c.peer.equals(a.get("peer"))) others.add(a);
        header.put("others", others);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> link(Conv c) {
        return c.extra.get("link") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** The conversations linked to the phone contact with this lookup key. */
    private static List<Map<String, Object>> addresses(Node n, String lookup) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Conv c : n.s.convs.values()) {
            Map<String, Object> link = link(c);
            if (link != null && !lookup.isEmpty() && lookup.equals(str(link, "lookup")))
                out.add(map("peer", c.peer, "name",
                        !c.petname.isEmpty() ? c.petname : !c.name.isEmpty() ? c.name : new Conv(c.peer).title()));
        }
        return out;
    }

    /** The contact page. */
    private static Map<String, Object> detail(Node n, Conv c) {
        Map<String, Object> link = link(c);
        Map<String, Object> d = map("name", c.title(), "initials", Session.initials(c.title()),
                "petname", c.petname, "verified", c.verified, "blocked", c.blocked,
                "muted", c.muted(now()), "muted_until", c.mutedUntil, "linked", link != null,
                "fingerprint", fingerprint(c.peer), "last_received", c.lastReceived, "last_sent", c.lastSent,
                "last_sent_how", how(c), "home_client", !n.s.server.isEmpty());
        if (link != null) {
            d.put("contact_id", num(link, "contact_id"));
            d.put("lookup", str(link, "lookup"));
        }
        d.put("positions", positions(c));
        d.putAll(Codes.qr(Codes.lxma(c.peer, c.name)));
        return d;
    }

    /** The address in groups of four hex digits. */
    private static String fingerprint(String peer) {
        return String.join(" ", peer.split("(?<=\\G.{4})"));
    }

    /** How our last message reached them: straight through the network folder, or its state word. */
    private static String how(Conv c) {
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            Msg m = c.messages.get(i);
            if (!m.ours) continue;
            return m.state.equals("delivered") || m.state.equals("read") ? "direct" : m.state;
        }
        return "";
    }

    /** The positions they sent, newest first. */
    private static List<Object> positions(Conv c) {
        List<Object> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int i = c.messages.size() - 1; i >= 0 && out.size() < POSITIONS; i--) {
            Msg m = c.messages.get(i);
            if (m.ours || !m.kind.equals("position") || !(m.extra.get("lat_e6") instanceof Number)
                    || !(m.extra.get("lon_e6") instanceof Number)) continue;
            // A fix carries its own time, which a live share moves on.
            long at = m.extra.get("at") instanceof Number t ? t.longValue() : m.at;
            LocalDate day = Instant.ofEpochSecond(at).atZone(ZoneId.systemDefault()).toLocalDate();
            String word = day.equals(today) ? "Today" : day.equals(today.minusDays(1)) ? "Yesterday"
                    : day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH));
            out.add(map("at", at, "lat_e6", num(m.extra, "lat_e6"), "lon_e6", num(m.extra, "lon_e6"), "day", word));
        }
        return out;
    }

    /** The phone contacts whose names match the name the peer goes by, best match first. */
    private static List<Object> suggest(Conv c, List<Map<String, Object>> people) {
        String name = (c.name.isEmpty() ? c.petname : c.name).trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (name.isEmpty()) return out;
        List<String> words = Arrays.asList(name.split("\\s+"));
        String[] fields = {"display", "nickname", "given", "words", "prefix"};
        for (String field : fields)
            for (Map<String, Object> p : people) {
                String display = str(p, "display").trim().toLowerCase(Locale.ROOT);
                String nickname = "";
                if (p.get("nicknames") instanceof List<?> nicks)
                    for (Object k : nicks)
                        if (String.valueOf(k).trim().equalsIgnoreCase(name) || String.valueOf(k).trim().equalsIgnoreCase(words.get(0)))
                            nickname = String.valueOf(k);
                boolean hit = switch (field) {
                    case "display" -> display.equals(name);
                    case "nickname" -> !nickname.isEmpty();
                    case "given" -> str(p, "given").trim().equalsIgnoreCase(words.get(0));
                    case "words" -> Arrays.asList(display.split("\\s+")).containsAll(words);
                    default -> display.length() >= 3 && (display.startsWith(name) || name.startsWith(display));
                };
                if (!hit || out.stream().anyMatch(s -> str(cast(s), "key").equals(str(p, "key")))) continue;
                Map<String, Object> s = map("key", str(p, "key"), "field", field);
                if (field.equals("nickname")) s.put("nickname", nickname);
                out.add(s);
            }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    /** Keeps the card as the conversation's link. */
    private static void keep(Conv c, Map<String, Object> card) {
        HashMap<String, Object> link = new HashMap<>();
        for (String k : new String[] {"contact_id", "lookup", "name", "photo"})
            if (card.get(k) != null) link.put(k, card.get(k));
        c.extra.put("link", link);
        c.askLink = false;
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        State s = n.s;
        switch (t) {
            case "links": {
                List<Object> links = new ArrayList<>();
                for (Conv c : s.convs.values()) {
                    Map<String, Object> link = link(c);
                    if (link != null) links.add(map("peer", c.peer, "contact_id", num(link, "contact_id"),
                            "lookup", str(link, "lookup")));
                }
                Map<String, Object> a = ok();
                a.put("links", links);
                return a;
            }
            case "contact": {
                Map<String, Object> a = ok();
                a.put("addresses", addresses(n, str(r, "lookup")));
                return a;
            }
            case "relink": {
                // Every phone contact carrying a known address is linked to it.
                boolean changed = false;
                for (Map<String, Object> row : list(r, "rows")) {
                    Conv c = s.convs.get(str(row, "address").trim().toLowerCase(Locale.ROOT));
                    if (c == null) continue;
                    keep(c, row);
                    changed = true;
                }
                if (changed) n.changed();
                return ok();
            }
            case "detail":
            case "verify":
            case "block":
            case "not_now":
            case "suggest":
            case "link":
            case "unlink": {
                Conv c = s.convs.get(str(r, "peer"));
                if (c == null) return error("There is no conversation with " + str(r, "peer") + ".");
                switch (t) {
                    case "detail" -> {
                        return detail(n, c);
                    }
                    case "suggest" -> {
                        Map<String, Object> a = ok();
                        a.put("suggestions", suggest(c, list(r, "people")));
                        return a;
                    }
                    case "verify" -> c.verified = bool(r, "verified");
                    case "block" -> c.blocked = bool(r, "block");
                    case "not_now" -> c.askLink = false;
                    case "link" -> keep(c, r.get("card") instanceof Map<?, ?> m ? cast(m) : ok());
                    default -> c.extra.remove("link");
                }
                n.changed();
                return ok();
            }
            default:
                return null;
        }
    }
}

/*
 * Part of the stand-in for the native engine (see Engine): the Browse and Rooms panes, served from the network folder.
 *
 * Browse is enabled when the network folder (Node.net()) has a subfolder pages/, Rooms when it has rooms/.
 *
 * Pages: pages/<node>/<page> is a plain text file. The address "<node>/<page>" opens it, "<node>" alone
 * opens "<node>/index". Each line of the file is a line of the page, cut to the width the app reports
 * (browse_size); page up and down move by the height it reports. Within a line:
 *   # text            at the start, a heading: the line is bold
 *   [label](target)   a link; target is an address, "/<page>" on the same node, "copy:TEXT" (TEXT goes to
 *                     the clipboard) or "file:NAME" (downloads pages/<node>/NAME to <home>/files/<node>/NAME)
 *   {name}            a form field, shown as its value (underscores while empty); tapping asks for a value
 * The places menu lists the nodes, one item a folder under pages/.
 *
 * Rooms: rooms/<room> is a file of lines "<who>TAB<text>" (a line without a tab has no speaker, and text
 * starting "/me " is an action). Saying a line appends "<own name>TAB<text>", so every home sharing the
 * folder sees it. A room's unread count is its lines past those this identity has seen.
 */
package stub.engine;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.engine.Values.*;

final class Pages {
    private Pages() {}

    private static final Pattern MARK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)]*)\\)|\\{(\\w+)\\}");

    /** What the Browse tab shows; kept in State.extra. */
    static final class Browse implements Serializable {
        private static final long serialVersionUID = 1;
        boolean open;
        boolean places;
        String address = "";
        final ArrayList<String> history = new ArrayList<>();
        long top;
        final HashMap<String, String> fields = new HashMap<>();
        String active = "";
        String copy = "";
        String file = "";
        String fileName = "";
    }

    /** What the Rooms tab shows; kept in State.extra. */
    static final class Rooms implements Serializable {
        private static final long serialVersionUID = 1;
        boolean open;
        String room = "";
        String draft = "";
        /** The room names in the order the hub last drew them. */
        final ArrayList<String> drawn = new ArrayList<>();
        /** Lines seen, by room. */
        final HashMap<String, Long> seen = new HashMap<>();
        /** The rooms folder's size when last looked at, to tell when others said something. */
        long heard;
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            case "browse":
                return browse(n, str(r, "action"), str(r, "node"), str(r, "value"));
            case "browse_size":
                n.s.extra.put("browse_cols", num(r, "cols"));
                n.s.extra.put("browse_lines", num(r, "lines"));
                return ok();
            case "browse_screen":
                return browseScreen(n);
            case "rooms":
                return rooms(n, str(r, "verb"), str(r, "arg"), (int) num(r, "index"));
            case "rooms_screen":
                return roomsScreen(n);
            default:
                return null;
        }
    }

    private static Browse browse(Node n) {
        return (Browse) n.s.extra.computeIfAbsent("browse", k -> new Browse());
    }

    private static Map<String, Object> browse(Node n, String action, String node, String value) {
        Browse b = browse(n);
        switch (action) {
            case "tab":
                b.open = true;
                return ok();
            case "chats":
                n.s.extra.put("browse", new Browse());
                return ok();
            case "go":
                return go(b, value.trim(), true);
            case "places":
                b.places = !b.places;
                return ok();
            case "back":
                if (b.places) b.places = false;
                else if (!b.history.isEmpty()) go(b, b.history.remove(b.history.size() - 1), false);
                return ok();
            case "scroll": {
                long height = num(n.s.extra, "browse_lines");
                long most = Math.max(0, layout(n, b).size() - height);
                b.top = Math.max(0, Math.min(most, b.top + ("pageup".equals(value) ? -height : height)));
                return ok();
            }
            case "activate":
                if (node.startsWith("field_")) {
                    b.active = node;
                    return ok();
                }
                if (node.startsWith("copy:")) {
                    b.copy = node.substring(5);
                    return ok();
                }
                if (node.startsWith("file:")) return download(n, b, new File(node.substring(5)).getName());
                b.places = false;
                return go(b, node.startsWith("/") ? nodeOf(b.address) + node : node, true);
            case "fill":
                b.fields.put(node, value);
                b.active = "";
                return ok();
            default:
                return error("unknown browse action " + action);
        }
    }

    private static String nodeOf(String address) {
        int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(0, slash);
    }

    private static File page(String address) {
        String node = nodeOf(address);
        String name = address.length() > node.length() + 1 ? address.substring(node.length() + 1) : "index";
        return new File(new File(new File(Node.net(), "pages"), node), name);
    }

    /** Opens the page at an address, keeping the one left in the history when asked. */
    private static Map<String, Object> go(Browse b, String address, boolean keep) {
        if (address.isEmpty() || !page(address).isFile()) return error("There is no page at " + address + ".");
        if (keep && !b.address.isEmpty()) b.history.add(b.address);
        b.address = address;
        b.top = 0;
        b.fields.clear();
        b.active = "";
        return ok();
    }

    private static Map<String, Object> download(Node n, Browse b, String name) {
        File from = new File(page(b.address).getParentFile(), name);
        File to = new File(new File(new File(n.home, "files"), nodeOf(b.address)), name);
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return error("There is no file " + name + " on " + nodeOf(b.address) + ".");
        }
        b.file = to.getPath();
        b.fileName = name;
        return ok();
    }

    /** The open page's lines, each a list of runs, cut to the reported width. */
    private static List<List<Map<String, Object>>> layout(Node n, Browse b) {
        List<List<Map<String, Object>>> out = new ArrayList<>();
        if (b.address.isEmpty()) return out;
        List<String> text;
        try {
            text = Files.readAllLines(page(b.address).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return out;
        }
        long cols = num(n.s.extra, "browse_cols");
        for (String line : text) {
            boolean heading = line.startsWith("# ");
            if (heading) line = line.substring(2);
            List<Map<String, Object>> runs = new ArrayList<>();
            Matcher m = MARK.matcher(line);
            int at = 0;
            while (m.find()) {
                runs.add(map("text", line.substring(at, m.start()), "bold", heading));
                if (m.group(3) == null) {
                    runs.add(map("text", m.group(1), "node", m.group(2), "underline", true, "bold", heading));
                } else {
                    String field = "field_" + m.group(3), value = b.fields.getOrDefault(field, "");
                    runs.add(map("text", value.isEmpty() ? "________" : value, "node", field,
                            "underline", true, "reverse", field.equals(b.active), "bold", heading));
                }
                at = m.end();
            }
            runs.add(map("text", line.substring(at), "bold", heading));
            // Runs go on a line until it is full; what does not fit starts the next one.
            List<Map<String, Object>> row = new ArrayList<>();
            long width = 0;
            for (Map<String, Object> run : runs) {
                String rest = str(run, "text");
                while (cols > 0 && width + rest.length() > cols) {
                    int take = (int) (cols - width);
                    Map<String, Object> part = new LinkedHashMap<>(run);
                    part.put("text", rest.substring(0, take));
                    row.add(part);
                    out.add(row);
                    row = new ArrayList<>();
                    width = 0;
                    rest = rest.substring(take);
                }
                if (rest.isEmpty()) continue;
                Map<String, Object> part = new LinkedHashMap<>(run);
                part.put("text", rest);
                row.add(part);
                width += rest.length();
            }
            out.add(row);
        }
        return out;
    }

    private static Map<String, Object> browseScreen(Node n) {
        Browse b = browse(n);
        Map<String, Object> s = map("enabled", new File(Node.net(), "pages").isDirectory(), "open", b.open,
                "back", b.places || !b.history.isEmpty(), "address", b.address, "address_hint", "node/page");
        List<List<Map<String, Object>>> all = layout(n, b);
        long height = num(n.s.extra, "browse_lines");
        long end = height > 0 ? Math.min(all.size(), b.top + height) : all.size();
        List<Object> lines = new ArrayList<>();
        for (int i = (int) Math.min(b.top, end); i < end; i++) lines.add(map("runs", all.get(i)));
        s.put("lines", lines);
        s.put("status", b.address.isEmpty() ? "Type an address, or open \u2630 for the places."
                : !b.active.isEmpty() ? "Filling " + b.active.substring(6)
                : "Lines " + Math.min(b.top + 1, end) + "\u2013" + end + " of " + all.size());
        List<Object> rows = new ArrayList<>();
        if (b.places) {
            s.put("sheet", "Places");
            rows.add(map("text", "Nodes", "kind", "heading"));
            String[] nodes = new File(Node.net(), "pages").list();
            if (nodes != null) {
                Arrays.sort(nodes);
                for (String node : nodes) rows.add(map("text", node, "kind", "item", "node", node));
            }
        }
        s.put("rows", rows);
        // A copy and a file are handed over once.
        s.put("copy", b.copy);
        s.put("file", b.file);
        s.put("file_name", b.fileName);
        b.copy = b.file = b.fileName = "";
        return s;
    }

    private static Rooms rooms(Node n) {
        return (Rooms) n.s.extra.computeIfAbsent("rooms", k -> new Rooms());
    }

    private static File room(String name) {
        return new File(new File(Node.net(), "rooms"), name);
    }

    private static List<String> said(String name) {
        try {
            return Files.readAllLines(room(name).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static Map<String, Object> rooms(Node n, String verb, String arg, int index) {
        Rooms r = rooms(n);
        switch (verb) {
            case "tab":
                r.open = true;
                return ok();
            case "chats":
                r.open = false;
                r.room = r.draft = "";
                return ok();
            case "show":
                if (index < 0) {
                    r.room = "";
                    return ok();
                }
                if (index >= r.drawn.size() || !room(r.drawn.get(index)).isFile()) return error("There is no such room.");
                r.room = r.drawn.get(index);
                return ok();
            case "say": {
                String text = arg.replace('\n', ' ').trim();
                if (r.room.isEmpty()) return error("You are not in a room.");
                if (text.isEmpty()) return error("There is nothing to say.");
                String who = n.s.name.isEmpty() ? n.s.address : n.s.name;
                try {
                    Files.writeString(room(r.room).toPath(), who + "\t" + text + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.APPEND);
                } catch (IOException e) {
                    r.draft = arg;
                    return error("The line could not be said: " + e.getMessage());
                }
                r.draft = "";
                return ok();
            }
            default:
                return error("unknown rooms verb " + verb);
        }
    }

    private static Map<String, Object> roomsScreen(Node n) {
        Rooms r = rooms(n);
        Map<String, Object> s = map("enabled", new File(Node.net(), "rooms").isDirectory(), "open", r.open,
                "room", r.room, "input", r.draft);
        List<Object> lines = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        if (r.room.isEmpty()) {
            String[] names = new File(Node.net(), "rooms").list();
            r.drawn.clear();
            if (names != null) r.drawn.addAll(Arrays.asList(names));
            r.drawn.sort(null);
            for (String name : r.drawn)
                rows.add(map("name", name, "unread", Math.max(0, said(name).size() - r.seen.getOrDefault(name, 0L))));
            s.put("hub", r.drawn.size() + (r.drawn.size() == 1 ? " room" : " rooms") + " on the hub");
            s.put("hint", "Open a room to talk");
        } else {
            List<String> all = said(r.room);
            java.util.Set<String> people = new java.util.HashSet<>();
            for (String line : all) {
                int tab = line.indexOf('\t');
                String who = tab < 0 ? "" : line.substring(0, tab);
                String text = line.substring(tab + 1);
                boolean action = text.startsWith("/me ");
                if (!who.isEmpty()) people.add(who);
                lines.add(map("kind", action ? "action" : "line", "who", who, "text", action ? text.substring(4) : text));
            }
            r.seen.put(r.room, (long) all.size());
            s.put("hub", all.size() + " lines in " + r.room);
            s.put("hint", "Say something in " + r.room);
            s.put("live", people.size() + (people.size() == 1 ? " person has" : " people have") + " spoken here");
        }
        s.put("rows", rows);
        s.put("lines", lines);
        return s;
    }

    /** Whether lines were said in the rooms since last looked, while the Rooms tab is open. */
    static boolean heard(Node n) {
        Rooms r = rooms(n);
        if (!r.open) return false;
        long size = 0;
        File[] all = new File(Node.net(), "rooms").listFiles();
        if (all != null) for (File f : all) size += f.length() + 1;
        if (size == r.heard) return false;
        r.heard = size;
        return true;
    }
}

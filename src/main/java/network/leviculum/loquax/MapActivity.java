/*
 * Shows the map on a whole screen by loading the conversation list's layout, hiding its chat pane
 * and showing its map pane, then handing search, permission results, back presses and pausing to a
 * MapPane. The intent's extras choose where the map starts. While resumed, the screen receives
 * session events and marks the app as in front through Core.front. Changes make the map ask again,
 * a stopped session closes the screen, and other events except sync become lines on the map. The
 * service link is bound in onStart and unbound in onStop.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Map;

/**
 * The map on a whole screen, reusing the conversation list's layout with the map pane shown.
 */
public class MapActivity extends Activity implements Events.Listener {
    /** In: the friend to open the map at. */
    static final String FRIEND = "friend";
    /** In: where to centre, in millionths of a degree, and the zoom in thousandths. */
    static final String LAT_E6 = "lat_e6";
    static final String LON_E6 = "lon_e6";
    static final String ZOOM_MILLI = "zoom_milli";
    /**
     * In: the peer of the chat this was opened from; it also marks the selected friend when
     * centring on bare coordinates.
     */
    static final String SELECTED = "selected";

    private final ServiceLink link = new ServiceLink(this);
    private MapPane map;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_conversations);
        ConversationsActivity.subView(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.map);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { map.search(); }});
        ((ImageButton) findViewById(R.id.search)).setImageDrawable(new Glyph(Glyph.Kind.SEARCH, getColor(R.color.text)));
        ((ImageButton) findViewById(R.id.search)).setContentDescription(getString(R.string.friends_search));
        findViewById(R.id.pane_chats).setVisibility(View.GONE);
        findViewById(R.id.pane_map).setVisibility(View.VISIBLE);
        final ImageButton menu = findViewById(R.id.menu);
        menu.setImageDrawable(new Glyph(Glyph.Kind.MENU, getColor(R.color.text)));
        menu.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ConversationsActivity.showMenu(MapActivity.this, menu); }});

        // Choosing the chat this was opened from returns to it instead of opening it again.
        final String from = getIntent().getStringExtra(SELECTED);
        // The from value may be null; peer.equals(null) is false, so every chosen peer then opens
        // a new ChatActivity.
        map = new MapPane(this, new MapPane.Host() { @Override public void chat(String peer) {
            if (peer.equals(from)) { finish(); return; }
            startActivity(new Intent(MapActivity.this, ChatActivity.class).putExtra(ChatActivity.PEER, peer)); }});

        // The extras are checked in this order: a friend wins over coordinates. Coordinates with a
        // zoom call centreAt; without a zoom they call centreOn. The 0 defaults are never read,
        // since each extra is checked with hasExtra first.
        if (getIntent().hasExtra(FRIEND)) map.openAt(getIntent().getStringExtra(FRIEND));
        else if (getIntent().hasExtra(LAT_E6) && getIntent().hasExtra(LON_E6) && getIntent().hasExtra(ZOOM_MILLI))
            map.centreAt(getIntent().getLongExtra(LAT_E6, 0), getIntent().getLongExtra(LON_E6, 0),
                         getIntent().getLongExtra(ZOOM_MILLI, 0));
        else if (getIntent().hasExtra(LAT_E6) && getIntent().hasExtra(LON_E6))
            map.centreOn(getIntent().getLongExtra(LAT_E6, 0), getIntent().getLongExtra(LON_E6, 0),
                         getIntent().getStringExtra(SELECTED));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // When the map claims the request code, the base class does not see the result.
        if (map.permission(code)) return;
        super.onRequestPermissionsResult(code, permissions, results);
    }

    @Override public void onBackPressed() { if (map.back()) return; super.onBackPressed(); }

    @Override protected void onStart() { super.onStart(); link.bind(); }
    @Override protected void onStop() { link.unbind(); super.onStop(); }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the calls in onPause, which undo these in reverse order.
        Events.listen(this);
        Core.front(true);
        map.ask();
    }

    @Override protected void onPause() { map.pause(); Core.front(false); Events.listen(null); super.onPause(); }

    @Override
    public void onEvent(Map<String, Object> event) {
        String kind = Core.str(event, "t");
        if ("changed".equals(kind)) map.ask();
        else if ("stopped".equals(kind)) finish();
        else if (!"sync".equals(kind))
            map.event(Ui.eventLine(this, event));
    }
}

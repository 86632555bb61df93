/*
 * Shows one conversation whose content comes from Core as maps. refresh() fetches
 * Core.messages(peer), keeps the result in header and rows, and redraws the title, banners,
 * compose bar, pinned line and message list (through the inner Adapter) from them. User actions go
 * back to Core as calls that return either null or a line of text; say() shows that line in the
 * status view, and a refresh usually follows. Slow work (reading picked photos and files, sending
 * voice, loading thumbnails, fetching voice audio) runs on single-thread executors and posts its
 * result back to the main thread. onResume opens the engine and starts listening, onPause closes
 * it, and the mirroring flag stops the activity's own writes to the compose field from being
 * reported back as draft changes.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One conversation: the message list, the compose bar and the sheets and
 * dialogs opened from it. What to show comes from {@code Core}.
 */
public class ChatActivity extends Activity implements Events.Listener {

  /**
   * Request codes for startActivityForResult and requestPermissions. They must differ from each
   * other and from the codes of other classes used below (Voice.ASK for the microphone, Book.ASK
   * for contacts, Book.PICK and Book.INSERT for picked contacts), and from any code
   * locator.result() takes. The result callbacks tell answers apart by code alone.
   */
  private static final int CONTACT = 45;
  private static final int PHOTO = 46;
  private static final int FILE = 47;
  private static final int CAMERA = 48;
  /**
   * Permission request code for the camera. onRequestPermissionsResult checks it only after
   * locator.result() has declined the request; a grant there calls takePhoto() again.
   */
  private static final int CAMERA_ASK = 4298;
  /** In debuggable builds this file in private storage is staged instead
   *  of opening the camera. */
  static final String CAMERA_FIXTURE = "camera-fixture.jpg";
  /** Largest picked photo that is read into memory. */
  private static final int PICKED_MAX = 64 << 20;
  /** Bytes of a picked file that are kept; the rest is only counted. */
  private static final int FILE_KEEP = 1000000;
  /**
   * Intent extra holding the peer id. It is also passed to ContactActivity and PhotoActivity, and
   * to a new ChatActivity when another address of the linked contact is picked.
   */
  static final String PEER = "peer";
  /**
   * Bubble corner radius in dp. A corner that faces a joined neighbouring message uses
   * CORNER_GROUPED instead, so a run of messages reads as one block.
   */
  private static final float CORNER = 18f;
  private static final float CORNER_GROUPED = 6f;
  /**
   * Base edge of a photo frame in dp; photo() scales the shorter side of the frame from it.
   */
  private static final int PHOTO_DP = 240;
  /**
   * Preferences file and key recording that the microphone prompt was shown at least once.
   * askForMicrophone() needs this because shouldShowRequestPermissionRationale returns false both
   * before the first request and after the user chose not to be asked again.
   */
  private static final String MIC_ASKS = "asks";
  private static final String MIC_ASKED = "microphone";
  /**
   * Preferences file mapping a peer id to the key of its pinned message.
   */
  private static final String PINS = "pins";

  /** Quick reactions offered on long press. */
  private static final String[] QUICK = {
      "\u2764\uFE0F", "\uD83D\uDC4D", "\uD83D\uDC4E",
      "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22"};

  /**
   * Peer id from the launching intent. sendable(), closeSheet() and tellDraft() skip their engine
   * calls when it is null.
   */
  private String peer;
  /**
   * Messages from the last successful refresh, in display order. The adapter, search, pinning,
   * selection and draft mirroring all index into this list, so it is replaced in place and never
   * reassigned.
   */
  private final List<Map<String, Object>> rows = new ArrayList<>();
  /**
   * The last map from Core.messages that had no error. Menus and dialogs read the name, lookup,
   * linked state and group data from it.
   */
  private Map<String, Object> header = Core.map();
  private View banner;
  private View shareChip;
  private TextView shareWords;
  private Button shareStop;
  private TextView title;
  private AvatarView avatar;
  private TextView status;
  private ListView list;
  private EditText compose;
  private ImageButton send;
  private ImageButton record;
  private RecordingBar recordingBar;
  private final Map<String, ImageButton> barButtons = new HashMap<>();
  private View stagedBar;
  private ImageView stagedView;
  private TextView stagedWords;
  /**
   * Staged words last shown. It lets showStaged() load the thumbnail once per change and lets a
   * late thumbnail see whether the same photo is still staged.
   */
  private String stagedShown = "";
  /**
   * The open bottom sheet, or null. sheetShown holds the key showSheet() built for it; both are
   * cleared together whenever the sheet goes away.
   */
  private Dialog sheet;
  private String sheetShown = "";
  /** Set on resume so the next refresh puts the engine's draft into the field. */
  private boolean draftOwed = true;
  /**
   * Set once the invitation dialog has opened on this activity instance; nothing resets it, so a
   * refresh never opens the dialog a second time.
   */
  private boolean invitationShown;
  /**
   * Passed to GroupDialogs so that group actions can redraw this screen when they finish.
   */
  private final Runnable again = new Runnable() {
    @Override public void run() {
      refresh();
    }
  };
  private View replyBar;
  private Adapter adapter;
  private final Locator locator = new Locator(this);
  /**
   * Bound in onStart and unbound in onStop.
   */
  private final ServiceLink link = new ServiceLink(this);
  /**
   * Photo thumbnails keyed by message key. The budget, 16 << 20 = 16,777,216, is counted in bytes
   * because sizeOf returns each bitmap's byte count, so large thumbnails push older ones out
   * sooner.
   */
  private final LruCache<Long, Bitmap> thumbs = new LruCache<Long, Bitmap>(16 << 20) {
    @Override protected int sizeOf(Long key, Bitmap bitmap) {
      return bitmap.getByteCount();
    }
  };
  /**
   * Runs on the main looper, so tick's refresh touches views on the UI thread.
   */
  private final Handler ticker = new Handler(Looper.getMainLooper());
  /**
   * Redraws every 30 seconds so relative times and stale positions update. onResume posts it once
   * and onPause removes it, so only one chain runs while the screen is in front.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      refresh();
      ticker.postDelayed(this, 30_000);
    }
  };

  /**
   * Finds the views and wires every button, the compose watcher and the list handlers. The first
   * sendable() call comes after barButtons, stagedBar, recordingBar and replyBar are set, because
   * bar() touches all of them.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_chat);
    // May be null when the intent carries no peer.
    peer = getIntent().getStringExtra(PEER);
    title = findViewById(R.id.title);
    avatar = findViewById(R.id.avatar);
    status = findViewById(R.id.status);
    compose = findViewById(R.id.compose);
    send = findViewById(R.id.send);
    int fg = getColor(R.color.text);
    ImageButton back = findViewById(R.id.back);
    back.setImageDrawable(new Glyph(Glyph.Kind.BACK, fg));
    back.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    // Tapping the name or the avatar opens the contact screen.
    View.OnClickListener opensContact = new View.OnClickListener() {
      @Override public void onClick(View v) {
        openContact();
      }
    };
    avatar.setOnClickListener(opensContact);
    title.setOnClickListener(opensContact);
    ImageButton menu = findViewById(R.id.menu);
    menu.setImageDrawable(new Glyph(Glyph.Kind.MENU, fg));
    menu.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showMenu(menu);
      }
    });

    // Which of these buttons show is decided in bar() from Core.bar.
    int icon = getColor(R.color.text_secondary);
    ImageButton emoji = findViewById(R.id.emoji);
    emoji.setImageDrawable(new Glyph(Glyph.Kind.EMOJI, getColor(R.color.text_secondary)));
    emoji.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        pickEmoji();
      }
    });
    // The keys of barButtons are the button ids that Core.bar lists; bar() hides every button
    // whose key is absent from that list.
    barButtons.put("emoji", emoji);

    ImageButton locate = findViewById(R.id.locate);
    locate.setImageDrawable(new Glyph(Glyph.Kind.LOCATE, icon));
    locate.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openSheet("position");
      }
    });
    barButtons.put("locate", locate);

    ImageButton camera = findViewById(R.id.camera);
    camera.setImageDrawable(new Glyph(Glyph.Kind.CAMERA, icon));
    camera.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        takePhoto();
      }
    });
    barButtons.put("camera", camera);

    record = findViewById(R.id.record);
    record.setImageDrawable(new Glyph(Glyph.Kind.MIC, icon));
    barButtons.put("record", record);
    // Recording itself lives in RecordingBar.
    recordingBar = new RecordingBar(this, (RecordFrame) findViewById(R.id.compose_frame),
        findViewById(R.id.compose_row), record, new RecordingBar.Host() {
          @Override public String peer() {
            return peer;
          }

          @Override public void line(String text) {
            ChatActivity.this.line(text);
          }

          @Override public boolean mayRecord() {
            return microphoneAllowed();
          }

          @Override public void stopPlaying() {
            player.stop();
          }

          @Override public void send(byte[] pcm, int rate) {
            sendVoice(pcm, rate);
          }

          @Override public void askMicrophone() {
            askForMicrophone();
          }
        });

    ImageButton plus = findViewById(R.id.plus);
    plus.setImageDrawable(new Glyph(Glyph.Kind.PLUS, getColor(R.color.on_send)));
    plus.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openSheet("attach");
      }
    });
    barButtons.put("plus", plus);
    barButtons.put("send", send);

    stagedBar = findViewById(R.id.staged_bar);
    stagedView = findViewById(R.id.staged);
    stagedWords = findViewById(R.id.staged_words);
    // Tells the engine to drop the staged photo, then redraws the bar; the staged words come back
    // empty, so showStaged() hides the row.
    ImageButton unstage = findViewById(R.id.staged_remove);
    unstage.setImageDrawable(new Glyph(Glyph.Kind.CLOSE, icon));
    unstage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        say(Core.unstage(peer));
        sendable();
      }
    });

    replyBar = findViewById(R.id.reply_bar);
    ImageButton replyCancel = findViewById(R.id.reply_cancel);
    replyCancel.setImageDrawable(new Glyph(Glyph.Kind.CLOSE, getColor(R.color.text_secondary)));
    replyCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        replyTo(null);
      }
    });

    selectionBar = findViewById(R.id.selection_bar);
    selectionCount = findViewById(R.id.selection_count);
    ImageButton leave = findViewById(R.id.selection_close);
    leave.setImageDrawable(new Glyph(Glyph.Kind.CLOSE, fg));
    leave.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        select(null);
      }
    });
    // Copies the selected messages in list order and then closes the selection.
    findViewById(R.id.selection_copy).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        copy(selected());
        select(null);
      }
    });
    // Asks first; the selection closes only when the deletion is confirmed in askDelete().
    findViewById(R.id.selection_delete).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        askDelete(selected());
      }
    });

    banner = findViewById(R.id.book_banner);
    shareChip = findViewById(R.id.share_chip);
    shareWords = findViewById(R.id.share_words);
    shareStop = findViewById(R.id.share_stop);
    // Stops position sharing with this peer at the engine and refreshes so the share chip
    // disappears.
    shareStop.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        say(Core.stopShare(peer));
        refresh();
      }
    });
    findViewById(R.id.book_add).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        choose();
      }
    });
    // Tells the engine not to offer linking now; the refresh hides the banner when ask_link turns
    // false.
    findViewById(R.id.book_not_now).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        say(Core.notNow(peer));
        refresh();
      }
    });
    // Restores the save-address choice written by onSaveInstanceState when the activity is
    // recreated.
    if (b != null) insertWithAddress = b.getBoolean("insertWithAddress");

    // A tap scrolls to the pinned message; a long press removes the pin through pin(0).
    pinned = findViewById(R.id.pinned);
    pinned.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goToPinned();
      }
    });
    pinned.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        pin(0);
        return true;
      }
    });

    send.setImageDrawable(new Glyph(Glyph.Kind.SEND, getColor(R.color.on_send)));
    // Every edit redraws the bar, since the engine may show send instead of record once text is
    // present, and reports the draft.
    compose.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        sendable();
        // The engine keeps the draft; tellDraft() skips text we put there ourselves.
        tellDraft();
      }
    });
    // Draws the bar once before the first refresh so the buttons match the engine state from the
    // start.
    sendable();

    list = findViewById(R.id.list);
    adapter = new Adapter();
    list.setAdapter(adapter);
    // While a selection is open, a tap toggles the row.
    list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override public void onItemClick(android.widget.AdapterView<?> parent, View view, int i, long id) {
        if (selection != null) toggle(rows.get(i));
        else showFix(rows.get(i));
      }
    });
    // Long press starts the reaction and action menu, or, during a selection, toggles the row like
    // a tap.
    list.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
      @Override public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int i, long id) {
        if (selection != null) toggle(rows.get(i));
        else longPress(view, rows.get(i));
        return true;
      }
    });

    send.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        send();
      }
    });
  }

  /**
   * Whether recording may start now. If it may not, this stores that the prompt was shown, which
   * askForMicrophone() relies on, and asks with code Voice.ASK, which onRequestPermissionsResult
   * matches.
   */
  private boolean microphoneAllowed() {
    // Granted means recording may start now. Otherwise the asked flag is stored before the prompt
    // so askForMicrophone() can later tell a first refusal from a permanent one.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      return true;
    }
    askedMicrophone();
    requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, Voice.ASK);
    return false;
  }

  private void askedMicrophone() {
    getSharedPreferences(MIC_ASKS, MODE_PRIVATE).edit().putBoolean(MIC_ASKED, true).apply();
  }

  /** Asks again while Android still shows the prompt; otherwise opens the
   *  app's settings page. */
  private void askForMicrophone() {
    // Two cases. Not granted and never asked, or Android still offers a rationale: the pending
    // recording is discarded and the prompt shown again. Otherwise, for example after the user
    // chose not to be asked again (asked is true, rationale false), the app's settings page opens.
    boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
    boolean asked = getSharedPreferences(MIC_ASKS, MODE_PRIVATE).getBoolean(MIC_ASKED, false);
    if (!granted && (!asked || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
      recordingBar.verb("rec_discard");
      askedMicrophone();
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, Voice.ASK);
      return;
    }
    recordingBar.verb("rec_discard");
    try {
      // Opens this app's details page in system settings; if no activity handles it, the status
      // line explains that the microphone is unavailable.
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", getPackageName(), null)));
    } catch (RuntimeException e) {
      line(getString(R.string.voice_no_microphone));
    }
  }

  /**
   * Core.voice runs on the voices executor, so notes are sent one at a time in the order recorded.
   * Its answer and the refresh are posted back because views may only be touched on the main
   * thread.
   */
  private void sendVoice(final byte[] pcm, final int rate) {
    voices.execute(new Runnable() {
      @Override public void run() {
        final String error = Core.voice(peer, pcm, rate);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            say(error);
            refresh();
          }
        });
      }
    });
  }

  /**
   * Keeps the save-address choice across recreation, for example while the contacts app is in
   * front.
   */
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean("insertWithAddress", insertWithAddress);
  }

  @Override protected void onStart() {
    super.onStart();
    link.bind();
  }

  @Override protected void onStop() {
    link.unbind();
    super.onStop();
  }

  /**
   * Listening starts before Core.open so no event between the two is lost. NOT_STARTED means the
   * engine is not running and the screen closes without drawing. draftOwed is set before refresh
   * so this refresh puts the engine's draft into the field.
   */
  @Override protected void onResume() {
    super.onResume();
    Events.listen(this);
    // Leave when the engine is not running.
    String opened = Core.open(peer);
    if (Ui.NOT_STARTED.equals(opened)) {
      finish();
      return;
    }
    Core.front(true);
    say(opened);
    draftOwed = true;
    refresh();
    ticker.postDelayed(tick, 30_000);
  }

  /**
   * Undoes onResume in reverse. The tick is removed first so no refresh reaches Core after
   * close(), and recording and playback stop before the engine is left.
   */
  @Override protected void onPause() {
    ticker.removeCallbacks(tick);
    recordingBar.leave();
    player.stop();
    Core.front(false);
    Events.listen(null);
    Core.close();
    super.onPause();
  }

  /**
   * photos and voices use shutdown, which lets already queued tasks run to the end; playback uses
   * shutdownNow, which also interrupts the task that is fetching audio.
   */
  @Override protected void onDestroy() {
    dropSheet();
    photos.shutdown();
    voices.shutdown();
    player.stop();
    recordingBar.destroy();
    playback.shutdownNow();
    super.onDestroy();
  }

  /** Keys of the selected messages, or null when no selection is open. */
  private Set<Long> selection;
  private View selectionBar;
  private TextView selectionCount;

  /** Back closes the sheet, the selection or the reply before leaving. */
  @Override public void onBackPressed() {
    if (sheet != null) closeSheet();
    else if (selection != null) select(null);
    else if (replyTo != null) replyTo(null);
    else super.onBackPressed();
  }

  /**
   * Null means there is nothing to show, which is what most engine calls return on success.
   */
  private void say(String answer) {
    if (answer != null) line(answer);
  }

  /**
   * Shows a line that stays in the status view.
   */
  private void line(String text) {
    Ui.showLine(status, text, true);
  }

  private void line(String text, boolean stays) {
    Ui.showLine(status, text, stays);
  }

  /**
   * Asks the engine for the compose bar state; skipped when no peer was given.
   */
  private void sendable() {
    if (peer != null) bar(Core.bar(peer));
  }

  /**
   * Draws the compose bar from one engine map: visible buttons and their labels, hint, staged
   * photo, bottom sheet and recording state.
   */
  private void bar(Map<String, Object> b) {
    List<Map<String, Object>> buttons = Core.list(b, "buttons");
    // No buttons listed: leave the bar as it is.
    if (buttons.isEmpty()) return;
    Set<String> among = new LinkedHashSet<>();
    for (Map<String, Object> k : buttons) {
      String key = Core.str(k, "id");
      among.add(key);
      // The engine's label becomes the button's content description for screen readers.
      ImageButton button = barButtons.get(key);
      if (button != null) button.setContentDescription(Core.str(k, "label"));
    }
    // Example: when only send and plus are listed, emoji, locate, camera and record become GONE,
    // and send and plus become VISIBLE.
    for (Map.Entry<String, ImageButton> e : barButtons.entrySet()) {
      e.getValue().setVisibility(among.contains(e.getKey()) ? View.VISIBLE : View.GONE);
    }
    // An empty hint leaves the previous hint in place.
    String hint = Core.str(b, "hint");
    if (!hint.isEmpty()) compose.setHint(hint);
    // The staged row, the sheet and the recording bar are all redrawn from the same map, so one
    // bar() call brings them in line with the engine.
    showStaged(Core.str(b, "staged"));
    showSheet(b);
    recordingBar.adopt(Core.str(b, "recording"));
  }

  // --- Staged photo ---------------------------------------------------

  /** Shows the staged photo's words and, once per change, its thumbnail. */
  private void showStaged(final String words) {
    // No staged photo: hide the row, drop the thumbnail and reset stagedShown so that staging the
    // same words again reloads it.
    if (words.isEmpty()) {
      stagedBar.setVisibility(View.GONE);
      stagedView.setImageDrawable(null);
      stagedShown = "";
      return;
    }
    stagedBar.setVisibility(View.VISIBLE);
    stagedWords.setText(words);
    stagedView.setContentDescription(words);
    // Same words as last time: the text is refreshed but the thumbnail is not loaded again.
    if (words.equals(stagedShown)) return;
    stagedShown = words;
    // The thumbnail is asked for at twice the 64 dp edge; at density 2 the edge is 128 px and Core
    // is asked for 256 px.
    final int edge = dp(64);
    photos.execute(new Runnable() {
      @Override public void run() {
        final Bitmap shot = Core.stagedBitmap(peer, edge * 2);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            // Only if the same photo is still staged.
            if (words.equals(stagedShown)) stagedView.setImageBitmap(shot);
          }
        });
      }
    });
  }

  // --- Bottom sheet ---------------------------------------------------

  private void openSheet(String sheetId) {
    // Core records which sheet is open; the dialog itself appears through sendable(), whose bar
    // map names the sheet and its rows.
    say(Core.sheet(peer, sheetId));
    // The position sheet needs a current location, which is looked up in parallel and redrawn when
    // it arrives.
    if ("position".equals(sheetId)) findFix();
    sendable();
  }

  /**
   * Tells the engine with an empty sheet id before dropping the dialog, so the next bar map no
   * longer names a sheet.
   */
  private void closeSheet() {
    if (peer != null) say(Core.sheet(peer, ""));
    dropSheet();
  }

  /** Dismisses the sheet without telling the engine. */
  private void dropSheet() {
    // The field is cleared and the dismiss listener removed before dismiss(), so the listener does
    // not tell the engine a second time or call sendable() during a rebuild.
    if (sheet != null) {
      Dialog d = sheet;
      sheet = null;
      sheetShown = "";
      d.setOnDismissListener(null);
      d.dismiss();
    }
  }

  /**
   * Three sources, in order: a test location from the locator, nothing when location is not
   * allowed (tell(null) reports that), else one live reading delivered later.
   */
  private void findFix() {
    Location fixture = locator.fixture();
    if (fixture != null) {
      say(Locator.tell(fixture));
      return;
    }
    if (!locator.allowed()) {
      say(Locator.tell(null));
      return;
    }
    // The reading arrives later, so sendable() redraws the sheet with the new position words.
    locator.once(new Locator.Fix() {
      @Override public void on(Location fix) {
        say(Locator.tell(fix));
        sendable();
      }
    });
  }

  /**
   * Builds the bottom sheet as a dialog pinned to the bottom of the window, with a handle, title,
   * an optional map and position line, then one tappable row per engine row.
   */
  private void showSheet(Map<String, Object> b) {
    String id = Core.str(b, "sheet");
    // No sheet named by the engine: remove any open one without telling the engine, which already
    // has none.
    if (id.isEmpty()) { dropSheet(); return; }
    List<Map<String, Object>> rows = Core.list(b, "sheet_rows");
    // Rebuild only when something shown has changed.
    StringBuilder key = new StringBuilder(id).append('|')
        .append(Core.str(b, "sheet_title")).append('|')
        .append(Core.str(b, "fix_words")).append('|')
        .append(Core.num(b, "fix_lat_e6")).append(',').append(Core.num(b, "fix_lon_e6"));
    for (Map<String, Object> r : rows) key.append('|').append(Core.str(r, "id")).append('=').append(Core.str(r, "label"));
    if (sheet != null && key.toString().equals(sheetShown)) return;
    dropSheet();
    // Pixels per dp, used for every size built by hand below.
    float d = getResources().getDisplayMetrics().density;
    int pad = Math.round(16 * d);

    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setId(R.id.sheet);
    body.setBackgroundResource(R.drawable.sheet);
    body.setPadding(0, Math.round(8 * d), 0, pad);

    View handle = new View(this);
    handle.setBackgroundResource(R.drawable.handle);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(Math.round(32 * d), Math.round(4 * d));
    hp.gravity = Gravity.CENTER_HORIZONTAL;
    hp.bottomMargin = Math.round(8 * d);
    body.addView(handle, hp);

    TextView t = new TextView(this);
    t.setText(Core.str(b, "sheet_title"));
    t.setTextColor(getColor(R.color.text));
    t.setTextSize(20);
    t.setPadding(pad, 0, pad, Math.round(8 * d));
    body.addView(t);

    if ("position".equals(id)) {
      if (Core.bool(b, "has_fix")) {
        // The map listener does nothing, so the map only displays the current position.
        MapView map = new MapView(this, getFilesDir().getAbsolutePath(),
            new MapView.Listener() {
              @Override public void onShown(Map<String, Object> d) {}
              @Override public void onMark(Map<String, Object> d) {}
              @Override public void onTapAway() {}
              @Override public void onFinger() {}
            });
        map.setId(R.id.sheet_map);
        long lat = Core.num(b, "fix_lat_e6"), lon = Core.num(b, "fix_lon_e6");
        // Centres on the reported position and marks it as our own location.
        map.centreAt(lat, lon, 16000L);
        map.own(lat, lon);
        LinearLayout.LayoutParams mp =
            new LinearLayout.LayoutParams(MATCH_PARENT, Math.round(160 * d));
        mp.setMargins(pad, 0, pad, Math.round(8 * d));
        body.addView(map, mp);
      }
      TextView fix = new TextView(this);
      fix.setId(R.id.sheet_fix_words);
      fix.setText(Core.str(b, "fix_words"));
      fix.setTextColor(getColor(R.color.text_secondary));
      fix.setTextSize(14);
      fix.setPadding(pad, 0, pad, Math.round(8 * d));
      body.addView(fix);
    }

    for (Map<String, Object> r : rows) {
      final String rowId = Core.str(r, "id");
      TextView row = new TextView(this);
      row.setText(Core.str(r, "label"));
      row.setTextColor(getColor(R.color.text));
      row.setTextSize(17);
      row.setMinHeight(Math.round(52 * d));
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(pad, 0, pad, 0);
      row.setBackgroundResource(android.R.drawable.list_selector_background);
      // The view takes the resource id named like the row id, if there is one.
      int rid = getResources().getIdentifier(rowId, "id", getPackageName());
      if (rid != 0) row.setId(rid);
      row.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          sheetRow(rowId);
        }
      });
      body.addView(row);
    }

    dialog.setContentView(body);
    Window w = dialog.getWindow();
    if (w != null) {
      // A transparent window background lets the sheet drawable's own shape show; gravity and full
      // width make the dialog sit like a bottom sheet.
      w.setBackgroundDrawableResource(android.R.color.transparent);
      w.setGravity(Gravity.BOTTOM);
      w.setLayout(MATCH_PARENT, WRAP_CONTENT);
    }
    // A dismissal by the user closes the sheet at the engine too.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface d) {
        // Only the sheet currently held counts as a user dismissal; dropSheet() clears the field
        // and the listener first, so its own dismissals pass here unnoticed.
        if (sheet == dialog) {
          sheet = null;
          sheetShown = "";
          if (peer != null) {
            say(Core.sheet(peer, ""));
            sendable();
          }
        }
      }
    });
    // The field and key are set before show() so a refresh during showing finds the same key and
    // keeps this dialog.
    sheet = dialog;
    sheetShown = key.toString();
    dialog.show();
  }

  /**
   * Acts on a tapped sheet row by its id; unknown ids do nothing.
   */
  private void sheetRow(String id) {
    switch (id) {
      // The sheet closes before the picker opens; the choice returns through onActivityResult
      // under PHOTO or FILE.
      case "sheet_gallery":
        closeSheet();
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PHOTO);
        break;
      case "sheet_file":
        closeSheet();
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), FILE);
        break;
      case "sheet_position":
        openSheet("position");
        break;
      case "sheet_share_15_min":
      case "sheet_share_1_h":
      case "sheet_share_8_h":
      case "sheet_share_until_stopped":
        // The duration is the part of the id after the prefix, for example "sheet_share_15_min"
        // gives "15_min".
        String made = Core.startShare(peer, id.substring("sheet_share_".length()));
        if (made != null) say(getString(R.string.share_failed, made));
        // The share service is started whatever the answer; the refreshes redraw the sheet and the
        // share chip.
        ShareService.start(this);
        sendable();
        refresh();
        break;
      case "sheet_share_now":
        // A null answer means the position was sent, and the line names the peer from the header.
        String sent = Core.shareFix(peer);
        say(sent == null ? getString(R.string.shared_to, Core.str(header, "name"))
            : getString(R.string.share_failed, sent));
        sendable();
        refresh();
        break;
      case "sheet_location_on":
        // The first runnable runs when location is granted and looks up a position; the second
        // reports that location is off.
        locator.ask(new Runnable() {
          @Override public void run() {
            findFix();
            sendable();
          }
        }, new Runnable() {
          @Override public void run() {
            line(getString(R.string.location_off));
          }
        });
        break;
      default:
        break;
    }
  }

  /** Stages the debug fixture if there is one, else asks the system camera
   *  app to write into our provider's file. */
  private void takePhoto() {
    // Stages a file from private storage in debuggable builds so tests can attach a photo without
    // a camera.
    File fixture = new File(getFilesDir(), CAMERA_FIXTURE);
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        && fixture.isFile()) {
      stagePhoto(Uri.fromFile(fixture));
      return;
    }
    if (checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // Asks for the camera; a grant calls this method again from onRequestPermissionsResult.
      requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_ASK);
      return;
    }
    // The camera app writes into the provider file, and the grant flags let it write to that URI.
    Intent shoot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, CaptureProvider.uri(this))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // No camera app can handle the intent: tell the user instead of failing on start.
    if (shoot.resolveActivity(getPackageManager()) == null) {
      line(getString(R.string.camera_no_app));
      return;
    }
    // Remove the last shot so an old file is never staged.
    CaptureProvider.file(this).delete();
    startActivityForResult(shoot, CAMERA);
  }

  // --- Photos, files and voice ----------------------------------------

  private final ExecutorService photos = Executors.newSingleThreadExecutor();
  private final ExecutorService voices = Executors.newSingleThreadExecutor();
  /**
   * Holds the fetch of voice audio before it is handed to the player.
   */
  private final ExecutorService playback = Executors.newSingleThreadExecutor();
  private final Voice.Player player = new Voice.Player();

  /**
   * Reads the photo on the photos thread and stages it at the engine; the answer is shown back on
   * the main thread.
   */
  private void stagePhoto(final Uri photo) {
    photos.execute(new Runnable() {
      @Override public void run() {
        String answer;
        try (java.io.InputStream in = getContentResolver().openInputStream(photo)) {
          ByteArrayOutputStream o = new ByteArrayOutputStream();
          byte[] buf = new byte[65536];
          int n;
          // The size is checked before each write, so at most one buffer past PICKED_MAX is kept.
          // With full reads, a photo of exactly 64 MiB ends at 67,108,864 bytes and is accepted;
          // one byte more ends above the limit and is refused.
          while (in != null && (n = in.read(buf)) > 0) {
            if (o.size() > PICKED_MAX) break;
            o.write(buf, 0, n);
          }
          // An empty read, or a read past the limit, gives the unreadable line instead of a call
          // to Core.
          answer = o.size() == 0 || o.size() > PICKED_MAX
              ? getString(R.string.photo_unreadable)
              : Core.stage(peer, o.toByteArray());
        } catch (IOException | SecurityException e) {
          // A provider that cannot open the URI or denies access gives the same unreadable line.
          answer = getString(R.string.photo_unreadable);
        }
        final String said = answer;
        runOnUiThread(new Runnable() {
          @Override public void run() {
            say(said);
            sendable();
            // Focus returns to the compose field so a caption can be typed for the staged photo.
            compose.requestFocus();
          }
        });
      }
    });
  }

  /**
   * Builds the chat menu from the header. Each item's id and title are the same string resource,
   * so the click handler matches on the resource id; the order values sort the items.
   */
  private void showMenu(View anchor) {
    PopupMenu menu = new PopupMenu(this, anchor);
    menu.getMenu().add(0, R.string.contact_info, 0, R.string.contact_info);
    menu.getMenu().add(0, R.string.chat_search, 0, R.string.chat_search);
    menu.getMenu().add(0, R.string.map, 1, R.string.map);
    // A linked conversation offers opening the contact, its other addresses when there are any,
    // and unlinking; an unlinked one offers adding to contacts.
    if (Core.bool(header, "linked")) {
      menu.getMenu().add(0, R.string.open_contact, 2, R.string.open_contact);
      List<Object> others = header.get("others") instanceof List<?>
          ? (List<Object>) header.get("others") : null;
      if (others != null && !others.isEmpty()) {
        menu.getMenu().add(0, R.string.contact_addresses, 3, R.string.contact_addresses);
      }
      menu.getMenu().add(0, R.string.unlink, 4, R.string.unlink);
    } else {
      menu.getMenu().add(0, R.string.add_to_contacts, 2, R.string.add_to_contacts);
    }
    menu.getMenu().add(0, R.string.rename, 5, R.string.rename);
    // A positive member count marks a group conversation.
    if (Core.num(header, "group_members") > 0) {
      menu.getMenu().add(0, R.string.group_members, 0, R.string.group_members);
    }
    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.contact_info) openContact();
        else if (id == R.string.chat_search) search();
        else if (id == R.string.map) startActivity(new Intent(ChatActivity.this, MapActivity.class));
        else if (id == R.string.open_contact) {
          // Book.open returns false when no app can show the contact.
          if (!Book.open(ChatActivity.this,
              Core.num(header, "contact_id"), Core.str(header, "lookup"))) {
            line(getString(R.string.no_contacts_app));
          }
        }
        else if (id == R.string.contact_addresses) addresses();
        else if (id == R.string.unlink) {
          say(Core.unlink(peer));
          refresh();
        }
        else if (id == R.string.add_to_contacts) choose();
        else if (id == R.string.rename) rename();
        else if (id == R.string.group_members) GroupDialogs.members(ChatActivity.this, peer, again);
        return true;
      }
    });
    menu.show();
  }

  /** Offers suggested contacts (when contacts may be read), the contacts
   *  picker, a new contact, asking for access, and Not now. */
  private void choose() {
    // Parallel lists: labels[i] is shown and actions[i] runs when row i is tapped, so both must
    // grow together.
    final List<String> labels = new ArrayList<>();
    final List<Runnable> actions = new ArrayList<>();
    if (Book.canRead(this)) {
      // Reads the device's contacts, keeps display names by key, and lets Core pick and rank
      // suggestions for this peer.
      List<Map<String, Object>> people = Book.candidates(getContentResolver());
      Map<String, String> names = new HashMap<>();
      for (Map<String, Object> c : people) names.put(Core.str(c, "key"), Core.str(c, "display"));
      for (Map<String, Object> suggestion : Core.suggest(peer, people)) {
        final String key = Core.str(suggestion, "key");
        // Label: the contact's display name, a middle dot, then why it matched.
        labels.add(names.get(key) + " \u00B7 " + matched(suggestion));
        actions.add(new Runnable() {
          @Override public void run() {
            // The contact is read again by key; a missing or unreadable contact shows a line
            // instead of the confirm dialog.
            Map<String, Object> copied = Book.copyByKey(getContentResolver(), key);
            if (copied == null) line(getString(R.string.contact_unreadable));
            else confirm(copied);
          }
        });
      }
    }
    labels.add(getString(R.string.another_contact));
    actions.add(new Runnable() {
      @Override public void run() {
        if (!Book.pick(ChatActivity.this)) line(getString(R.string.no_contacts_app));
      }
    });
    labels.add(getString(R.string.new_contact));
    actions.add(new Runnable() {
      @Override public void run() {
        askNew();
      }
    });
    // The allow entry appears only while reading is not allowed. A grant comes back as request
    // Book.ASK and reopens this dialog.
    if (!Book.canRead(this)) {
      labels.add(getString(R.string.allow_suggestions));
      actions.add(new Runnable() {
        @Override public void run() {
          Book.ask(ChatActivity.this);
        }
      });
    }
    labels.add(getString(R.string.not_now));
    actions.add(new Runnable() {
      @Override public void run() {
        say(Core.notNow(peer));
        refresh();
      }
    });
    // Titled with the conversation's name; tapping a row runs the action at the same index.
    new AlertDialog.Builder(this)
        .setTitle(Core.str(header, "name"))
        .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            actions.get(which).run();
          }
        })
        .show();
  }

  /** Why this contact was suggested. */
  private String matched(Map<String, Object> s) {
    // Maps the engine's match field to a sentence; an unknown or empty field falls back to the
    // display-name reason.
    String field = Core.str(s, "field");
    if ("nickname".equals(field)) return getString(R.string.matched_nickname, Core.str(s, "nickname"));
    if ("given".equals(field)) return getString(R.string.matched_given);
    if ("words".equals(field)) return getString(R.string.matched_words);
    if ("prefix".equals(field)) return getString(R.string.matched_prefix);
    return getString(R.string.matched_display);
  }

  /**
   * Permission results are matched by request code: the locator's first, then camera, microphone
   * and contacts. A cancelled request arrives with an empty results array, which counts as denied.
   */
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (locator.result(request)) return;
    if (request == CAMERA_ASK) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) takePhoto();
      else line(getString(R.string.camera_no_app));
      return;
    }
    // Microphone
    if (request == Voice.ASK) {
      if (results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        line(getString(R.string.voice_hold));
      } else {
        line(getString(R.string.voice_no_microphone));
      }
      return;
    }
    // Contacts
    if (request == Book.ASK && Book.canRead(this)) {
      // Starts watching the contacts for changes once they may be read.
      Book.observe(this);
      choose();
    }
  }

  /**
   * Adds a save-address switch, off by default, with its explanation under it; the caller reads
   * the switch when the dialog is confirmed.
   */
  private Switch saveSwitch(LinearLayout body) {
    Switch save = new Switch(this);
    save.setText(R.string.save_address);
    save.setChecked(false);
    save.setPadding(0, dp(12), 0, 0);
    body.addView(save);
    TextView why = new TextView(this);
    why.setText(R.string.save_address_why);
    why.setTextSize(13);
    why.setTextColor(getColor(R.color.text_secondary));
    why.setPadding(0, dp(4), 0, 0);
    body.addView(why);
    return save;
  }

  /**
   * Dialog body: a vertical layout holding one message line, so callers can add more views under
   * it.
   */
  private LinearLayout dialogBody(String text) {
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(24), dp(12), dp(24), 0);
    TextView words = new TextView(this);
    words.setText(text);
    words.setTextSize(16);
    words.setTextColor(getColor(R.color.text));
    body.addView(words);
    return body;
  }

  /**
   * Whether the contact being inserted should also store this address; written when confirmed in
   * askNew().
   */
  private boolean insertWithAddress;

  /** Asks before linking; lists the contact's other addresses. */
  private void confirm(final Map<String, Object> copy) {
    final String name = Core.str(copy, "name");
    StringBuilder say = new StringBuilder(getString(R.string.link_to,
        Core.str(header, "name"), name));
    List<String> known = new ArrayList<>();
    for (Map<String, Object> a : Core.contact(Core.str(copy, "lookup"))) {
      if (!peer.equals(Core.str(a, "peer"))) known.add(Core.str(a, "name"));
    }
    if (!known.isEmpty()) {
      say.append("\n\n").append(getString(R.string.other_addresses, name,
          TextUtils.join(", ", known)));
    }
    LinearLayout body = dialogBody(say.toString());
    final Switch save = saveSwitch(body);
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setView(body)
        .setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            // A non-null answer is an error line; linking stopped, so nothing is refreshed or
            // saved.
            String linked = Core.link(peer, copy);
            if (linked != null) { line(linked); return; }
            line(getString(R.string.linked_to, name));
            refresh();
            // The address is saved to the contact only after the link succeeded and only when the
            // switch is on.
            if (save.isChecked() && !Book.saveAddress(ChatActivity.this,
                Core.num(copy, "contact_id"), Core.str(copy, "lookup"), peer)) {
              line(getString(R.string.no_contacts_app));
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null);
    // An undecodable photo leaves the dialog without an icon.
    Object icon = copy.get("photo");
    if (icon instanceof byte[]) {
      byte[] b = (byte[]) icon;
      Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
      if (bitmap != null) builder.setIcon(new BitmapDrawable(getResources(), bitmap));
    }
    builder.show();
  }

  private void askNew() {
    // The new contact takes the name the peer announced, not the name shown in the title.
    final String name = Core.str(header, "announced");
    LinearLayout body = dialogBody(getString(R.string.new_contact_for, Core.str(header, "name")));
    final Switch save = saveSwitch(body);
    new AlertDialog.Builder(this)
        .setView(body)
        .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            // Stored before Book.insert so the choice survives if the activity is recreated while
            // the contacts app is open.
            insertWithAddress = save.isChecked();
            if (!Book.insert(ChatActivity.this, name, peer, insertWithAddress)) {
              line(getString(R.string.no_contacts_app));
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /**
   * Sorts results by request code. CONTACT and CAMERA come before the generic guard: the contact
   * screen's answer depends on the result code, and the camera photo is read from the provider
   * file rather than from the returned intent.
   */
  @Override protected void onActivityResult(int request, int result, Intent picked) {
    super.onActivityResult(request, result, picked);
    if (request == CONTACT) {
      // The contact screen says what to do next.
      String then = result == RESULT_OK && picked != null ? picked.getStringExtra(ContactActivity.THEN) : null;
      if (ContactActivity.THEN_SEARCH.equals(then)) search();
      else if (ContactActivity.THEN_LINK.equals(then)) choose();
      else if (ContactActivity.THEN_CLOSE.equals(then)) finish();
      return;
    }
    if (request == CAMERA) {
      if (result == RESULT_OK) stagePhoto(Uri.fromFile(CaptureProvider.file(this)));
      return;
    }
    // Photo, file and contact results all need an accepted result with a URI.
    if (result != RESULT_OK || picked == null || picked.getData() == null) return;
    if (request == PHOTO) {
      sendPhoto(picked.getData());
      return;
    }
    if (request == FILE) {
      sendFile(picked.getData());
      return;
    }
    // Contact picked: PICK asks before linking, INSERT links at once.
    if (request != Book.PICK && request != Book.INSERT) return;
    Map<String, Object> copy = Book.copy(getContentResolver(), picked.getData());
    if (copy == null) {
      line(getString(R.string.contact_unreadable));
      return;
    }
    if (request == Book.PICK) confirm(copy);
    else {
      String linked = Core.link(peer, copy);
      line(linked != null ? linked : getString(R.string.linked_to, Core.str(copy, "name")));
      refresh();
    }
  }

  /**
   * Reads the picked photo and sends it at once. The loop stops once the buffer passes PICKED_MAX,
   * and such a photo gives the unreadable line instead of being sent.
   */
  private void sendPhoto(final Uri photo) {
    photos.execute(new Runnable() {
      @Override public void run() {
        String answer;
        try (java.io.InputStream in = getContentResolver().openInputStream(photo)) {
          ByteArrayOutputStream o = new ByteArrayOutputStream();
          byte[] buf = new byte[65536];
          int n;
          while (in != null && (n = in.read(buf)) > 0 && o.size() <= PICKED_MAX) o.write(buf, 0, n);
          answer = o.size() > PICKED_MAX ? getString(R.string.photo_unreadable)
              : Core.photo(peer, o.toByteArray());
        } catch (IOException | SecurityException e) {
          answer = getString(R.string.photo_unreadable);
        }
        final String done = answer;
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if (done != null) line(done);
            refresh();
          }
        });
      }
    });
  }

  /** Sends a picked file with its display name; bytes past FILE_KEEP are
   *  counted but not kept. */
  private void sendFile(final Uri picked) {
    // Sends a picked file on the photos thread. The name comes from the provider's display name,
    // else the URI's last path segment, else stays empty.
    photos.execute(new Runnable() {
      @Override public void run() {
        String name = "";
        try (Cursor c = getContentResolver().query(picked,
            new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (RuntimeException e) {
          // No name; the last path segment stands in below.
        }
        if (name.isEmpty() && picked.getLastPathSegment() != null) name = picked.getLastPathSegment();
        String answer;
        try (java.io.InputStream in = getContentResolver().openInputStream(picked)) {
          ByteArrayOutputStream o = new ByteArrayOutputStream();
          byte[] buf = new byte[65536];
          long read = 0;
          int n;
          while (in != null && (n = in.read(buf)) > 0) {
            // Keeps bytes only up to FILE_KEEP. With 65,536-byte reads, after 15 reads 983,040
            // bytes are kept, the 16th keeps 16,960 and later reads keep none while read keeps
            // counting.
            o.write(buf, 0, (int) Math.max(0, Math.min(n, FILE_KEEP - read)));
            read += n;
          }
          // The full size is passed only when the file was cut.
          answer = in == null ? getString(R.string.file_unreadable)
              : Core.file(peer, name, o.toByteArray(), read > o.size() ? read : 0);
        } catch (IOException | SecurityException e) {
          answer = getString(R.string.file_unreadable);
        }
        final String done = answer;
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if (done != null) line(done);
            refresh();
          }
        });
      }
    });
  }

  /** One line per attached file: a tap opens it, a long press shares it. */
  private void files(LinearLayout box, Map<String, Object> m, boolean ours) {
    // Rows are recycled, so the box is emptied and rebuilt on every bind.
    box.removeAllViews();
    List<Map<String, Object>> chips = Core.list(m, "files");
    box.setVisibility(chips.isEmpty() ? View.GONE : View.VISIBLE);
    final long key = Core.num(m, "key");
    for (int i = 0; i < chips.size(); i++) {
      Map<String, Object> f = chips.get(i);
      TextView chip = new TextView(this);
      chip.setText("\u25A4  " + Core.str(f, "name") + "\n" + Core.str(f, "size"));
      chip.setTextSize(15);
      chip.setTextColor(getColor(ours ? R.color.bubble_ours_text : R.color.bubble_theirs_text));
      chip.setPadding(0, dp(2), 0, dp(2));
      chip.setMaxWidth(dp(280));
      chip.setContentDescription(Core.str(f, "words"));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      p.bottomMargin = dp(2);
      chip.setLayoutParams(p);
      // Each chip keeps its index within the message's files, which is the slot Core.saveFile
      // expects.
      final int k = i;
      chip.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          openFile(key, k, false);
        }
      });
      chip.setOnLongClickListener(new View.OnLongClickListener() {
        @Override public boolean onLongClick(View v) {
          openFile(key, k, true);
          return true;
        }
      });
      box.addView(chip);
    }
  }

  /** The voice row: play button, level bar and duration. */
  private void voice(LinearLayout box, Map<String, Object> m, boolean ours) {
    // Rows are recycled, so the voice row is rebuilt on every bind. voice_mode 0 means the message
    // has no voice note, and the tag is cleared so progress updates cannot find this recycled row.
    box.removeAllViews();
    if (Core.num(m, "voice_mode") == 0) {
      box.setVisibility(View.GONE);
      box.setTag(null);
      return;
    }
    final long key = Core.num(m, "key");
    box.setVisibility(View.VISIBLE);
    // Tagged so playback progress can find this row's bar.
    box.setTag("voice_" + key);
    int ink = getColor(ours ? R.color.bubble_ours_text : R.color.bubble_theirs_text);
    box.setContentDescription(Core.str(m, "voice_words"));
    // Shown as playing only when the engine says so and the player is actually on this key;
    // otherwise the row shows play.
    boolean going = Core.bool(m, "voice_playing") && player.playing() == key;
    ImageButton play = new ImageButton(this);
    play.setImageDrawable(new Glyph(going ? Glyph.Kind.PAUSE : Glyph.Kind.PLAY, ink));
    play.setBackground(null);
    play.setPadding(dp(8), dp(8), dp(8), dp(8));
    play.setContentDescription(getString(going ? R.string.scene_pause_voice : R.string.scene_play_voice));
    play.setEnabled(Core.bool(m, "voice_playable"));
    // A note that cannot be played is dimmed and its button disabled.
    play.setAlpha(Core.bool(m, "voice_playable") ? 1f : .38f);
    play.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
    play.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        toggleVoice(key);
      }
    });
    box.addView(play);
    Voice.Bar bar = new Voice.Bar(this);
    Object lv = m.get("voice_levels");
    // Only the playing row starts its bar at the current progress; other rows start at 0.
    bar.set(lv instanceof byte[] ? (byte[]) lv : null, ink, going ? played : 0f);
    bar.setTag("voice_bar");
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(150), dp(28));
    bp.setMarginStart(dp(4));
    bp.setMarginEnd(dp(10));
    bar.setLayoutParams(bp);
    box.addView(bar);
    TextView dur = new TextView(this);
    dur.setText(Core.str(m, "voice_duration"));
    dur.setTextSize(13);
    dur.setTextColor(ink);
    box.addView(dur);
  }

  /** Stops the note if it is playing; otherwise stops any other and plays this one. */
  private void toggleVoice(final long key) {
    // Tapping the playing note stops it. Another note first stops whatever plays, is marked
    // playing at the engine and redrawn with a pause button, then its audio is fetched on the
    // playback thread.
    if (player.playing() == key) {
      player.stop();
      return;
    }
    player.stop();
    say(Core.playVoice(peer, key, true));
    played = 0;
    refresh();
    playback.execute(new Runnable() {
      @Override public void run() {
        Map<String, Object> answer = Core.voicePcm(peer, key);
        Object pcm = answer.get("pcm");
        // Without audio the engine's playing mark is cleared on the main thread and the reason
        // shown.
        if (!Core.bool(answer, "ok") || !(pcm instanceof byte[])) {
          final String why = Core.str(answer, "error");
          runOnUiThread(new Runnable() {
            @Override public void run() {
              Core.playVoice(peer, key, false);
              line(why);
              refresh();
            }
          });
          return;
        }
        // The rate comes from the engine's answer; the listener gets the key back so it can find
        // the right row.
        player.play(key, (byte[]) pcm, (int) Core.num(answer, "rate"), new Voice.Listener() {
          @Override public void progress(final long k, final float f) {
            // Moves only this note's bar, without redrawing the list.
            played = f;
            // Finds the visible row by tag; a row scrolled out of view or recycled for another
            // message is not found and is skipped.
            View view = list.findViewWithTag("voice_" + k);
            View bar = view == null ? null : view.findViewWithTag("voice_bar");
            if (bar instanceof Voice.Bar) {
              ((Voice.Bar) bar).progress(f);
            }
          }
          @Override public void ended(final long k) {
            // Clears the progress and the engine's playing mark so the refresh shows the play
            // button again.
            played = 0f;
            Core.playVoice(peer, k, false);
            refresh();
          }
        });
      }
    });
  }

  /** Progress of the note that is playing, 0 to 1. */
  private float played;

  /** Has the engine save the file, then opens it, or with {@code show}
   *  offers it to share. */
  private void openFile(final long key, final int slot, final boolean show) {
    // The engine writes the file out on the photos thread; the intents are built back on the main
    // thread from the answer's path and name.
    photos.execute(new Runnable() {
      @Override public void run() {
        final Map<String, Object> opened = Core.saveFile(peer, key, slot);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            // A failed save or a path the provider cannot serve both give the unreadable line.
            Uri u = Core.bool(opened, "ok")
                ? FilesProvider.uri(ChatActivity.this, Core.str(opened, "path")) : null;
            if (u == null) {
              line(getString(R.string.file_unreadable));
              return;
            }
            String type = FilesProvider.type(Core.str(opened, "name"));
            // The read grant covers URIs in an intent's data and clip data, so the stream URI is
            // also set as clip data.
            Intent share = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(android.content.ClipData.newRawUri(Core.str(opened, "name"), u));
            Intent chooser = Intent.createChooser(share, Core.str(opened, "name"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(u, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
              // Long press shares through the chooser; a tap views the file and falls back to the
              // chooser when no viewer exists.
              startActivity(show ? chooser : intent);
            } catch (android.content.ActivityNotFoundException e) {
              // Nothing views this type: offer to share instead.
              try {
                startActivity(chooser);
              } catch (android.content.ActivityNotFoundException f) {
                line(getString(R.string.file_no_app));
              }
            }
          }
        });
      }
    });
  }

  /** Sizes the photo frame from the photo's width and height (square when
   *  unknown) and loads the thumbnail off the main thread. */
  private void photo(final ImageView image, Map<String, Object> m) {
    // No photo: hide the view and clear its tag, image and listener so a recycled row shows
    // nothing stale.
    if (Core.str(m, "photo").isEmpty()) {
      image.setVisibility(View.GONE);
      image.setTag(null);
      image.setImageDrawable(null);
      image.setOnClickListener(null);
      return;
    }
    final long key = Core.num(m, "key");
    long iw = Core.num(m, "photo_w"), ih = Core.num(m, "photo_h");
    int width = dp(PHOTO_DP), height;
    if (iw > 0 && ih > 0) {
      // Both sides start as PHOTO_DP in pixels, and the shorter side of the photo is scaled.
      // The scaled side is at least 48 dp. At density 2, a 4000 x 3000 photo gives 480 x 360 px, a
      // 3000 x 4000 photo gives 360 x 480 px, and an unknown size gives 480 x 480. The products
      // are computed in long because iw and ih are long.
      if (iw >= ih) { height = (int) Math.max(dp(48), width * ih / iw); }
      else { height = width; width = (int) Math.max(dp(48), width * iw / ih); }
    } else { height = width; }
    // The frame size is set before the image so the list lays the row out at its final height
    // while the thumbnail loads.
    ViewGroup.LayoutParams lp = image.getLayoutParams();
    lp.width = width;
    lp.height = height;
    image.setLayoutParams(lp);
    image.setVisibility(View.VISIBLE);
    image.setContentDescription(Core.str(m, "photo_words"));
    // The tag tells a late thumbnail whether the view still shows this photo.
    image.setTag(Long.valueOf(key));
    Bitmap hit = thumbs.get(key);
    if (hit != null) image.setImageBitmap(hit);
    else {
      // A placeholder in the bubble colour holds the space until the thumbnail arrives.
      image.setImageDrawable(new ColorDrawable(getColor(R.color.bubble_theirs)));
      // Asks for the longer frame side so the bitmap covers the frame in both orientations.
      final int edge = Math.max(width, height);
      photos.execute(new Runnable() {
        @Override public void run() {
          final Bitmap drawn = Core.photoBitmap(peer, key, edge);
          runOnUiThread(new Runnable() {
            @Override public void run() {
              // A failed decode leaves the placeholder and caches nothing.
              if (drawn == null) return;
              // Cached even when the view has moved on, so the next bind of this message hits the
              // cache.
              thumbs.put(key, drawn);
              if (Long.valueOf(key).equals(image.getTag())) image.setImageBitmap(drawn);
            }
          });
        }
      });
    }
    // Opens the full photo for this peer and message key.
    image.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(new Intent(ChatActivity.this, PhotoActivity.class)
            .putExtra(PEER, peer)
            .putExtra(PhotoActivity.KEY, key));
      }
    });
  }

  /**
   * The contact screen's answer returns through onActivityResult under CONTACT.
   */
  private void openContact() {
    startActivityForResult(new Intent(this, ContactActivity.class)
        .putExtra(PEER, peer), CONTACT);
  }

  // --- Search ---------------------------------------------------------
  // Searching the same query again moves on to the next hit.
  private String searchQuery = "";
  /**
   * Key of the message the last search landed on; the adapter highlights it like a selected row.
   */
  private Long searchHit;

  /**
   * The field starts with the last query, so confirming it unchanged moves to the next hit.
   */
  private void search() {
    final EditText field = new EditText(this);
    field.setSingleLine(true);
    field.setHint(R.string.chat_search_hint);
    field.setText(searchQuery);
    field.setSelection(field.getText().length());
    LinearLayout box = new LinearLayout(this);
    box.setPadding(dp(20), dp(8), dp(20), 0);
    box.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    new AlertDialog.Builder(this)
        .setTitle(R.string.chat_search)
        .setView(box)
        .setPositiveButton(R.string.chat_search, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            find(field.getText().toString().trim());
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private void find(String query) {
    // A new query starts again from the newest hit.
    if (!query.equals(searchQuery)) searchHit = null;
    searchQuery = query;
    // An empty query clears the highlight.
    if (query.isEmpty()) { searchHit = null; adapter.notifyDataSetChanged(); return; }
    // Case-insensitive matching in the device locale, on message bodies only.
    String needle = query.toLowerCase(Locale.getDefault());
    // Hits newest first.
    List<Integer> hits = new ArrayList<>();
    for (int i = rows.size() - 1; i >= 0; i--)
      if (Core.str(rows.get(i), "body").toLowerCase(Locale.getDefault()).contains(needle)) hits.add(i);
    if (hits.isEmpty()) {
      searchHit = null;
      line(getString(R.string.chat_search_none));
      adapter.notifyDataSetChanged();
      return;
    }
    // Continue after the previous hit, wrapping around.
    int at = 0;
    // Example: hits in rows 9, 5 and 2 (newest first). The first search lands on row 9 and shows 1
    // of 3; the next finds row 9's key at index 0 and moves to row 5; after row 2 it wraps to row
    // 9. A hit that is no longer found restarts at the newest.
    for (int i = 0; i < hits.size(); i++)
      if (Long.valueOf(Core.num(rows.get(hits.get(i)), "key")).equals(searchHit)) { at = (i + 1) % hits.size(); break; }
    int row = hits.get(at);
    searchHit = Core.num(rows.get(row), "key");
    // Scrolls the list to the hit's row.
    list.setSelection(row);
    line(getString(R.string.chat_search_found, at + 1, hits.size()));
    adapter.notifyDataSetChanged();
  }

  // --- Rename ---------------------------------------------------------

  private void rename() {
    final EditText field = new EditText(this);
    field.setSingleLine(true);
    // Starts from the current pet name with the cursor at its end; the engine handles an empty
    // name.
    field.setText(Core.str(header, "petname"));
    field.setSelection(field.getText().length());
    field.setHint(R.string.rename_hint);
    LinearLayout box = new LinearLayout(this);
    box.setPadding(dp(20), dp(8), dp(20), 0);
    box.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    new AlertDialog.Builder(this)
        .setTitle(R.string.rename)
        .setView(box)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            say(Core.rename(peer, field.getText().toString()));
            refresh();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /** The linked contact's addresses; picking another one opens its chat. */
  private void addresses() {
    // Lists every address of the linked contact, this one included.
    final List<Map<String, Object>> all = Core.contact(Core.str(header, "lookup"));
    String[] labels = new String[all.size()];
    for (int i = 0; i < labels.length; i++) labels[i] = Core.str(all.get(i), "name");
    new AlertDialog.Builder(this)
        .setTitle(R.string.contact_addresses)
        .setItems(labels, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            String other = Core.str(all.get(w), "peer");
            // Picking the current address does nothing; another starts a new chat screen on top of
            // this one.
            if (!other.equals(peer)) {
              startActivity(new Intent(ChatActivity.this, ChatActivity.class)
                  .putExtra(PEER, other));
            }
          }
        })
        .show();
  }

  // --- Emoji ----------------------------------------------------------

  private void pickEmoji() {
    EmojiPicker.show(this, new EmojiPicker.Listener() {
      @Override public void picked(String glyph) {
        // Replaces the selection, or inserts at the cursor.
        int from = Math.max(compose.getSelectionStart(), 0);
        int to = Math.max(compose.getSelectionEnd(), 0);
        compose.getText().replace(Math.min(from, to), Math.max(from, to), glyph);
        // Reports the emoji as used.
        say(Core.used(glyph));
      }
    });
  }

  /**
   * Rounds to whole pixels; 16 dp at density 2.75 gives 44 px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void send() {
    String draft = compose.getText().toString();
    // A staged photo is detected from the staged row's visibility, which showStaged() sets from
    // the engine.
    boolean staged = stagedBar.getVisibility() == View.VISIBLE;
    // Blank text with nothing staged sends nothing.
    if (draft.trim().isEmpty() && !staged) return;
    // With a staged photo the text goes out as a plain send, not as a reply.
    String answer;
    if (replyTo != null && !staged) answer = Core.reply(peer, Core.str(replyTo, "id"), draft);
    else answer = Core.send(peer, draft);
    // A non-null answer is an error; the draft and reply stay for another try.
    if (answer != null) {
      line(answer);
      return;
    }
    // Clearing the field is not a draft change to tell the engine.
    mirroring = true;
    try {
      compose.setText("");
      replyTo(null);
    } finally {
      mirroring = false;
    }
    refresh();
  }

  /** Opens a message's position on the map; a live one opens the map at
   *  this peer. */
  private void showFix(Map<String, Object> m) {
    // A message needs both coordinates to open on the map.
    if (m.get("lat_e6") == null || m.get("lon_e6") == null) return;
    // A live position opens the shared map selected on this peer instead of one fixed point.
    if (!Core.str(m, "live").isEmpty()) {
      ConversationsActivity.openMapAt(this, peer);
      return;
    }
    startActivity(new Intent(this, MapActivity.class)
        .putExtra(MapActivity.LAT_E6, Core.num(m, "lat_e6"))
        .putExtra(MapActivity.LON_E6, Core.num(m, "lon_e6"))
        .putExtra(MapActivity.SELECTED, peer));
  }

  /** A message's text: an invitation's words, or the body followed by a
   *  smaller position line (greyed once stale). */
  private CharSequence text(Map<String, Object> m, boolean ours, long now) {
    // An invitation shows its title, trust line and, when present, its state, each on its own
    // line, and ignores the body.
    String body = Core.str(m, "body");
    String title = Core.str(m, "invite_title");
    if (!title.isEmpty()) {
      String state = Core.str(m, "invite_state");
      return title + "\n" + Core.str(m, "invite_trust")
          + (state.isEmpty() ? "" : "\n" + state);
    }
    // No place means a plain text message.
    if (m.get("place") == null) return body;
    StringBuilder out = new StringBuilder("\uD83D\uDCCD ").append(Core.str(m, "place"));
    String accuracy = Core.str(m, "accuracy");
    if (!accuracy.isEmpty()) out.append(" \u00B7 ").append(accuracy);
    String live = Core.str(m, "live");
    if (!live.isEmpty()) {
      out.append(" \u00B7 ").append(live);
    } else if (m.get("fix_at") != null) {
      out.append(" \u00B7 ").append(Ui.age(this, Core.num(m, "fix_at"), now));
    }
    // Runs of more than one update, once no longer live, show the count and the time of the first
    // update; since is in seconds and Date takes milliseconds.
    long updates = Core.num(m, "updates");
    if (updates > 1 && live.isEmpty()) {
      java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(this);
      String since = f.format(new java.util.Date(Core.num(m, "since") * 1000L));
      out.append(" \u00B7 ").append(getString(R.string.run_updates, (int) updates, since));
    }
    SpannableStringBuilder line = new SpannableStringBuilder(body);
    // The position line starts on a new line only when there is body text above it.
    if (line.length() > 0) line.append('\n');
    int start = line.length();
    line.append(out);
    int end = line.length();
    // The position line is drawn at 88% of the body size.
    line.setSpan(new RelativeSizeSpan(0.88f), start, end,
        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Past stale_at, compared with the adapter's now, the position line turns to the meta colour.
    if (m.get("stale_at") != null && now > Core.num(m, "stale_at")) {
      int grey = getColor(ours ? R.color.bubble_ours_meta : R.color.bubble_theirs_meta);
      line.setSpan(new ForegroundColorSpan(grey), start, end,
          SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return line;
  }

  /** Our own reaction on a message, or null. */
  private static String ourReaction(Map<String, Object> m) {
    // The first reaction chip marked as ours; LongPress uses it to show which quick reaction is
    // already chosen.
    for (Map<String, Object> c : Core.list(m, "chips"))
      if (Core.bool(c, "ours")) return Core.str(c, "content");
    return null;
  }

  /** Reactions and actions for a long-pressed message. */
  private void longPress(View row, final Map<String, Object> m) {
    final boolean ours = Core.bool(m, "ours");
    final boolean hasId = !Core.str(m, "id").isEmpty();
    int[] actions = {R.string.action_reply, R.string.action_forward, R.string.action_copy,
        R.string.action_select, R.string.action_info, pinnedKey() == Core.num(m, "key")
            ? R.string.action_unpin : R.string.action_pin, R.string.action_delete};
    long updates = Core.num(m, "updates");
    // A message with several position updates gets an entry for them first.
    int[] acts = actions;
    CharSequence[] labels = null;
    // With more than one position update the run entry goes first; labels gives it a counted
    // title, and the other entries stay null.
    if (updates > 1) {
      acts = new int[actions.length + 1];
      acts[0] = R.string.action_run;
      System.arraycopy(actions, 0, acts, 1, actions.length);
      labels = new CharSequence[acts.length];
      labels[0] = getString(R.string.action_run, (int) updates);
    }
    LongPress.show(this, row.findViewById(R.id.bubble), ours, hasId, QUICK,
        ourReaction(m), acts, labels, new LongPress.Listener() {
      @Override public void react(String glyph) {
        say(Core.react(peer, Core.str(m, "id"), glyph));
      }

      @Override public void action(int action) {
        act(action, m);
      }
    });
  }

  /**
   * Runs an action from the long-press menu. Copy and delete share code with the selection bar, so
   * the one message is wrapped in a list.
   */
  private void act(int action, Map<String, Object> m) {
    List<Map<String, Object>> one = new ArrayList<>();
    one.add(m);
    if (action == R.string.action_reply) {
      // A message without an engine id yet cannot be replied to.
      if (Core.str(m, "id").isEmpty()) line(getString(R.string.no_id_yet));
      else replyTo(m);
    }
    else if (action == R.string.action_forward) forward(m);
    else if (action == R.string.action_copy) copy(one);
    else if (action == R.string.action_select) {
      // Opens a fresh selection; toggle then adds this message and sets the count.
      select(new LinkedHashSet<Long>());
      toggle(m);
    }
    else if (action == R.string.action_info) info(m);
    else if (action == R.string.action_pin) pin(Core.num(m, "key"));
    else if (action == R.string.action_unpin) pin(0);
    else if (action == R.string.action_delete) askDelete(one);
    else if (action == R.string.action_run) showRun(m);
  }

  /** Lists a message's position updates; each opens on the map. */
  private void showRun(final Map<String, Object> m) {
    // One row per update, with its time, place and accuracy; tapping a row opens that update on
    // the map.
    final List<Map<String, Object>> run = Core.run(peer, Core.num(m, "key"));
    java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(this);
    String[] labels = new String[run.size()];
    for (int i = 0; i < run.size(); i++) {
      Map<String, Object> u = run.get(i);
      StringBuilder label = new StringBuilder(f.format(new java.util.Date(Core.num(u, "at") * 1000L)));
      if (u.get("place") != null) label.append("  \uD83D\uDCCD ").append(Core.str(u, "place"));
      String accuracy = Core.str(u, "accuracy");
      if (!accuracy.isEmpty()) label.append(" \u00B7 ").append(accuracy);
      labels[i] = label.toString();
    }
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.run_title, run.size()))
        .setItems(labels, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            showFix(run.get(w));
          }
        })
        .show();
  }

  // --- Reply ----------------------------------------------------------

  /** True while we write into the compose field ourselves. */
  private boolean mirroring;
  /**
   * The message being replied to, or null when the reply bar is hidden.
   */
  private Map<String, Object> replyTo;

  /**
   * Shows or hides the reply bar and reports the reply to the engine through tellDraft(), unless a
   * mirror or a send is writing it.
   */
  private void replyTo(Map<String, Object> m) {
    replyTo = m;
    replyBar.setVisibility(m == null ? View.GONE : View.VISIBLE);
    tellDraft();
    if (m == null) return;
    TextView who = findViewById(R.id.reply_who);
    // A reply to our own message says so; otherwise it names the conversation as shown in the
    // title.
    who.setText(Core.bool(m, "ours") ? getString(R.string.reply_to_ours)
        : getString(R.string.reply_to_theirs, title.getText()));
    ((TextView) findViewById(R.id.reply_text)).setText(Core.str(m, "body"));
    compose.requestFocus();
  }

  /** Forwards a message to a conversation picked from the list. */
  private void forward(final Map<String, Object> m) {
    // Every conversation from Core is offered, this one included.
    final List<Map<String, Object>> all = Core.list(Core.conversations(null), "conversations");
    String[] names = new String[all.size()];
    for (int i = 0; i < names.length; i++) names[i] = Core.str(all.get(i), "name");
    new AlertDialog.Builder(this)
        .setTitle(R.string.forward_to)
        .setItems(names, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            Map<String, Object> destination = all.get(w);
            // A null answer means the message was forwarded, and the line names the destination.
            String said = Core.forward(peer, Core.num(m, "key"), Core.str(destination, "peer"));
            line(said != null ? said : getString(R.string.forwarded, Core.str(destination, "name")));
          }
        })
        .show();
  }

  /**
   * Joins the bodies with blank lines; messages without a body add empty text.
   */
  private void copy(List<Map<String, Object>> rows) {
    StringBuilder text = new StringBuilder();
    for (Map<String, Object> m : rows) {
      if (text.length() > 0) text.append("\n\n");
      text.append(Core.str(m, "body"));
    }
    ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (clip == null) return;
    clip.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text));
    // From API 33 the system confirms a copy itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) line(getString(R.string.copied));
  }

  // --- Multi-select ---------------------------------------------------

  private void select(Set<Long> selection) {
    // A null set closes the selection; any set opens the bar, and the adapter redraws the
    // highlights.
    this.selection = selection;
    selectionBar.setVisibility(selection == null ? View.GONE : View.VISIBLE);
    adapter.notifyDataSetChanged();
  }

  private void toggle(Map<String, Object> m) {
    Long key = Core.num(m, "key");
    // remove returns false when the key was absent, so one call toggles. Removing the last key
    // closes the selection.
    if (!selection.remove(key)) selection.add(key);
    if (selection.isEmpty()) {
      select(null);
      return;
    }
    selectionCount.setText(getString(R.string.selected, selection.size()));
    adapter.notifyDataSetChanged();
  }

  /**
   * Returns the selected messages in list order, not in the order they were picked.
   */
  private List<Map<String, Object>> selected() {
    List<Map<String, Object>> picked = new ArrayList<>();
    for (Map<String, Object> m : rows) {
      if (selection != null && selection.contains(Core.num(m, "key"))) picked.add(m);
    }
    return picked;
  }

  // --- Deletion -------------------------------------------------------

  private boolean homeClient;

  /**
   * An empty list asks nothing. One message uses the singular question and several the counted
   * one.
   */
  private void askDelete(final List<Map<String, Object>> picked) {
    if (picked.isEmpty()) return;
    int size = picked.size();
    String ask = size == 1
        ? getString(homeClient ? R.string.delete_one_home : R.string.delete_one_here)
        : getString(homeClient ? R.string.delete_many_home : R.string.delete_many_here, size);
    new AlertDialog.Builder(this)
        .setMessage(ask)
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            List<Long> keys = new ArrayList<>();
            for (Map<String, Object> m : picked) keys.add(Core.num(m, "key"));
            // The selection, if any, closes once the deletion is sent, then the list redraws.
            say(Core.delete(peer, keys));
            if (selection != null) select(null);
            refresh();
          }
        })
        .setNegativeButton(R.string.keep, null)
        .show();
  }

  /** Message details, with the advanced lines behind a button. */
  private void info(Map<String, Object> m) {
    // Core.info returns null on failure and puts the reason in error[0].
    String[] error = new String[1];
    Map<String, Object> details = Core.info(peer, Core.num(m, "key"), error);
    if (details == null) {
      line(error[0]);
      return;
    }
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(12), dp(20), dp(12));
    for (Map<String, Object> r : Core.list(details, "rows")) {
      TextView label = new TextView(this);
      label.setText(Core.str(r, "label"));
      label.setTextSize(12);
      label.setTextColor(getColor(R.color.text_secondary));
      label.setPadding(0, dp(6), 0, 0);
      box.addView(label);
      TextView value = new TextView(this);
      value.setText(Core.str(r, "value"));
      value.setTextSize(15);
      value.setTextIsSelectable(true);
      value.setTextColor(getColor(R.color.text));
      box.addView(value);
    }
    StringBuilder lines = new StringBuilder();
    // The advanced lines are joined one per line and stay hidden until the button is pressed,
    // which also hides the button.
    for (String word : Core.words(details, "advanced")) lines.append(word).append('\n');
    final TextView advanced = new TextView(this);
    advanced.setText(lines.toString().trim());
    advanced.setTypeface(Typeface.MONOSPACE);
    advanced.setTextSize(12);
    advanced.setTextIsSelectable(true);
    advanced.setTextColor(getColor(R.color.text_secondary));
    advanced.setPadding(0, dp(12), 0, 0);
    advanced.setVisibility(View.GONE);
    final Button open = new Button(this);
    open.setText(R.string.info_advanced);
    open.setAllCaps(false);
    open.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        advanced.setVisibility(View.VISIBLE);
        open.setVisibility(View.GONE);
      }
    });
    box.addView(open);
    box.addView(advanced);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(box);
    new AlertDialog.Builder(this)
        .setTitle(R.string.info)
        .setView(scroll)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  // --- Pinning --------------------------------------------------------
  // Pins are kept on this device only, one per conversation.

  private TextView pinned;

  private SharedPreferences pins() {
    return getSharedPreferences(PINS, MODE_PRIVATE);
  }

  private long pinnedKey() {
    // 0 means this conversation has no pin.
    return pins().getLong(peer, 0L);
  }

  /** Pins the message with this key; 0 removes the pin. */
  private void pin(long key) {
    // The pin is stored per peer; key 0 removes the entry rather than storing 0.
    if (key == 0) pins().edit().remove(peer).apply();
    else pins().edit().putLong(peer, key).apply();
    showPinned();
  }

  /**
   * The pin line is hidden when the pinned key is not among the loaded rows, for example after the
   * message was deleted.
   */
  private void showPinned() {
    long key = pinnedKey();
    Map<String, Object> found = null;
    for (Map<String, Object> row : rows) {
      if (key != 0 && Core.num(row, "key") == key) found = row;
    }
    pinned.setVisibility(found == null ? View.GONE : View.VISIBLE);
    if (found != null) {
      String body = Core.str(found, "body");
      // A message with no body, such as a position, shows and reads its place instead.
      if (body.isEmpty()) body = Core.str(found, "place");
      pinned.setText("\uD83D\uDCCC " + body);
      pinned.setContentDescription(getString(R.string.pinned) + ": " + body);
    }
  }

  /**
   * Scrolls to the pinned message; does nothing when it is not loaded.
   */
  private void goToPinned() {
    long key = pinnedKey();
    for (int i = 0; i < rows.size(); i++) {
      if (Core.num(rows.get(i), "key") == key) {
        list.setSelection(i);
        return;
      }
    }
  }

  // --- Ended conversations --------------------------------------------

  /** Shows the engine's words in place of the compose row when the
   *  conversation has ended. */
  private void ended(String ended) {
    // The marker is found by tag among the compose row's siblings and created only the first time
    // an end has to be shown, right before the compose row.
    View composeRow = findViewById(R.id.compose_row);
    ViewGroup parent = (ViewGroup) composeRow.getParent();
    TextView marker = parent.findViewWithTag("ended");
    // Nothing has ended and no marker exists: nothing to create or hide.
    if (marker == null && ended.isEmpty()) return;
    if (marker == null) {
      marker = new TextView(this);
      marker.setTag("ended");
      marker.setTextSize(14);
      marker.setGravity(Gravity.CENTER);
      marker.setTextColor(getColor(R.color.text_secondary));
      marker.setPadding(dp(16), dp(12), dp(16), dp(12));
      parent.addView(marker, parent.indexOfChild(composeRow));
    }
    marker.setText(ended);
    if (!ended.isEmpty()) composeRow.setVisibility(View.GONE);
    // An end that is lifted gives the compose row its place back.
    else if (marker.getVisibility() == View.VISIBLE) composeRow.setVisibility(View.VISIBLE);
    marker.setVisibility(ended.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Redraws everything from Core.messages. An error leaves the previous screen and rows in place
   * and only shows the error.
   */
  private void refresh() {
    Map<String, Object> data = Core.messages(peer);
    if (data.containsKey("error")) {
      line(Core.str(data, "error"));
      return;
    }
    header = data;
    // A verified peer gets a check mark after the name.
    title.setText(Core.str(data, "name") + (Core.bool(data, "verified") ? " \u2714" : ""));
    avatar.show(peer, data);
    banner.setVisibility(Core.bool(data, "ask_link") ? View.VISIBLE : View.GONE);
    String share = Core.str(data, "share");
    shareChip.setVisibility(share.isEmpty() ? View.GONE : View.VISIBLE);
    shareWords.setText(share);
    shareStop.setText(Core.str(data, "share_stop"));
    shareStop.setContentDescription(Core.str(data, "share_stop"));
    homeClient = Core.bool(data, "home_client");
    // The bar is drawn before ended() so that a conversation that has ended ends with its compose
    // row hidden.
    bar(data);
    ended(Core.str(data, "ended"));
    // The invitation dialog is shown once per screen.
    String invite = Core.str(data, "invite_title");
    if (!invite.isEmpty() && !invitationShown) {
      invitationShown = true;
      GroupDialogs.invitation(this, peer, invite, Core.str(data, "invite_trust"), again);
    }
    // The rows are replaced in place, since the adapter and other methods hold this list.
    rows.clear();
    rows.addAll(Core.list(data, "messages"));
    // Drop selected keys whose messages are gone.
    if (selection != null) {
      Set<Long> keys = new LinkedHashSet<>();
      for (Map<String, Object> row : rows) keys.add(Core.num(row, "key"));
      selection.retainAll(keys);
      if (selection.isEmpty()) select(null);
      else selectionCount.setText(getString(R.string.selected, selection.size()));
    }
    // Runs after the rows are replaced, since it searches them for the pinned key.
    showPinned();
    adapter.notifyDataSetChanged();
    // Only the first refresh after a resume puts the engine's draft into the field; later ones
    // leave the user's typing alone.
    if (draftOwed) {
      draftOwed = false;
      mirror(data);
    }
  }

  /** Puts the engine's draft text and reply into the compose bar. */
  private void mirror(Map<String, Object> data) {
    // The text is set only when it differs, so an unchanged draft keeps the cursor. The flag stops
    // the watcher and replyTo() from reporting this back.
    mirroring = true;
    try {
      String engine = Core.str(data, "draft");
      if (!engine.equals(compose.getText().toString())) {
        compose.setText(engine);
        compose.setSelection(compose.getText().length());
      }
      String wanted = Core.str(data, "draft_reply");
      Map<String, Object> reply = null;
      // An empty or unknown reply id leaves reply null, which hides the reply bar.
      for (Map<String, Object> m : rows)
        if (!wanted.isEmpty() && wanted.equals(Core.str(m, "id"))) reply = m;
      replyTo(reply);
    } finally {
      mirroring = false;
    }
  }

  /** Tells the engine the current draft, unless we are writing it ourselves. */
  private void tellDraft() {
    // Skipped while the activity writes the field itself or without a peer; the reply id is empty
    // when there is no reply.
    if (mirroring || peer == null) return;
    Core.draft(peer, compose.getText().toString(), replyTo == null ? "" : Core.str(replyTo, "id"));
  }

  /**
   * "changed" redraws, "stopped" closes the screen, and any other event may show a line whose
   * staying is decided by Ui.stays.
   */
  @Override public void onEvent(Map<String, Object> event) {
    if ("changed".equals(Core.str(event, "t"))) refresh();
    else if ("stopped".equals(Core.str(event, "t"))) finish();
    else {
      String say = Ui.eventLine(this, event);
      if (say != null) Ui.showLine(status, say, Ui.stays(event));
    }
  }

  /**
   * Binds each message map to a recycled row_message view. Every bind resets each part it touches,
   * because a recycled row still shows the last message bound to it.
   */
  private final class Adapter extends BaseAdapter {
    @Override public int getCount() {
      return rows.size();
    }

    @Override public Object getItem(int i) {
      return rows.get(i);
    }

    /**
     * Positions serve as ids; message keys are only used through the maps.
     */
    @Override public long getItemId(int i) {
      return i;
    }

    @Override public View getView(int index, View cell, ViewGroup parent) {
      View row = cell != null ? cell : getLayoutInflater().inflate(R.layout.row_message, parent, false);
      Map<String, Object> m = rows.get(index);
      boolean ours = Core.bool(m, "ours");
      // Whether the message joins the one before and after it.
      boolean joinsBefore = Core.bool(m, "joins_before");
      boolean joinsAfter = Core.bool(m, "joins_after");
      long epoch = Core.num(m, "at");
      long now = Ui.nowSecs();

      LinearLayout side = (LinearLayout) row;
      side.setGravity(ours ? Gravity.END : Gravity.START);
      // A row is highlighted when its key is selected or is the current search hit; Objects.equals
      // is false while there is no hit.
      boolean selected = selection != null
          && selection.contains(Long.valueOf(Core.num(m, "key")));
      // The search hit is highlighted like a selected row.
      boolean hit = java.util.Objects.equals(Core.num(m, "key"), searchHit);
      side.setBackgroundColor(selected || hit ? getColor(R.color.selected_row)
          : android.graphics.Color.TRANSPARENT);
      TextView divider = row.findViewById(R.id.day);
      String label = Core.str(m, "day");
      boolean leading = !label.isEmpty();
      divider.setVisibility(leading ? View.VISIBLE : View.GONE);
      divider.setText(label);
      // Top gap: 2 dp after a joined message, none under a day label, 10 dp otherwise.
      side.setPadding(side.getPaddingStart(),
          dp(joinsBefore ? 2 : leading ? 0 : 10), side.getPaddingEnd(), 0);
      BubbleLayout bubble = row.findViewById(R.id.bubble);
      // At most 80% of the list's width.
      int listWidth = parent.getWidth() > 0
          ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
      bubble.setMaxWidth(Math.round(listWidth * 0.8f));
      // Corners facing a joined neighbour are smaller.
      float round = dp(CORNER), seam = dp(CORNER_GROUPED);
      float top = joinsBefore ? seam : round;
      float bottom = joinsAfter ? seam : round;
      GradientDrawable ground = new GradientDrawable();
      ground.setColor(getColor(ours ? R.color.bubble_ours : R.color.bubble_theirs));
      // Radii go top-left, top-right, bottom-right, bottom-left, two values each. Our bubbles
      // shrink the right-side corners facing a joined neighbour, theirs the left-side ones; ours
      // joined on both sides get 6 dp on the right and 18 dp elsewhere.
      float[] radii = ours
          ? new float[] {round, round, top, top, bottom, bottom, round, round}
          : new float[] {top, top, round, round, round, round, bottom, bottom};
      ground.setCornerRadii(radii);
      bubble.setBackground(ground);
      photo(row.findViewById(R.id.photo), m);
      files(row.findViewById(R.id.files), m, ours);
      voice(row.findViewById(R.id.voice), m, ours);
      TextView body = row.findViewById(R.id.body);
      CharSequence spoken = text(m, ours, now);
      body.setText(spoken);
      // A message with no text, such as a photo alone, hides the body.
      body.setVisibility(spoken.length() == 0 ? View.GONE : View.VISIBLE);
      body.setTextColor(getColor(ours ? R.color.bubble_ours_text : R.color.bubble_theirs_text));
      quote(row, m, ours);
      group(side, bubble, m);
      String state = Core.str(m, "state");
      boolean metaAsked = Core.bool(m, "meta");
      View meta = row.findViewById(R.id.meta);
      // The meta line shows when the engine asks for it and there is a time or a delivery mark to
      // show.
      meta.setVisibility(metaAsked && (epoch > 0 || ours) ? View.VISIBLE : View.GONE);
      int metaInk = getColor(ours ? R.color.bubble_ours_meta : R.color.bubble_theirs_meta);
      TextView timeView = row.findViewById(R.id.time);
      String time = null;
      // The newest message shows a relative time, the others the clock time.
      if (Core.bool(m, "newest")) {
        time = Ui.ago(ChatActivity.this, epoch, now);
      }
      if (epoch <= 0) {
        time = "";
      } else if (time == null) {
        time = Ui.clock(epoch);
      }
      timeView.setText(time);
      timeView.setVisibility(epoch > 0 ? View.VISIBLE : View.GONE);
      timeView.setTextColor(metaInk);
      ImageView glyphView = row.findViewWithTag("mark");
      glyphView.setVisibility(ours ? View.VISIBLE : View.GONE);
      // Recycled rows must not keep an old listener.
      glyphView.setOnClickListener(null);
      glyphView.setClickable(false);
      if (ours) {
        // Our messages show a delivery mark; a read mark uses its own colour, the others the meta
        // colour.
        Glyph.Kind mark = Glyph.mark(state);
        int markTint = mark == Glyph.Kind.TICKS_READ
            ? getColor(R.color.read_mark) : metaInk;
        glyphView.setImageDrawable(new Glyph(mark, markTint,
            getColor(R.color.failed_ground), getColor(R.color.failed_mark)));
        // The view's id follows the mark kind, so each mark can be found by its own id.
        glyphView.setId(Glyph.resource(mark));
        glyphView.setContentDescription(Ui.state(ChatActivity.this, state, Core.num(m, "read_at")));
        if (mark == Glyph.Kind.FAILED) {
          // Tapping a failed mark sends the message again.
          final long key = Core.num(m, "key");
          glyphView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              // Asks the engine to send the message again; a non-null answer is shown as an error.
              String answer = Core.sendAgain(peer, key);
              if (answer != null) line(answer);
            }
          });
        }
      }
      LinearLayout chips = row.findViewById(R.id.chips);
      // Reaction pills are rebuilt on every bind; the row hides when there are none.
      chips.removeAllViews();
      for (Map<String, Object> chip : Core.list(m, "chips")) {
        chips.addView(pill(chip));
      }
      chips.setVisibility(chips.getChildCount() > 0 ? View.VISIBLE : View.GONE);
      return row;
    }

    /** Group extras around the bubble: a note in its place, the late line,
     *  the writer's name and the join button. The views are made once per
     *  row and found again by tag. */
    private void group(LinearLayout side, View bubble, Map<String, Object> m) {
      // A note replaces the bubble with a centred line of the body. The extra views are added once
      // per recycled row and found again by tag on later binds.
      boolean note = Core.bool(m, "note");
      TextView marker = side.findViewWithTag("note");
      if (marker == null) {
        marker = new TextView(ChatActivity.this);
        marker.setTag("note");
        marker.setTextSize(13);
        marker.setGravity(Gravity.CENTER);
        marker.setTextColor(getColor(R.color.text_secondary));
        marker.setPadding(dp(16), dp(6), dp(16), dp(6));
        // Note and writer go before the bubble; the late line and the join button go right after
        // it.
        side.addView(marker, side.indexOfChild(bubble));
      }
      marker.setText(note ? Core.str(m, "body") : "");
      marker.setVisibility(note ? View.VISIBLE : View.GONE);
      bubble.setVisibility(note ? View.GONE : View.VISIBLE);
      if (note) side.setGravity(Gravity.CENTER_HORIZONTAL);
      TextView lateLine = side.findViewWithTag("late");
      if (lateLine == null) {
        lateLine = new TextView(ChatActivity.this);
        lateLine.setTag("late");
        lateLine.setTextSize(11);
        lateLine.setTextColor(getColor(R.color.text_secondary));
        lateLine.setPadding(dp(14), 0, dp(14), dp(2));
        side.addView(lateLine, side.indexOfChild(bubble) + 1);
      }
      String late = Core.str(m, "late");
      lateLine.setText(late);
      lateLine.setVisibility(late.isEmpty() ? View.GONE : View.VISIBLE);

      TextView writer = side.findViewWithTag("writer");
      if (writer == null) {
        writer = new TextView(ChatActivity.this);
        writer.setTag("writer");
        writer.setTextSize(13);
        writer.setTextColor(getColor(R.color.accent));
        writer.setPadding(dp(14), dp(4), 0, dp(2));
        side.addView(writer, side.indexOfChild(bubble));
      }
      String name = Core.str(m, "writer");
      writer.setText(name);
      writer.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);

      Button join = side.findViewWithTag("join");
      if (join == null) {
        join = new Button(ChatActivity.this);
        join.setTag("join");
        join.setText(R.string.group_join);
        side.addView(join, side.indexOfChild(bubble) + 1);
      }
      final String id = Core.str(m, "invite_group");
      join.setVisibility(Core.bool(m, "invite_join") ? View.VISIBLE : View.GONE);
      // The listener is replaced on every bind, so a recycled row joins the group of the message
      // it now shows.
      join.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Joins the group named by the invitation; a non-null answer is an error line, and the
          // refresh redraws either way.
          String answer = Core.group("join", id, "", "", false);
          if (answer != null) line(answer);
          refresh();
        }
      });
    }

    /** The quoted message of a reply, in the meta colour. */
    private void quote(View row, Map<String, Object> m, boolean ours) {
      View panel = row.findViewById(R.id.quote);
      // A non-null quote marks a reply; the panel shows the quoted text in the meta colour.
      boolean shown = m.get("quote") != null;
      panel.setVisibility(shown ? View.VISIBLE : View.GONE);
      if (!shown) return;
      int ink = getColor(ours ? R.color.bubble_ours_meta : R.color.bubble_theirs_meta);
      row.findViewById(R.id.quote_stripe).setBackgroundColor(ink);
      TextView who = row.findViewById(R.id.quote_who);
      Object quoteOurs = m.get("quote_ours");
      // quote_ours null hides the author; true shows "you", false the conversation's name from the
      // title.
      who.setVisibility(quoteOurs == null ? View.GONE : View.VISIBLE);
      who.setText(Boolean.TRUE.equals(quoteOurs)
          ? getString(R.string.quote_you) : title.getText());
      who.setTextColor(ink);
      TextView snippet = row.findViewById(R.id.quote_text);
      snippet.setText(Core.str(m, "quote"));
      snippet.setTextColor(ink);
    }

    /** One reaction pill, with its count when above one. */
    private TextView pill(Map<String, Object> chip) {
      // Shows the emoji alone, or with its count when above one: a count of 3 gives the emoji, a
      // space and 3.
      boolean ours = Core.bool(chip, "ours");
      TextView pill = new TextView(ChatActivity.this);
      String content = Core.str(chip, "content");
      long count = Core.num(chip, "count");
      pill.setText(count > 1 ? content + " " + count : content);
      pill.setTextSize(14);
      pill.setTextColor(getColor(ours ? R.color.bubble_ours_text : R.color.bubble_theirs_text));
      pill.setPadding(dp(8), dp(2), dp(8), dp(2));
      // Outlined in the background colour.
      GradientDrawable shape = new GradientDrawable();
      shape.setCornerRadius(dp(14));
      shape.setColor(getColor(ours ? R.color.bubble_ours : R.color.bubble_theirs));
      // A 2 dp stroke in the screen background colour separates neighbouring pills.
      shape.setStroke(dp(2), getColor(R.color.background));
      pill.setBackground(shape);
      LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      gap.setMarginEnd(dp(2));
      pill.setLayoutParams(gap);
      return pill;
    }

  }
}

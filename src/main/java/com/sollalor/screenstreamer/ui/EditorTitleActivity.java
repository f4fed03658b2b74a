/*
 * Lets the user edit a broadcast or channel title and returns it to the caller as the "editor_key"
 * extra of a RESULT_OK intent. Launch extras supply the starting text and a game name that a
 * button can insert at the cursor. The length limit comes from the CDN client for the app mode and
 * is enforced by truncation and by an input filter. In mode 79111 the activity also starts and
 * binds the streamer service. On submit or back it tells that service to show its full-screen
 * window and unfocus window 806 before closing.
 */
package com.sollalor.screenstreamer.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.util.AnalyticsHelper;

import java.util.Locale;

public class EditorTitleActivity extends Activity {

  private static final String TAG = "EditorTitleActivity";

  private EditText titleEditor;
  private View okButton;
  private TextView lengthIndicator;
  /**
   * Replaced by the "gamename_key" extra when extras are present, which may make it null; the
   * insert button is disabled in that case.
   */
  private String gameName = "gameName";
  /**
   * Zero means no limit: no truncation or filter is applied, and the length indicator is hidden.
   */
  private int maxLength = 0;
  private AnalyticsHelper analytics;
  
  private AIDLScreenStreamer streamerService;
  /**
   * True only when bindService succeeded, so onDestroy unbinds exactly the bindings that were
   * made.
   */
  private boolean serviceBound = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    boolean isO110Mode = ((StreamerApplication)getApplication()).getAppMode() == 79110;
    if (isO110Mode) {
      setTheme(R.style.AppTheme_O110_Activity_SignIn);
    }
    
    setContentView(R.layout.activity_modify_description);

    analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_edit_title));
    analytics.setup();
    
    int appMode = ((StreamerApplication) getApplication()).getAppMode();
    if (appMode == 79111) {
      // The service is started as well as bound, so it keeps running after this activity unbinds.
      startService(new Intent(this, ServiceScreenStreamer.class));
      serviceBound = bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }    
    else {
      View o110Background = findViewById(R.id.o110_background_container);
      if (o110Background != null) {
        o110Background.setVisibility(View.VISIBLE);
      }
    }

    CdnFactory cdnClient = new CdnFactory(this);
    int cdn = cdnClient.getSwitchState(appMode);
    // The limit depends on which CDN the switch state selects for this app mode.
    maxLength = cdnClient.getTitleLengthLimit(cdn);

    okButton = findViewById(R.id.button_modify_description_ok);
    if (okButton != null) {
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          submitTitle();
        }
      });

      okButton.setBackgroundResource(isO110Mode ? R.drawable.func1_bg_titlebar
          : R.drawable.component_btn_style1);
    }

    TextView gamenameButton = (TextView) findViewById(R.id.button_addgamename);
    if (gamenameButton != null) {
      gamenameButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String title = titleEditor.getText().toString();
          int cursorStart = titleEditor.getSelectionStart();
          int cursorEnd = titleEditor.getSelectionEnd();

          String appendTitle = "";
          int restoreCursor = 0;
          // A selection starting or ending at the end of the text fails the strict less-than
          // checks, so a cursor at the very end takes the tail branch.
          if (cursorStart >= 0 && cursorEnd >= 0 && cursorStart < title.length()
              && cursorEnd < title.length()) {
            if (cursorStart == 0) {
              // game name at head
              appendTitle = String.format("%s %s", gameName, title.substring(cursorEnd).trim());
              // Example: title "abc", cursor 0 to 0, game name "GN" gives "GN abc" with the cursor
              // at 3, just after "GN ".
              restoreCursor = gameName.length() + 1;
            } else {
              appendTitle = String.format("%s %s %s", title.substring(0, cursorStart), gameName,
                  title.substring(cursorEnd).trim());
              // Example: title "abc def", cursor 3 to 3, game name "GN" gives "abc GN def". The
              // cursor goes to 3 + 2 + 2 = 7, just after "GN ". Any selected text between start
              // and end is replaced.
              restoreCursor = cursorStart + gameName.length() + 2;
            }
          } else {
            // append game name at tail
            appendTitle = String.format("%s %s", title.trim(), gameName);
            // Example: title "abc", cursor at 3, game name "GN" gives "abc GN" with the cursor at
            // 6.
            restoreCursor = appendTitle.length();
          }
          // Both text and cursor are clipped to the limit. For example, with a limit of 10, a
          // 12-character result keeps its first 10 characters and a cursor of 12 becomes 10.
          titleEditor.setText(maxLength > 0 && appendTitle.length() > maxLength
              ? appendTitle.substring(0, maxLength) : appendTitle);
          titleEditor.setSelection(maxLength > 0 && restoreCursor > maxLength ? maxLength
              : restoreCursor);
        }
      });
      
      gamenameButton.setVisibility(isO110Mode ? View.GONE : View.VISIBLE);
    }

    // setup text editor view
    String editorContent = "";
    // Without extras the editor starts empty and game-name insertion stays disabled.
    if (getIntent() != null && getIntent().getExtras() != null) {
      editorContent = getIntent().getExtras().getString("editor_key");
      gameName = getIntent().getExtras().getString("gamename_key");

      if (gamenameButton != null) {
        gamenameButton.setEnabled(gameName != null && !gameName.isEmpty());
      }
    } else {
      if (gamenameButton != null) {
        gamenameButton.setEnabled(false);
      }
    }
    titleEditor = (EditText) findViewById(R.id.editor_modify_description_ok);
    if (titleEditor != null) {

      // Initial text longer than the limit is cut to the limit, because the length filter added
      // below does not shorten text that is already set.
      if (maxLength > 0 && editorContent != null) {
        if (editorContent.length() > maxLength) {
          titleEditor.setText(editorContent.substring(0, maxLength));
        } else {
          titleEditor.setText(editorContent);
        }
      } else {
        titleEditor.setText(editorContent);
      }

      // Places the cursor at the end of the initial text before the watcher is attached, so the
      // watcher does not run for the initial setText.
      titleEditor.setSelection(titleEditor.getText().length());
      titleEditor.addTextChangedListener(textWatcher);

      // setup input filter for length limit
      if (maxLength > 0) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        titleEditor.setFilters(filterArray);
      }
    }

    lengthIndicator = (TextView) findViewById(R.id.text_length_indicator);
    if (lengthIndicator != null) {
      // Shows the untruncated initial length, so it can exceed the limit until the first edit
      // triggers the watcher.
      lengthIndicator.setText(String.format(Locale.US, "%d/%d",
          editorContent != null ? editorContent.length() : 0, maxLength));
      lengthIndicator.setVisibility(maxLength > 0 ? View.VISIBLE : View.GONE);
    }

    int titleId = R.string.window_broadcast_title;
    // CDN values 2 and 3 label the screen as a channel name; all others as a broadcast title.
    if (cdn == 2 || cdn == 3) {
      titleId = R.string.window_channel_name;
    }

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayUseLogoEnabled(true);
      actionBar.setLogo(R.drawable.ic_action_navigation_arrow_back);
      actionBar.setTitle(titleId);
    }

    View actionBarTitle = findViewById(android.R.id.title);
    if (actionBarTitle != null) {
      actionBarTitle.setBackgroundResource(isO110Mode ? R.drawable.func1_bg_titlebar : R.drawable.func2_bg_titlebar);
    }

    TextView text1 = (TextView) findViewById(android.R.id.text1);
    if (text1 != null) {
      text1.setText(titleId);
      text1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void submitTitle() {
    String newTitle = titleEditor.getText().toString();
    // An empty title is ignored and the activity stays open.
    if (newTitle.isEmpty()) {
      Log.w(TAG, "cannot set empty title");
      return;
    }
    int appMode = ((StreamerApplication) getApplication()).getAppMode();
    if (appMode == 79111) {
      analytics.sendClickAction(R.string.ga_label_stream_control_edit_title_changed);
      // The title still comes back to the caller even if the service has not connected yet or the
      // remote calls fail.
      if (streamerService != null) {
        try {
          streamerService.setBraodcastTitle(newTitle);
          streamerService.showFullScreenWindow();
          streamerService.unfocusWindow(806);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    Intent returnObj = new Intent();
    returnObj.putExtra("editor_key", newTitle);
    setResult(RESULT_OK, returnObj);
    finish();
  }

  @Override
  public void onBackPressed() {

    int appMode = ((StreamerApplication) getApplication()).getAppMode();
    // Restores the streamer window before leaving without saving; no result is set, so the caller
    // gets the default canceled result.
    if (appMode == 79111 && streamerService != null) {
      try {
        streamerService.showFullScreenWindow();
        streamerService.unfocusWindow(806);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    analytics.dispose();

    if (titleEditor != null) {
      // Detaches the watcher so it no longer updates views of a destroyed activity.
      titleEditor.removeTextChangedListener(textWatcher);
    }
    super.onDestroy();

    // Unbinds whenever bindService succeeded, whether or not the service has connected yet.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      streamerService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Converts the binder to the AIDL proxy. The field stays null until this callback runs, and
      // submit and back skip the remote calls while it is null.
      streamerService = AIDLScreenStreamer.Stub.asInterface(binder);
    }
  };
  
  private final TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Each edit re-enables OK only for non-empty text and refreshes the count against the limit.
      final int currentLength = s.toString().length();
      if (okButton != null) {
        okButton.setEnabled(currentLength > 0);
      }

      if (lengthIndicator != null) {
        lengthIndicator.setText(String.format(Locale.US, "%d/%d", currentLength, maxLength));
      }
    }
  };
}

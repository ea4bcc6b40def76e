/*
 * Turns the phone screen into a remote input surface. A content area swaps between mouse, game and
 * keyboard fragments, and the radio handler tells NetworkTask which mode is current. Touches on
 * the navigation, media and volume buttons become press and release events through UinputHelper.
 * Edits in mKeyboardEditText go to KeyboardHelper through mTextWatcher, which is detached whenever
 * the code itself sets the text. onCreate builds the managers that onResume and onPause use to
 * start and stop keyboard listening. onUserLeaveHint stops the network task and finishes unless
 * mIsBackPressed is true.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.helpers.KeyboardHelper;
import com.garnorex.remotecontrolPRSE.generic.helpers.SettingsHelper;
import com.garnorex.remotecontrolPRSE.generic.helpers.UinputHelper;
import com.garnorex.remotecontrolPRSE.generic.manager.KeyboardManager;
import com.garnorex.remotecontrolPRSE.generic.manager.VibratorManager;
import com.garnorex.remotecontrolPRSE.utils.AppConfig;

import org.acra.ACRA;

/**
 * Every fragment change targets R.id.content, so only one mode view is shown at a time; the mouse
 * fragment is the first one placed there, from onCreate.
 */
public class TouchActivity extends ConnectionBaseActivity {

    private static final String TAG = "TouchActivity";
    public static final String EXTRAS_IP = "IP";
    private VibratorManager mVibratorManager;
    private KeyboardManager mKeyboardManager;

    /**
     * The mouse and game fragments are created lazily and then reused, so switching back to a mode
     * shows the same instance again.
     */
    private MouseFragment mMouseFragment;
    private GameFragment mGameFragment;
    /**
     * A plain Fragment with no view: in keyboard mode the content area is empty, and input comes
     * only from mKeyboardEditText and the soft keyboard.
     */
    private Fragment mKeyboardFragment;
    private FragmentManager mFragmentManager;

    private EditText mKeyboardEditText;

    private InputMethodManager mInputMethodManager;


    private ImageButton mPlayerPreviousButton;
    private ImageButton mPlayerStartStopButton;
    private ImageButton mPlayerNextButton;
    private ImageButton mVolumeDownButton;
    private ImageButton mVolumeUpButton;

    private ToggleButton mLockBottomBarToggle;
    private ViewGroup mPanelBottom;

    /**
     * Reset to false on every resume; onUserLeaveHint ends the session only while this is false.
     */
    private boolean mIsBackPressed = false;

    private RadioButton mKeyboardRadioButton;
    private RadioButton mCursorRadioButton;
    private boolean mUpperCase = false;
    private boolean mShiftAll = false;

    private ToggleButton mSettingsButton;

    /**
     * Replaced each time showSettingsDialog runs; its listeners read this field, so they act on
     * the most recently built dialog.
     */
    private Dialog mSettingsDialog;

    /**
     * Only onTextChanged acts. selectionKeyboard and showKeyboard remove this watcher while they
     * set text or input type, so changes made by the code are not forwarded.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int after) {
            // start is the edit offset, before is how many characters were replaced and after is
            // how many were inserted, so the substring is just the inserted text. Typing "d" after
            // "abc" gives start 3, before 0, after 1 and text "d". Deleting that "d" gives start
            // 3, before 1, after 0 and an empty string, so the counts carry the deletion.
            KeyboardHelper.SendText(start, before, after, s.toString().substring(start, start + after));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Must run before onResume, which calls startKeyboardListening on mKeyboardManager; onCreate
     * calls it before the activity can resume.
     */
    private void initCommunication() {
        mVibratorManager = new VibratorManager(this);
        mKeyboardManager = new KeyboardManager(this);
    }

    /**
     * Only the lock toggle is registered with this listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnLockBottomBar:
                    boolean viewsStatus;
                    // Checked means locked: the bottom panel slides down and the media and volume
                    // buttons are disabled. Unchecking slides the panel back and enables them.
                    // Back, home and menu are never affected.
                    if (mLockBottomBarToggle.isChecked()) {
                        viewsStatus = false;
                        onTopToBottomSwipe();
                    } else {
                        viewsStatus = true;
                        onBottomToTopSwipe();
                    }
                    mPlayerPreviousButton.setEnabled(viewsStatus);
                    mPlayerStartStopButton.setEnabled(viewsStatus);
                    mPlayerNextButton.setEnabled(viewsStatus);
                    mVolumeDownButton.setEnabled(viewsStatus);
                    mVolumeUpButton.setEnabled(viewsStatus);

                    break;
            }
        }
    };

    /**
     * Touch down maps to press and touch up to release, so holding an on-screen button holds the
     * key on the receiving side.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            UinputHelper.KEY_ACTION keyAction = null;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                keyAction = UinputHelper.KEY_ACTION.KEY_PRESS;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                keyAction = UinputHelper.KEY_ACTION.KEY_RELEASE;
            }
            // Any other action, such as MOVE or CANCEL, leaves keyAction null and sends nothing.
            if (keyAction != null) {
                // Linux input key codes
                switch (v.getId()) {
                    case R.id.btnMenu:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_MENU, keyAction);
                        break;
                    // Home and back also leave keyboard mode. switchToMouseMode runs on both down
                    // and up, but the second call does nothing because the keyboard radio is no
                    // longer checked.
                    case R.id.btnHome:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_HOME, keyAction);
                        switchToMouseMode();
                        break;
                    case R.id.btnBack:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_BACK, keyAction);
                        switchToMouseMode();
                        break;
                    case R.id.btnPlayerPrevious:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_MEDIA_PREVIOUS, keyAction);
                        break;
                    case R.id.btnPlayerStartStop:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_MEDIA_PLAY_PAUSE, keyAction);
                        break;
                    case R.id.btnPlayerNext:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_MEDIA_NEXT, keyAction);
                        break;
                    case R.id.btnVolumeDown:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_VOLUME_DOWN, keyAction);
                        break;
                    case R.id.btnVolumeUp:
                        UinputHelper.sendKey(UinputHelper.KEYCODE_VOLUME_UP, keyAction);
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling,
            // such as its pressed state, still runs.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch);
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mFragmentManager = getFragmentManager();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        mMouseFragment = new MouseFragment();
        ft.replace(R.id.content, mMouseFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit only schedules the transaction, so MouseFragment is attached after onCreate
        // returns.
        ft.commit();
        // initCommunication comes before onResume uses mKeyboardManager. initUi must run before
        // any handler that reads the radio buttons or panel fields.
        initCommunication();
        initUi();

        final ImageButton dummyButton = (ImageButton) findViewById(R.id.dummyButton);

        // Sends a complete Enter press and release as one call, then returns to mouse mode.
        dummyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Dummy enter click");
                UinputHelper.sendKeyPressRelease(UinputHelper.KEYCODE_ENTER);
                switchToMouseMode();
            }
        });

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mKeyboardEditText = (EditText) findViewById(R.id.editText1);
        mKeyboardEditText.addTextChangedListener(mTextWatcher);
        // Every editor action, such as the IME Done or Enter key, sends a control call with an
        // empty string. Returning false lets the EditText run its default action handling too.
        mKeyboardEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardHelper.SendKbdControl("");
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopKeyboardListening in onPause, so listening happens only while the
        // activity is in the foreground.
        mKeyboardManager.startKeyboardListening();
        mIsBackPressed = false;
        Log.i(TAG, "onResume: isBackPressed = " + mIsBackPressed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mKeyboardManager.stopKeyboardListening();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onLowMemory() {
        // When reporting is enabled, ACRA sends a silent report with no exception, tagged through
        // custom data. The key is removed afterwards so it does not attach to later reports.
        if(AppConfig.isEnableReport(this)) {
            ACRA.getErrorReporter().putCustomData("myVariable", "onLowMemory");
            ACRA.getErrorReporter().handleSilentException(null);
            ACRA.getErrorReporter().removeCustomData("myVariable");
        }
        super.onLowMemory();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.i(TAG, "onUserLeaveHint: isBackPressed = " + mIsBackPressed);
        // When the user leaves by their own action, for example with Home, the whole session ends:
        // the network task stops, an ACTION_NEED_EXIT broadcast goes out through the application
        // context, and the activity finishes.
        if (!mIsBackPressed) {
            Log.i(TAG, "onUserLeaveHint: FINISH!!!");
            NetworkTask toBeShutDown = NetworkTask.getInstance();
            // Guards the case where getInstance returns null, so stop is only called on an
            // existing task.
            if(toBeShutDown != null) {
                toBeShutDown.stop();
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(NetworkTask.ACTION_NEED_EXIT);
            getApplicationContext().sendBroadcast(broadcastIntent);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly and never pops the fragment back stack; it only opens the
        // exit dialog.
        showExitDialog();
    }

    private void initUi() {

        final ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnTouchListener(touchListener);

        final ImageButton btnHome = (ImageButton) findViewById(R.id.btnHome);
        btnHome.setOnTouchListener(touchListener);

        final ImageButton btnMenu = (ImageButton) findViewById(R.id.btnMenu);
        btnMenu.setOnTouchListener(touchListener);

        // The settings button is looked up and shown only when config allows it. Otherwise
        // mSettingsButton stays null, which is why onDismiss checks for null.
        if(AppConfig.isEnableSettings(this)) {
            mSettingsButton = (ToggleButton) findViewById(R.id.btnSettings);
            mSettingsButton.setVisibility(View.VISIBLE);
            mSettingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mSettingsButton.setChecked(true);
                    showSettingsDialog();
                }
            });
        }

        // switchToMouseMode and setKeyboardVisible read these radio buttons to tell which mode is
        // active.
        mKeyboardRadioButton = (RadioButton) findViewById(R.id.radioKeyboard);
        mCursorRadioButton = (RadioButton) findViewById(R.id.radioCursor);

        //buttons
        mPlayerPreviousButton = (ImageButton) findViewById(R.id.btnPlayerPrevious);
        mPlayerPreviousButton.setOnTouchListener(touchListener);
        mPlayerStartStopButton = (ImageButton) findViewById(R.id.btnPlayerStartStop);
        mPlayerStartStopButton.setOnTouchListener(touchListener);
        mPlayerNextButton = (ImageButton) findViewById(R.id.btnPlayerNext);
        mPlayerNextButton.setOnTouchListener(touchListener);

        mLockBottomBarToggle = (ToggleButton) findViewById(R.id.btnLockBottomBar);
        mLockBottomBarToggle.setOnClickListener(clickListener);

        mPanelBottom = (ViewGroup) findViewById(R.id.panelBottom);

        mVolumeDownButton = (ImageButton) findViewById(R.id.btnVolumeDown);
        mVolumeDownButton.setOnTouchListener(touchListener);
        mVolumeUpButton = (ImageButton) findViewById(R.id.btnVolumeUp);
        mVolumeUpButton.setOnTouchListener(touchListener);
    }

    private void showSettingsDialog() {

        // A new dialog is built on every call. The soft keyboard is hidden before it shows and
        // restored when it is dismissed.
        mSettingsDialog = new Dialog(this, R.style.Theme_Transparent);
        mSettingsDialog.setContentView(R.layout.dialog_settings);

        // A touch outside the dialog cancels it only in offline mode.
        mSettingsDialog.setCanceledOnTouchOutside(AppConfig.isEnableOfflineMode(this));

        ImageView btnClose = (ImageView) mSettingsDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingsDialog.dismiss();
            }
        });

        ListView settingsList = (ListView) mSettingsDialog
                .findViewById(R.id.dialog_select_setting_list);
        String[] settingsDialogArray = new String[]{
                getResources().getString(R.string.backlight),
                getResources().getString(R.string.video_crosslink),
                getResources().getString(R.string.audio_crosslink),
                getResources().getString(R.string.footwell)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.settings_item, R.id.deviceName, settingsDialogArray);

        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Positions follow the order of settingsDialogArray, so the two must
                // change together.
                switch (pos) {
                    case 0:
                        SettingsHelper.sendBacklight(true);
                        break;
                    case 1:
                        SettingsHelper.sendCrosslinkVideo(true);
                        break;
                    case 2:
                        SettingsHelper.sendCrosslinkAudio(true);
                        break;
                    case 3:
                        SettingsHelper.sendFootwell(true);
                        break;
                    default:
                        break;
                }
                // Every item tap dismisses the dialog, which triggers onDismiss to uncheck the
                // settings button and bring the keyboard back.
                mSettingsDialog.dismiss();
            }

        });

        mSettingsDialog.setOnDismissListener(new Dialog.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mSettingsButton != null) {
                    mSettingsButton.setChecked(false);
                }
                // Shows the keyboard again only if keyboard mode is still selected, because
                // setKeyboardVisible checks the keyboard radio button.
                setKeyboardVisible(true);
            }
        });

        setKeyboardVisible(false);
        mSettingsDialog.show();
    }

    /**
     * Does nothing unless keyboard mode is selected. toggleSoftInput flips the keyboard's current
     * state, so the show path relies on an earlier hide, as showSettingsDialog arranges before
     * showing the dialog.
     */
    private void setKeyboardVisible(boolean value) {
        if (mKeyboardRadioButton.isChecked()) {
            if (value) {
                mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            } else {
                mInputMethodManager.hideSoftInputFromWindow(mKeyboardEditText.getWindowToken(), 0);
            }
        }
    }

    public void onTopToBottomSwipe() {
        // Moves the panel down by its height divided by 1.2: a 120 px panel moves 100 px and
        // leaves 20 px showing. setFillAfter holds the end position, but TranslateAnimation moves
        // only the drawn image, so the view keeps its layout position and touch area.
        TranslateAnimation hide = new TranslateAnimation(0.0f, 0.0f, 0.0f, mPanelBottom.getHeight() / 1.2f);
        hide.setFillAfter(true);
        hide.setDuration(1000);
        mPanelBottom.startAnimation(hide);
    }

    public void onBottomToTopSwipe() {
        // Runs the hide animation in reverse, from the same offset back to 0. The height is read
        // when the call is made, so a resized panel uses its new size.
        TranslateAnimation show = new TranslateAnimation(0.0f, 0.0f, mPanelBottom.getHeight() / 1.2f, 0.0f);
        show.setFillAfter(true);
        show.setDuration(1000);
        mPanelBottom.startAnimation(show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Walks the whole view tree under R.id.layoutTouch once the activity is destroyed.
        unbindDrawables(findViewById(R.id.layoutTouch));
    }

    /**
     * Clears each background drawable's callback so it no longer refers back to its view, visiting
     * children before the group's children are removed. Removing children first would make
     * getChildCount zero and skip them. Only backgrounds are cleared, not image sources.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * setChecked does not run onRadioButtonClicked, so it is called directly to swap the fragment
     * and set the network mode. Nothing happens unless keyboard mode is active.
     */
    public void switchToMouseMode(){
        if (mKeyboardRadioButton.isChecked()){
            mCursorRadioButton.setChecked(true);
            onRadioButtonClicked(mCursorRadioButton);
        }
    }

    /**
     * One transaction per call, committed and added to the back stack even when the button is
     * unchecked or its id matches no case; in those cases it holds no operations.
     */
    public void onRadioButtonClicked(View view) {
        Log.d(TAG, "onRadioButtonClicked");
        boolean checked = ((RadioButton) view).isChecked();

        FragmentTransaction ft = mFragmentManager.beginTransaction();

        switch (view.getId()) {
            case R.id.radioGamePad:
                Log.v(TAG, "R.id.radioGamePad");
                if (checked) {

                    // Hides the soft keyboard that keyboard mode may have left open.
                    mInputMethodManager.hideSoftInputFromWindow(mKeyboardEditText.getWindowToken(), 0);

                    // The mode is set only when a task exists; without one, only the local
                    // fragment changes.
                    if (NetworkTask.getInstance() != null) {
                        NetworkTask.getInstance().setCurrentMode(NetworkTask.MODE_GAME);
                    }
                    if (mGameFragment == null) {
                        mGameFragment = new GameFragment();
                    }
                    ft.replace(R.id.content, mGameFragment);
                }
                break;
            case R.id.radioCursor:
                Log.v(TAG, "R.id.radioCursor");
                if (checked) {

                    mInputMethodManager.hideSoftInputFromWindow(mKeyboardEditText.getWindowToken(), 0);

                    if (NetworkTask.getInstance() != null) {
                        NetworkTask.getInstance().setCurrentMode(NetworkTask.MODE_MOUSE);
                    }
                    if (mMouseFragment == null) {
                        mMouseFragment = new MouseFragment();
                    }
                    ft.replace(R.id.content, mMouseFragment);
                }
                break;
            case R.id.radioKeyboard:
                Log.v(TAG, "R.id.radioKeyboard\nchecked: " + checked);
                if (checked) {
                    if (NetworkTask.getInstance() != null) {
                        NetworkTask.getInstance().setCurrentMode(NetworkTask.MODE_KEYBOARD);
                    }
                    if (mKeyboardFragment == null) {
                        mKeyboardFragment = new Fragment();
                    }
                    // Remove old fragment
                    ft.replace(R.id.content, mKeyboardFragment);
                    UinputHelper.setKeyboardMode(true);
                    // showSoftInput works on the focused view, so focus is requested first.
                    mKeyboardEditText.requestFocus();
                    mInputMethodManager.showSoftInput(mKeyboardEditText, 0);
                }
                break;
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens keyboard mode with a given input type, starting text and selection. It places a new
     * empty Fragment each call, not the cached mKeyboardFragment. It sets the radio with
     * setChecked only, so the handler that updates the NetworkTask mode does not run from here.
     */
    public void showKeyboard(final int inputType, String text, int startSelection, int endSelection) {

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment keyboardFragment = new Fragment();
        ft.replace(R.id.content, keyboardFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
        mKeyboardRadioButton.setChecked(true);
        UinputHelper.setKeyboardMode(true);
        selectionKeyboard(text, startSelection, endSelection);
        mKeyboardEditText.removeTextChangedListener(mTextWatcher);
        // The watcher stays detached across setInputType and requestFocus, so any text change
        // those calls cause is not sent.
        mKeyboardEditText.setInputType(inputType);
        mKeyboardEditText.requestFocus();
        mKeyboardEditText.addTextChangedListener(mTextWatcher);
        mInputMethodManager.showSoftInput(mKeyboardEditText, 0);
    }

    /**
     * Replaces the text without forwarding it, then clamps both selection ends into 0 to length.
     * For "hello", start -3 and end 9 become 0 and 5, which selects the whole word.
     */
    public void selectionKeyboard(String text, int startSelection, int endSelection) {
        mKeyboardEditText.removeTextChangedListener(mTextWatcher);
        mKeyboardEditText.setText(text);
        mKeyboardEditText.addTextChangedListener(mTextWatcher);
        int length = mKeyboardEditText.getText().length();
        startSelection = startSelection < 0 ? 0 : startSelection;
        endSelection = endSelection < 0 ? 0 : endSelection;
        startSelection = startSelection > length ? length : startSelection;
        endSelection = endSelection > length ? length : endSelection;
        mKeyboardEditText.setSelection(startSelection, endSelection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getUnicodeChar returns 0 for keys with no printable character, so symb is then the NUL
        // character. It is used only for logging.
        char symb = (char) event.getUnicodeChar();
        Log.d(TAG, "symb = " + symb + " code = " + keyCode);
        // Both branches defer to the default handling; back reaches onBackPressed through it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog content depends on the vendor setting. If the vendor matches neither branch, the
     * dialog shows with no item or button handlers, and only cancelling closes it.
     */
    private void showExitDialog() {
        final Dialog dialogExit = new Dialog(TouchActivity.this, R.style.Theme_Transparent);
        dialogExit.setContentView(R.layout.dialog_exit);
        dialogExit.setCanceledOnTouchOutside(true);
        if (AppConfig.getVendor(this).equals(AppConfig.VENDOR_DEFAULT)) {

            LinearLayout btnChangeDevice = (LinearLayout) dialogExit.findViewById(R.id.btnChangeDevice);
            // Each button is null-checked, so a dialog_exit layout without one of them still
            // works. Change device stops the task; Quit only finishes this activity.
            if(btnChangeDevice!=null) {
                btnChangeDevice.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(TouchActivity.this, DiscoveryActivity.class));
                        if (NetworkTask.getInstance() != null)
                            NetworkTask.getInstance().stop();
                        finish();
                    }
                });
            }
            LinearLayout btnQuit = (LinearLayout) dialogExit.findViewById(R.id.btnQuit);
            if(btnQuit!=null) {
                btnQuit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            LinearLayout btnCancel = (LinearLayout) dialogExit.findViewById(R.id.btnCancel);
            if(btnCancel!=null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogExit.dismiss();
                    }
                });
            }
        }  else if (AppConfig.getVendor(this).equals(AppConfig.VENDOR_PORSCHE)){
            // Items are handled by position, so the array order must match the switch cases below.
            ListView exitList = (ListView) dialogExit.findViewById(R.id.dialog_exit_list);
            String[] exitDialogArray = new String[]{getResources().getString(R.string.change_device),
                    getResources().getString(R.string.quit),
                    getResources().getString(R.string.cancel)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.device_item, R.id.deviceName, exitDialogArray);
            exitList.setAdapter(adapter);
            exitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    switch (pos) {
                        case 0:
                        //Change device, then falls through to quit
                            Intent intentDiscovery = new Intent(TouchActivity.this, DiscoveryActivity.class);
                            startActivity(intentDiscovery);
                        // Positions 0 and 1 both stop the task and finish. Position 0 starts
                        // discovery before finishing.
                        case 1:
                        //Quit
                            if (NetworkTask.getInstance() != null)
                                NetworkTask.getInstance().stop();
                            finish();
                        break;
                        case 2:
                        //Cancel (do nothing)
                        break;
                        default:
                        break;
                    }
                    // Runs after every choice, including after finish has been called.
                    dialogExit.dismiss();
                }
            });
        }
        // This overrides the earlier setCanceledOnTouchOutside(true). The result is that an
        // outside touch closes the dialog only in offline mode.
        if(!AppConfig.isEnableOfflineMode(this)) {
            dialogExit.setCanceledOnTouchOutside(false);
        }
        dialogExit.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the dialog. Returning false lets the dialog's default key handling
                // run too.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogExit.cancel();
                }
                return false;
            }
        });
        dialogExit.show();
    }
}

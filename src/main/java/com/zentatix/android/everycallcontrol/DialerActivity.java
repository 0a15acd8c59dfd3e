/*
 * Runs a phone dialpad screen with a number field, digit keys, a backspace key and a call button.
 * A number can come from the launching or a later intent's URI, from a picked contact suggestion,
 * or from key presses. Each edit rebuilds the field by stripping everything except digits, +, *
 * and #, then appending, so the formatting watcher re-formats the whole text. Typing fills
 * filteredNumbers through a contact lookup, and the suggestion adapter reads that list. The call
 * button first asks for phone permission; onPermissionGranted repeats the click, and the
 * screen-lock receiver registered in onCreate is released in finish.
 */
package com.zentatix.android.everycallcontrol;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.CCANavBar;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ContactSuggestionAdapter;
import unnamed.ContactLookup;
import unnamed.CallerIdListener;
import unnamed.BrowserUtils;

public class DialerActivity extends CCAFragmentActivity implements CCANavBar.NavBarClickListener, CallerIdListener {

    private ContactSuggestionAdapter filterAdapter;
    /**
     * Backs filterAdapter and is shared with it. It is cleared on each non-empty text change and
     * refilled only when the lookup returns exactly one number.
     */
    public ArrayList<String> filteredNumbers = new ArrayList<String>();
    AutoCompleteTextView numberField;
    private ImageButton backspaceButton;
    private LinearLayout callButtonLayout;
    /**
     * Last number taken from an intent URI or a picked suggestion. It starts empty and is the
     * fallback when a suggestion row carries no tag.
     */
    private String pendingNumber = "";

    @Override
    public void finish() {
        /* Paired with ScreenLockReceiver.register in onCreate */
        ScreenLockReceiver.unregister(this);
        super.finish();
    }

    /**
     * Back goes to MainActivity explicitly, and finish() releases the screen-lock receiver.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(DialerActivity.this, MainActivity.class));
        DialerActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        final Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // For a tel: URI such as "tel:5551234", the scheme-specific part is "5551234".
                pendingNumber = data.getSchemeSpecificPart();
            }
        }

        /* Stays registered until finish() */
        ScreenLockReceiver.register(this);

        new CCANavBar(this).setTitle(R.string.dialer).showBackButton().setListener(this);

        numberField = (AutoCompleteTextView) findViewById(R.id.phonenumber);
        filterAdapter = new ContactSuggestionAdapter(this, R.layout.dialer_filtered_listitem, filteredNumbers);
        numberField.setAdapter(filterAdapter);
        numberField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // The row view's tag holds the number. A null or empty tag falls back to
                // pendingNumber, so the field is never set to null.
                String n = (String) v.getTag();
                if(n == null || n.isEmpty()) {
                    n = pendingNumber;
                }
                numberField.setText(n);
                numberField.dismissDropDown();
                pendingNumber = n;
            }
        });
        numberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            
            @Override
            public synchronized void afterTextChanged(Editable s) {
                // Empty text skips the formatter, so the setText("") calls made before each append
                // do not run formatting on a blank field.
                if(TextUtils.isEmpty(s)) return;
                super.afterTextChanged(s);
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s.toString())) {
                    // The lookup runs on every keystroke with text. Zero or several matches leave
                    // the list empty, so a suggestion shows only for a unique match.
                    String numbers[] = new ContactLookup().findNumbers(s.toString());
                    filteredNumbers.clear();
                    if(numbers.length == 1) {
                        filteredNumbers.addAll(Arrays.asList(numbers));
                    }
                }
            }
        });

        // Clearing and then appending leaves the cursor at the end and sends the text through the
        // formatting watcher. An empty pendingNumber leaves the field blank.
        numberField.setText("");
        numberField.append(pendingNumber);

        callButtonLayout = (LinearLayout) findViewById(R.id.call_btn_layout);
        callButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the permission request is outstanding the click does nothing.
                // onPermissionGranted performs the click again once access is granted.
                if (Permission.GROUP_PHONE.requestIfMissing(DialerActivity.this) == true) {
                    return;
                }

                // An empty field dials nothing and logs no event.
                if (numberField.getText().length() > 0) {
                    Analytics.logEvent(this, Analytics.Event.NUMBER_DIALED);
                    BrowserUtils.dial((Context) DialerActivity.this, numberField.getText().toString());
                }
            }
        });

        backspaceButton = (ImageButton) findViewById(R.id.backspace);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Editable digits = numberField.getText();
                if (digits.length() > 0) {
                    numberField.setText("");
                    // The regex removes formatting characters the watcher inserted, such as
                    // spaces, dashes and parentheses, before the text is re-appended and
                    // re-formatted.
                    numberField.append(digits.delete(digits.length() - 1, digits.length()).toString().replaceAll("[^\\d\\+\\*#]+", ""));
                }
            }
        });
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press clears the whole number, and returning true consumes the event.
            public boolean onLongClick(View v) {
                numberField.setText("");
                return true;
            }
        });

        // All keys share one listener, which reads each key's digit from the view's tag.
        DialpadKeyListener kl = new DialpadKeyListener();
        int[] ids = new int[] {
                R.id.btn_1, R.id.btn_2, R.id.btn_3,
                R.id.btn_4, R.id.btn_5, R.id.btn_6,
                R.id.btn_7, R.id.btn_8, R.id.btn_9,
                R.id.btn_0, R.id.btn_asteriks, R.id.btn_sharp
        };

        int[] d = new int[] {
                R.string.btn_1, R.string.btn_2, R.string.btn_3,
                R.string.btn_4, R.string.btn_5, R.string.btn_6,
                R.string.btn_7, R.string.btn_8, R.string.btn_9,
                R.string.btn_0, R.string.btn_asteriks, R.string.btn_sharp
        };

        // Runs parallel to ids and d. A 0 marks keys with no letter caption (1, * and #).
        int[] dl = new int[] {
                0, R.string.btn_2_add, R.string.btn_3_add,
                R.string.btn_4_add, R.string.btn_5_add, R.string.btn_6_add,
                R.string.btn_7_add, R.string.btn_8_add, R.string.btn_9_add,
                R.string.btn_0_add, 0, 0
        };
        
        // i keeps the d and dl entries in step with the current id.
        int i = 0;
        for (int id : ids) {
            final View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(kl);
                DialerFragment.DialKey key = new DialerFragment.DialKey();
                key.number = getString(d[i]);
                key.letters = (dl[i] > 0) ? getString(dl[i]) : "";
                v.setTag(key);

                ((TextView) v.findViewById(R.id.dialpad_key_number)).setText(d[i]);
                if (dl[i] > 0) {
                    ((TextView) v.findViewById(R.id.dialpad_key_letters)).setText(dl[i]);
                } else {
                    // INVISIBLE keeps the letter row's space, so digits line up with the keys that
                    // show letters.
                    v.findViewById(R.id.dialpad_key_letters).setVisibility(View.INVISIBLE);
                }
                // Key 1 shows a voicemail icon instead of letters and also gets the long-press
                // handler.
                if(id == R.id.btn_1) {
                    v.findViewById(R.id.dialpad_key_letters).setVisibility(View.GONE);
                    v.findViewById(R.id.dialpad_key_voicemail).setVisibility(View.VISIBLE);
                    v.setOnLongClickListener(kl);
                }
                // Key 0 gets a long press so it can enter "+".
                if(id == R.id.btn_0) {    
                    v.setOnLongClickListener(kl);
                }

                i++;
            }
        }
    }
    
    public DialerActivity() {
        super();
    }

    /**
     * Handles the nav bar's back button.
     */
    public void onBackClick(CCANavBar.NavBarBtn btn) {
        DialerActivity.this.startActivity(new Intent(DialerActivity.this, MainActivity.class));
        DialerActivity.this.finish();
    }

    /**
     * Handles the nav bar's next button. Has nothing to do for this activity.
     */
    public void onNextClick(CCANavBar.NavBarBtn btn) { }

    /**
     * Called when some toggle is triggered. Has nothing to do for this activity.
     */
    public void onToggle(CCANavBar.NavBarToggler toggler, boolean checked) { }

    @Override
    public void onStateChanged(Object source, boolean state) { }

    class DialpadKeyListener implements View.OnClickListener, View.OnLongClickListener {

        public DialpadKeyListener() { }

        public void onClick(View v) {
            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            // A 25 ms buzz runs on its own thread, so the click handler does not wait on the
            // vibrator.
            new Thread() { public void run() { vibrator.vibrate(25); }}.start();

            final String numbers = numberField.getText().toString();
            numberField.setText("");
            // For example, a field showing "555-1" with key 2 pressed becomes "55512", and the
            // watcher then re-formats it.
            numberField.append(numbers.replaceAll("[^\\d\\+\\*#]+", "") + ((DialerFragment.DialKey)v.getTag()).number);
        }

        public boolean onLongClick(View v) {
            // Stripped to dial characters before the field is cleared, so the appended text
            // carries no formatting.
            final String numbers = numberField.getText().toString().replaceAll("[^\\d\\+\\*#]+", "");
            numberField.setText("");
            
            if(v.getId() == R.id.btn_0) {
                // On key 0, a long press adds "+" instead of "0".
                numberField.append(numbers + "+");
            }
            else if(v.getId() == R.id.btn_1) {
                /* voicemail */
            }
            else {
                numberField.append(numbers + v.getTag().toString());
            }
            
            return true;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                pendingNumber = data.getSchemeSpecificPart();
                
                numberField.setText("");
                numberField.append(pendingNumber);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Permission.handleRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onPermissionGranted(Permission permission) {
        // Repeats the call-button click that raised the permission request, so dialing continues
        // without a second tap.
        callButtonLayout.performClick();
        return false;
    }

    @Override
    public boolean onPermissionDenied(Permission permission) {
        return false;
    }
}

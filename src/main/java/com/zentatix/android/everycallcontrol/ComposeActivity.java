/*
 * Shows one message conversation, either a single thread or a multi-recipient meta-thread, and
 * lets the user write and send an SMS, or an MMS when attachments are present. onCreate fills the
 * recipient chips and message text from a share intent or from a draft file, then binds a
 * MessageLogAdapter whose cursor reloadCursor swaps whenever data-change events arrive or a
 * message is sent. Attachments live in the parts list and, in step with it, as one row per part in
 * the part_container strip. saveDraft and restoreDraft keep text, recipients and parts in a
 * serialized file keyed by the log id, and instance state carries the thread ids and parts across
 * recreation. A single-thread scheduled executor debounces reloads and times the double-back exit
 * confirmation.
 */
package com.zentatix.android.everycallcontrol;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.MessagePart;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.ChipsAutocompleteTextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.CallerIdListener;
import unnamed.ContactInfo;
import unnamed.ContactLookup;
import unnamed.ContactSuggestionAdapter;
import unnamed.LocaleHelper;
import unnamed.Logger;
import unnamed.MessageLogAdapter;
import unnamed.MessageStore;
import unnamed.MmsDatabase;
import unnamed.UiUtils;

/**
 * SMS and MMS compose activity.
 */
public class ComposeActivity extends ListActivity implements
        View.OnClickListener,
        View.OnFocusChangeListener,
        NotificationManager.Listener,
        CCANavBar.Listener,
        CallerIdListener {

    /**
     * Intent and saved-state keys, each prefixed with the full class name so they cannot collide
     * with extras from other components; EXTRA_LOG_ID selects the draft and log entry in onCreate,
     * the other three are written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    public static final String
            EXTRA_LOG_ID          = ComposeActivity.class.getName() + "REQUEST_ARG_LOG_ID",
            EXTRA_THREAD_ID       = ComposeActivity.class.getName() + "THREAD_ID",
            EXTRA_META_THREAD_ID  = ComposeActivity.class.getName() + "META_THREAD_ID",
            EXTRA_MESSAGE_PARTS   = ComposeActivity.class.getName() + "MESSAGE_PARTS";

    /**
     * Upper bound in bytes for all attachment data plus trimmed body text: 300 * 1024 = 307200.
     * Every attachment path compares part.data.length + attachmentSize() against it.
     */
    private final static int MAX_MESSAGE_SIZE = (int) (300 * 1024); // 300 kb


    /**
     * Rescale bitmap to 600x600 limitation
     */
    private void rescaleBitmap(Bitmap source, MessagePart part) {
        // Width over height decides the fitted side: a 1200x800 source gives ratio 1.5, so the
        // result is 600 x (600 / 1.5) = 600x400, while 800x1200 gives ratio 0.667 and a 400x600
        // result; the longer side always becomes exactly 600 pixels.
        float aspectRatio = (float) source.getWidth() / source.getHeight();
        Bitmap scaledImage;
        if (source.getWidth() > source.getHeight())
            scaledImage = Bitmap.createScaledBitmap(source, 600,
                    (int) (600f / aspectRatio), true);
        else
            scaledImage = Bitmap.createScaledBitmap(source,
                    (int) (600f * aspectRatio), 600, true);

        // Keep PNG, otherwise compress as JPEG
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // Only PNG content keeps its format; any other type, including GIF or WEBP, is re-encoded
        // as JPEG and its contentType rewritten so the stored type matches the new bytes.
        if (part.contentType.endsWith("/png"))
            format = Bitmap.CompressFormat.PNG;
        else
            part.contentType = "image/jpeg";

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 65 applies to JPEG only; the PNG encoder ignores the quality value. On
            // failure part.data keeps its previous bytes, so callers re-check the size after this
            // call.
            scaledImage.compress(format, 65, bos);
            part.data = bos.toByteArray();
            bos.close();
        } catch (Throwable t) {
            Logger.info(ComposeActivity.this, "Unable to rescale bitmap", t);
        } finally {
            // The scaled copy is recycled here while the caller recycles the source, so both
            // bitmaps are released once the bytes are in the part.
            scaledImage.recycle();
        }
    }


    /**
     * Add view for MessagePart to attachments container
     */
    private void addPartView(MessagePart part) {
        // part_container is the horizontal strip inside part_container_scroll; each call appends
        // one row, so rows stay in the same order as the parts list.
        LinearLayout ll = (LinearLayout) findViewById(R.id.part_container);

        // Show messaging container if not showed
        showPartContainer();

        // Each row holds a 40dp thumbnail and an overlapping delete icon, and the row itself is
        // the click target handled by onClick.
        LinearLayout row = new LinearLayout(ll.getContext());
        LinearLayout.LayoutParams rowLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                              LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(rowLayout);

        // Add image/icon
        ImageView image = new ImageView(ll.getContext());
        LinearLayout.LayoutParams lllp =
                new LinearLayout.LayoutParams(UiUtils.dp(40),
                                              UiUtils.dp(40));
        lllp.setMargins(UiUtils.dp(2), UiUtils.dp(4), UiUtils.dp(4), UiUtils.dp(2));
        lllp.gravity = Gravity.CENTER;
        image.setLayoutParams(lllp);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Image parts show a decoded thumbnail of their own bytes; audio, video and any other type
        // fall back to a fixed icon chosen in that order.
        if (part.isImage()) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(part.data, 0, part.data.length);
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(part.isAudio()
                    ? R.drawable.ic_audio
                    : part.isVideo()
                    ? R.drawable.ic_video
                    : R.drawable.ic_document);
        }

        // Add remove button to part
        ImageView del_btn = new ImageView(ll.getContext());
        lllp = new LinearLayout.LayoutParams(UiUtils.dp(40), UiUtils.dp(40));
        // A left margin of -44dp pulls the icon back over the thumbnail: the image occupies 2dp
        // margin + 40dp + 4dp margin = 46dp, so the icon starts at 46 - 44 = 2dp and covers it
        // exactly.
        lllp.setMargins(-UiUtils.dp(44),
                        UiUtils.dp(4), UiUtils.dp(4), UiUtils.dp(2));
        // The fixed id lets onClick, onFocusChange and hideRemoveButtons find this icon with
        // findViewById on the row.
        del_btn.setId(android.R.id.closeButton);
        del_btn.setLayoutParams(lllp);
        del_btn.setScaleType(ImageView.ScaleType.CENTER_CROP);
        del_btn.setImageResource(android.R.drawable.ic_delete);
        // Starts hidden; the first tap on a row reveals it and the second tap removes the part.
        del_btn.setVisibility(View.GONE);

        row.addView(image);
        row.addView(del_btn);
        row.setClickable(true);
        row.setOnClickListener(this);
        // The part is stored as the tag so onClick can remove the same object from the parts list
        // when the row is deleted.
        row.setTag(part);
        ll.addView(row);
    }


    /**
     * Restore draft message
     *
     * @param draft_id id of draft message (log_id or 0 if new)
     */
    @SuppressWarnings("unchecked")
    private void restoreDraft(Long draft_id) {
        // Negative ids, such as the -1 default from onCreate when no log id is passed, map to the
        // draft file 0.data used for new messages.
        if (draft_id < 0)
            draft_id = 0L;

        // Get data file, if no file exists then return
        File data_dir = new File(getFilesDir(), "DraftData");
        File data_file = new File(data_dir, draft_id + ".data");
        if (!data_file.exists())
            return;

        // Starts as an empty list so that a missing, corrupt or unreadable file falls through to
        // the size check below and restores nothing.
        ArrayList<MessagePart> parts = new ArrayList<>();
        FileInputStream in = null;
        ObjectInputStream so = null;
        // Stored list of MMS parts:
        // Message body as MMS part
        // Message recipients as MMS part
        // others MMS parts
        try {
            in = new FileInputStream(data_file);
            so = new ObjectInputStream(in);
            // The list layout matches saveDraft: index 0 holds the body text, index 1 the
            // comma-joined recipient numbers, and every later index one attachment.
            parts = (ArrayList<MessagePart>) so.readObject();
        } catch (Throwable e) {
            Logger.info(this, "Error restore draft", e);
        } finally {
            if (so != null) try {so.close();} catch (Throwable ignored) {}
            if (in != null) try {in.close();} catch (Throwable ignored) {}
        }
        // Fewer than two entries means the body and recipients slots are absent, so nothing is
        // restored and the file is kept.
        if (parts.size() < 2)
            return;

        // Get body text
        MessagePart part = parts.get(0);
        // Decoded with the platform default charset, the same one saveDraft used through getBytes.
        String body = new String(part.data);

        // Get recipients
        part = parts.get(1);
        String addresses = new String(part.data);

        // Get attachments
        for (int n = 2; n < parts.size(); n++) {
            // Restored attachments go into both the field list and the strip so the two stay in
            // step; restoring a draft with three attachments adds three rows.
            this.parts.add(parts.get(n));
            addPartView(parts.get(n));
        }

        // Restore data into fields
        messageText.setText(body);
        ChipsAutocompleteTextView participants = (ChipsAutocompleteTextView) findViewById(R.id.participants);
        // formatAddresses turns the stored raw list, e.g. "A,B,", into the text form the chips
        // view parses.
        participants.setText(ChipsAutocompleteTextView.formatAddresses(addresses));

        // Remove data file to avoid the same created record
        data_file.delete();
    }

    /**
     * Plain SMS path, used by the send button when no attachments are present; every recipient
     * gets the same trimmed body as a separate SMS.
     */
    private void sendToRecipients(TelephoneNumber[] phones) {
        if (phones == null || phones.length == 0) {
            // Nowhere to send
            Logger.warning(this, "No addressee to send to");
            return;
        }

        // Trimmed, so whitespace-only text counts as empty and nothing is sent.
        String body = messageText.getText().toString().trim();
        if (TextUtils.isEmpty(body)) {
            Logger.verbose(this, "Message is empty");
            return;
        }

        // Check that recipients not changed
        boolean isMultiRecepient = phones.length > 1;
        // The current meta-thread is reused only when its stored addresses match the chosen
        // recipients as a set: a meta-thread for "A,B" with recipients [B, A] stays, while [A, C]
        // or [A] fails the count or membership test.
        boolean participantsUnchanged = currentMessage.metaThreadId > 0;
        if (participantsUnchanged) {
            List<String> pl =
                    Arrays.asList(TextUtils.split(ChipsAutocompleteTextView.addressesOf(currentMessage), ","));
            participantsUnchanged = pl.size() == phones.length;
            if (participantsUnchanged) {
                for (TelephoneNumber p : phones)
                    if (!pl.contains(p.toString())) {
                        participantsUnchanged = false;
                        break;
                    }
            }
        }

        // Attach to one multiRecipientId
        // If participants changed - create new multiRecipientId
        if (isMultiRecepient
                && (currentMessage.metaThreadId <= 0 || !participantsUnchanged))
            currentMessage.metaThreadId = isMultiRecepient
                    ? currentMessage.createMetaThread(phones)
                    : 0;
        // The thread id expected for the meta-thread is computed once and passed to every send so
        // all recipients are tied to the same conversation; without a meta-thread it is 0.
        long expectedThreadId = currentMessage.metaThreadId > 0
                ? currentMessage.getThreadId(currentMessage.metaThreadId)
                : 0;

        // When this app is the default SMS app the internal record is skipped and only the send
        // call runs; otherwise each number first gets a row in the internal store.
        boolean internalLogDisabled = AppContext.isDefaultSmsApp();
        for (TelephoneNumber number : phones) {
            if (!internalLogDisabled) {
                // Now - create SMS Message record in internal DB
                MessageStore.insertSms(number, currentMessage.metaThreadId, expectedThreadId, body);
            }

            // Send SMS
            currentMessage.threadId =
                    AppContext.smsSender.send(number, body, currentMessage.metaThreadId, expectedThreadId);
        }

        // Clear message text and hide keyboard
        messageText.setText("");
        // Hides the soft keyboard that was opened for messageText, using its window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
        // Force update cursor
        reloadCursor();
        scrollToBottom();
    }

    private void scrollToBottom() {
        // Posted so the selection happens after the list has laid out the rows from the new
        // cursor; with an empty adapter the index is -1.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                getListView().setSelection(getListAdapter().getCount() - 1);
            }
        });
    }

    /**
     * MMS path, used by the send button when at least one attachment exists; it writes one log
     * entry per recipient plus copies of every part, then hands all entries to MmsDatabase.send
     * together.
     */
    private void sendWithAttachments(TelephoneNumber[] phones) {
        if (phones == null || phones.length == 0) {
            // Nowhere to send
            Logger.warning(this, "No addressee to send to");
            return;
        }

        String body = messageText.getText().toString();
        // Unlike the SMS path the body is not trimmed here, so an attachment with no text is still
        // sent.
        if (TextUtils.isEmpty(body) && parts.size() == 0) {
            Logger.verbose(this, "Message is empty");
            return;
        }

        // Attach to one multiRecipientId
        boolean isMultiRecepient = phones.length > 1;
        // An existing meta-thread is kept as is here; only a missing one is created, and only for
        // two or more recipients.
        if (currentMessage.metaThreadId <= 0)
            currentMessage.metaThreadId = isMultiRecepient
                    ? currentMessage.createMetaThread(phones)
                    : 0;
        long expectedThreadId = currentMessage.metaThreadId > 0
                ? currentMessage.getThreadId(currentMessage.metaThreadId)
                : 0;

        CallLogEntry[] entries = new CallLogEntry[phones.length];
        int en = 0;
        for (TelephoneNumber number : phones) {
            final CallLogEntry log = new CallLogEntry();
            log.body = body;
            log.number = number;

            // The display name starts as the number itself; bindContact is then called with
            // systemId cleared.
            log.name = log.number.toString();
            log.contentTypes = EnumSet.of(Constants.ContentType.MMS);
            log.status = 6;

            // Bind contact to the message log entry
            log.systemId = 0L;
            // bindContact runs before resolveThreadId, and the resolved thread id is copied back
            // to currentMessage.
            log.bindContact();

            // Get threadId for sending message
            log.resolveThreadId();

            currentMessage.threadId = log.threadId;
            log.metaThreadId = currentMessage.metaThreadId;
            log.expectedThreadId = expectedThreadId;
            log.status = 6;
            log.prepare();

            // Stop if failed to save
            if (!log.save())
                return;

            for (MessagePart part : parts) {
                // resetId makes each save insert a new row, so every recipient's log gets its own
                // copy of each part; with 2 recipients and 3 parts, 6 part rows are written.
                part.resetId();
                part.logId = log.id;
                part.save();
            }

            // Add body as text part
            if (!TextUtils.isEmpty(body.trim())) {
                MessagePart part = new MessagePart();
                part.contentType = "text/plain";
                part.name = "text";
                part.data = body.getBytes();
                part.logId = log.id;
                part.save();
            }

            entries[en++] = log;
        }

        // convert to class list for API
        ArrayList<MessagePart> prepared = new ArrayList<>(parts);
        // Add body as text part
        if (!TextUtils.isEmpty(body.trim())) {
            MessagePart part = new MessagePart();
            part.contentType = "text/plain";
            part.name = "text";
            part.data = body.getBytes();
            part.logId = entries[0].id;
            prepared.add(part);
        }

        MmsDatabase.send(getApplication(), Arrays.asList(entries), null, prepared);

        // Cleanup all controls
        currentMessage.threadId = entries[0].threadId;
        parts.clear();
        messageText.setText("");
        messageText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);

        // hidePartContainer also clears the strip's rows.
        hidePartContainer();
        scrollToBottom();
    }

    /**
     * Force update cursor
     */
    private void reloadCursor() {
        // Do not reload with old data if permission not granted
        if (!Permission.GROUP_SMS.isGranted() || !Permission.GROUP_CRITICAL.isGranted())
            return;

        // onCreate sets the adapter after restoreDraft and other early calls, so calls made before
        // that point do nothing.
        if (getListAdapter() == null)
            return;

        int lastCount = getListAdapter().getCount();
        Cursor cursor;
        CallLogEntry call = new CallLogEntry();
        // The participants field is disabled for read-only SMS/MMS entries in onCreate; its state
        // is passed inverted as the second query argument.
        boolean canUpdateThreadId =
                findViewById(R.id.participants).isEnabled();
        // A meta-thread id above 0 selects the meta-thread query, otherwise the single-thread
        // query on threadId.
        if (currentMessage.metaThreadId <= 0)
            cursor = call.queryThread(currentMessage.threadId, !canUpdateThreadId);
        else
            cursor = call.queryMetaThread(currentMessage.metaThreadId, !canUpdateThreadId);
        ((MessageLogAdapter) getListView().getAdapter()).changeCursor(cursor);
        // Scrolls only when the row count changed, so a status update that keeps the count leaves
        // the user's scroll position alone.
        if (lastCount != getListAdapter().getCount())
            scrollToBottom();
    }

    /**
     * Save message body, recipients and attachments as draft
     */
    private void saveDraft() {
        String body = messageText.getText().toString();
        // Don't create draft if no data (body, attachments) entered
        if (TextUtils.isEmpty(body) && parts.size() == 0)
            return;

        FileOutputStream out = null;
        ObjectOutputStream so = null;
        // The file name comes from currentMessage.id, matching the name restoreDraft derives from
        // the EXTRA_LOG_ID value.
        String data_file_name = String.valueOf(currentMessage.id) + ".data";

        // Store as class list serializable object
        ArrayList<MessagePart> to_serialize = new ArrayList<>();

        ChipsAutocompleteTextView participants =
                (ChipsAutocompleteTextView) findViewById(R.id.participants);
        TelephoneNumber[] numbers = participants.getAddresses();
        String addresses = "";
        // Each raw number gets a trailing comma, so two recipients produce "A,B," and none produce
        // an empty string.
        for (TelephoneNumber number : numbers)
            addresses += number.getRaw() + ",";

        // Slot 0 holds the body, untrimmed, as text/plain bytes.
        MessagePart s = new MessagePart();
        s.contentType = "text/plain";
        s.name = "text";
        s.data = body.getBytes();
        to_serialize.add(s);

        // Add recipients as part
        s = new MessagePart();
        s.contentType = "text/plain";
        s.name = "text";
        s.data = addresses.getBytes();
        to_serialize.add(s);

        // Attachments follow from index 2 in their current order.
        to_serialize.addAll(parts);
        File data_dir = new File(getFilesDir().getPath() + File.separator + "DraftData");
        // mkdir creates only the last directory level; getFilesDir supplies the parent.
        if (!data_dir.exists())
            data_dir.mkdir();

        // Save data to storage and serialize our custom MMS part class
        try {
            out = new FileOutputStream(new File(data_dir, data_file_name));
            so = new ObjectOutputStream(out);
            // Writes the whole list as one serialized ArrayList, so MessagePart must be
            // serializable; an existing file of the same name is overwritten.
            so.writeObject(to_serialize);
        } catch (Throwable t) {
            Logger.info(this, "Error save draft", t);
        } finally {
            if (so != null) try {so.close();} catch (Throwable ignored) {}
            if (out != null) try {out.close();} catch (Throwable ignored) {}
        }
    }

    /**
     * Applies the stored font size preference, in sp, to the recipient chips and the message
     * input, and asks the list to lay out again.
     */
    private void applyFontSize() {
        ChipsAutocompleteTextView participants =
                (ChipsAutocompleteTextView) findViewById(R.id.participants);
        participants.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, Preferences.Option.INTERNAL_MESSAGES_FONT_SIZE.floatValue());
        // setChips is called after the text size changes on the recipients field.
        participants.setChips();

        // Only requestLayout is called on the list here; the font size change itself is applied to
        // the two input views.
        getListView().requestLayout();

        ((EditText) findViewById(R.id.message_text)).setTextSize(
                TypedValue.COMPLEX_UNIT_SP, Preferences.Option.INTERNAL_MESSAGES_FONT_SIZE.floatValue());
    }

    /**
     * Hide parts container
     */
    private void hidePartContainer() {
        HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.part_container_scroll);
        // The visibility check makes repeated calls harmless: a second call finds the strip gone
        // and does nothing.
        if (sv.getVisibility() == View.VISIBLE) {
            sv.setVisibility(View.GONE);

            // set fix margin
            ListView lv = getListView();
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
            // Restores the list's bottom margin to 0, undoing the 48dp that showPartContainer
            // reserved for the strip.
            layoutParams.bottomMargin = UiUtils.dp(0);
            lv.setLayoutParams(layoutParams);

            // Reset parts and clear container
            parts.clear();
            LinearLayout ll = (LinearLayout) findViewById(R.id.part_container);
            ll.removeAllViews();
        }
    }

    /**
     * Show parts container
     */
    private void showPartContainer() {
        HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.part_container_scroll);
        // Runs only on the first attachment; later calls find the strip visible and skip the
        // margin change.
        if (sv.getVisibility() == View.GONE) {
            sv.setVisibility(View.VISIBLE);

            // set fix margin
            ListView lv = getListView();
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
            // Reserves 48dp below the list so the attachment strip does not cover the last
            // messages.
            layoutParams.bottomMargin = UiUtils.dp(48);
            lv.setLayoutParams(layoutParams);
        }
    }

    /**
     * Hide remove attachment button
     */
    private void hideRemoveButtons() {
        // With no attachments there are no rows to touch, so the loop is skipped.
        if (parts.size() > 0) {
            // Hide remove button
            LinearLayout ll = (LinearLayout) findViewById(R.id.part_container);
            if (ll == null)
                return;
            int count = ll.getChildCount();
            // Every row in the strip has a close button from addPartView, so this lookup finds one
            // per row.
            for (int n = 0; n < count; n++)
                ll.getChildAt(n).findViewById(android.R.id.closeButton).setVisibility(View.GONE);
        }
    }

    /**
     * Calculate message size with attachments
     *
     * @return message size
     */
    private long attachmentSize() {
        // Sums raw attachment bytes plus the trimmed body's bytes in the default charset: parts of
        // 100000 and 50000 bytes with body "Hi" give 150002.
        long sum = 0;
        for (MessagePart part : parts)
            sum += part.data.length;
        String text = messageText.getText().toString().trim();
        if (!TextUtils.isEmpty(text))
            try {sum += text.getBytes().length;} catch (Throwable ignored) {}

        return sum;
    }


    /**
     * Request code matched in onActivityResult for attachment and camera results.
     */
    private static final int REQUEST_ATTACHMENT = 23;

    /**
     * The log entry this screen is built around; its threadId and metaThreadId choose what
     * reloadCursor shows and where sends go.
     */
    CallLogEntry currentMessage = new CallLogEntry();

    private EditText messageText;

    private ScheduledExecutorService executor;
    /**
     * Handles of the pending debounced reload and of the 10-second exit-flag reset, kept so a
     * newer request can cancel the older one.
     */
    private ScheduledFuture<?> refreshFuture, exitResetFuture;
    /**
     * Attachments of the message being composed, kept in step with the rows of part_container.
     */
    private ArrayList<MessagePart> parts = new ArrayList<>();
    /**
     * exiting lets finish close at once; participantsChanged is set by the recipients TextWatcher
     * and consumed by the send button.
     */
    private boolean exiting = false, participantsChanged = false;


    /**
     * Backing list of the recipient suggestion adapter, refilled on each search in the
     * TextWatcher.
     */
    public ArrayList<String> suggestions = new ArrayList<>();

    /**
     * Saves the draft first, then closes without the double-back confirmation because exiting is
     * already set.
     */
    public void saveAndExit() {
        exiting = true;
        saveDraft();
        finish();
    }


/*
 * Implementation
 */

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context becomes the base before the activity uses any resources.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Debounces data-change events: each event cancels the pending reload and schedules a new one
     * 1000 ms later, so five events within a second cause a single reload one second after the
     * last.
     */
    @Override
    public void onDataChanged(NotificationManager.Event event, Class<?> dataType, Object baseObject) {
        if (refreshFuture != null)
            refreshFuture.cancel(false);
        refreshFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // The executor thread cannot touch views, so the reload is posted back to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadCursor();
                    }
                });
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean onPermissionGranted(Permission permission) {
        Logger.info(this, "Permission " + permission + " granted");
        switch (permission) {
            case GROUP_SMS:
                reloadCursor();
                break;
        }

        return true;
    }

    @Override
    public boolean onPermissionRationale(Permission permission) {
        switch (permission) {
            case GROUP_SMS:
                UiUtils.showMessage(R.string.msg_cc_is_need_sms_permission_explanation_message, this);
                break;
        }

        return true;
    }

    @Override
    public void onNavBarButtonClick(CCANavBar.NavBarBtn buttonId) {
        // The custom nav bar button toggles the font-size panel between shown and hidden.
        if (CCANavBar.NavBarBtn.BTN_CUSTOM == buttonId) {
            RelativeLayout changing_fontsize_layout = (RelativeLayout) findViewById(R.id.changing_fontsize_layout);
            if (changing_fontsize_layout != null)
                findViewById(R.id.changing_fontsize_layout).setVisibility(
                        changing_fontsize_layout.getVisibility() == View.VISIBLE
                                ? View.GONE
                                : View.VISIBLE
                );
        }
    }

    @Override
    public void onNavBarToggled(CCANavBar.NavBarToggler toggle, boolean state) {

    }

    @Override
    public void onToggled(Object id, boolean state) {

    }

    @Override
    public void onNavBarBack(CCANavBar.NavBarBtn btn) {
        // Goes through this class's finish, so the unsaved-content confirmation still applies.
        finish();
    }

    @Override
    public void finish() {
        // Unregisters the screen lock receiver on every call, including the first back press that
        // only shows the confirmation toast.
        ScreenLockReceiver.unregister(this);
        // Closes at once when there is no text and no attachment, or when exiting is already set;
        // otherwise a second back press within 10 seconds is needed.
        if (TextUtils.isEmpty(messageText.getText().toString())
                && parts.size() <= 0
                || exiting) {
            super.finish();
            return;
        }

        // Setting exiting makes the next finish call close the activity.
        Toast.makeText(this, R.string.msg_mms_sms_hit_back_to_exit, Toast.LENGTH_LONG).show();
        exiting = true;
        if (exitResetFuture != null)
            exitResetFuture.cancel(true);
        // After 10 seconds the flag clears, so a later back press asks for confirmation again.
        exitResetFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                exiting = false;
            }
        }, 10, TimeUnit.SECONDS);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code returns a contact Uri; its _ID is read and, if ContactLookup loads the
        // same id, that contact's number replaces the recipient text.
        if (resultCode == RESULT_OK && requestCode == 10023) {
            Uri contactData = data.getData();
            if (contactData == null) {
                Logger.error(this, "Contact picker returned result but no Uri given");
                return;
            }
            Cursor c = getContentResolver().query(contactData,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (c == null)
                return;
            if (!c.moveToFirst()) {
                c.close();
                return;
            }

            int id = c.getColumnIndex(ContactsContract.Contacts._ID);
            long contactId = c.getLong(id);
            c.close();
            ContactLookup lp = new ContactLookup().load(String.valueOf(contactId));
            if (lp.id == contactId) {
                TextView txt = (TextView) findViewById(R.id.participants);
                txt.setText(lp.number);
            }

            return;
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_ATTACHMENT) {
            // A result with no intent data is read from the file tmp_pic in the external cache
            // directory.
            if (data == null) {
                // No intent data: read the captured photo from the cache file
                try {
                    File image = new File(getExternalCacheDir(), "tmp_pic");
                    BitmapFactory.Options dimensions = new BitmapFactory.Options();
                    // Decodes only the bounds, so the dimensions are known without loading the
                    // pixels.
                    dimensions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(image.getAbsolutePath(), dimensions);

                    // Store image to MessagePart
                    MessagePart part = new MessagePart();
                    part.contentType = "image/jpeg";
                    part.name = "IMG" + System.currentTimeMillis() + ".jpg";
                    // Rescales when either side is above 600 pixels or the raw file would push the
                    // total past 307200 bytes; e.g. a 400x300 image of 250000 bytes with 100000
                    // already attached is rescaled.
                    if (dimensions.outWidth > 600
                            || dimensions.outHeight > 600
                            || image.length() + attachmentSize() > MAX_MESSAGE_SIZE) {
                        // Rescale it
                        Bitmap scaledImage =
                                BitmapFactory.decodeFile(image.getAbsolutePath());
                        rescaleBitmap(scaledImage, part);
                        scaledImage.recycle();
                    } else {
                        // Read data to part if it will be so small
                        DataInputStream stream = new DataInputStream(new FileInputStream(image));
                        // Small images are copied byte for byte; readFully fails if the file is
                        // shorter than its reported length.
                        part.data = new byte[(int) image.length()];
                        stream.readFully(part.data);
                        stream.close();
                    }
                    // The temp file is deleted before the size check, so a rejected image is not
                    // kept.
                    image.delete();

                    // The size is checked again after scaling, since a rescaled JPEG can still
                    // exceed the limit; a rejected part is neither added nor shown.
                    if (part.data.length + attachmentSize() > MAX_MESSAGE_SIZE) {
                        Toast.makeText(ComposeActivity.this, R.string.msg_mms_att_to_big, Toast.LENGTH_LONG).show();
                        return;
                    }

                    parts.add(part);
                    addPartView(part);
                } catch (Throwable t) {
                    Logger.info(this, "Error getting captured image", t);
                }

                return;
            }

            // Intent returned with Uri
            if (data.getData() != null) {
                try {
                    Uri uri = data.getData();
                    ContentResolver resolver = AppContext.getContext().getContentResolver();
                    MessagePart part = new MessagePart();
                    // The type comes from the content resolver and may be null, which affects the
                    // isImage test below.
                    part.contentType = resolver.getType(uri);
                    // Try to get filename
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                        part.name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (cursor != null)
                        cursor.close();

                    // Read data into part
                    InputStream streamRead = resolver.openInputStream(uri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the stream in 1 KB chunks until read returns -1, holding the whole
                    // content in memory.
                    while ((len = streamRead.read(buffer)) != -1)
                        stream.write(buffer, 0, len);
                    part.data = stream.toByteArray();
                    stream.close();
                    streamRead.close();

                    if (part.isImage()) {
                        // Check dimensions
                        BitmapFactory.Options dims = new BitmapFactory.Options();
                        dims.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(part.data, 0, part.data.length, dims);
                        // Same rule as the camera path: above 600 pixels on either side, or over
                        // the total limit, the image is rescaled.
                        if (dims.outWidth > 600
                                || dims.outHeight > 600
                                || part.data.length + attachmentSize() > MAX_MESSAGE_SIZE) {
                            // Rescale it
                            Bitmap scaledImage =
                                    BitmapFactory.decodeByteArray(part.data, 0, part.data.length);
                            rescaleBitmap(scaledImage, part);
                            scaledImage.recycle();
                        }
                    }

                    if (part.data.length + attachmentSize() > MAX_MESSAGE_SIZE) {
                        Toast.makeText(ComposeActivity.this, R.string.msg_mms_att_to_big, Toast.LENGTH_LONG).show();
                        return;
                    }

                    parts.add(part);
                    addPartView(part);
                    // Returns after a successful add, so the warning below runs only when there is
                    // no Uri or reading failed.
                    return;
                } catch (Throwable t) {
                    Logger.info(this, "Error getting selected content", t);
                }
            }

            Logger.warning(this, "Intent received but cannot understand what it is");
        }
    }

    @Override
    public void onClick(final View view) {
        // Rows made by addPartView contain the close button; views without one are ignored.
        View closeButton = view.findViewById(android.R.id.closeButton);
        if (closeButton == null)
            return;
        // The first tap reveals this row's delete icon after hiding those of the others, so only
        // one is visible at a time.
        if (closeButton.getVisibility() == View.GONE) {
            hideRemoveButtons();
            closeButton.setVisibility(View.VISIBLE);
            return;
        }

        // The second tap removes the row and its tagged part; removing the last one hides the
        // strip.
        if (view.getId() == android.R.id.closeButton || view.getTag() instanceof MessagePart) {
            ViewGroup vgParent = (ViewGroup) view.getParent();
            vgParent.removeView(view);
            parts.remove(view.getTag());

            if (parts.size() == 0)
                hidePartContainer();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The adapter item at the long-pressed position is a cursor on that row.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);

        if (cursor == null)
            return true;

        // Load log and set required fields
        CallLogEntry log = new CallLogEntry();
        log = log.fromCursor(cursor);
        if (log == null
                || log.id <= 0)
            return true;

        CallLogEntry[] logs;
        // For a meta-thread entry the action applies to every message of it, collected from
        // queryMetaThreadMessages; otherwise only to the pressed entry.
        if (log.metaThreadId > 0) {
            // For MetaThreads we must found all MessageLogs in META_THREAD
            cursor = log.queryMetaThreadMessages(log.metaThreadId, log.expectedThreadId);
            ArrayList<CallLogEntry> tmp = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst())
                do {
                    tmp.add(new CallLogEntry().fromCursor(cursor));
                } while (cursor.moveToNext());
            if (cursor != null)
                cursor.close();
            logs = tmp.toArray(new CallLogEntry[tmp.size()]);
        } else
            logs = new CallLogEntry[]{ log };

        switch (item.getItemId()) {
            case R.id.resend:
                TelephoneNumber[] recipients =
                        ((ChipsAutocompleteTextView) findViewById(R.id.participants)).getAddresses();
                // Resend needs at least one recipient in the participants field; with none it does
                // nothing.
                if (recipients.length == 0)
                    break;

                // SMS resend sends again each entry of status 5, then deletes the old log entry
                // and its system message, so each re-sent entry is replaced by a new one.
                if (log.contentTypes.contains(Constants.ContentType.SMS)) {
                    currentMessage.metaThreadId = log.metaThreadId;
                    long threadId = currentMessage.metaThreadId > 0
                            ? currentMessage.getThreadId(currentMessage.metaThreadId)
                            : 0;

                    // As in sendToRecipients, the internal store record is skipped when this app
                    // is the default SMS app.
                    boolean skipLogs = AppContext.isDefaultSmsApp();
                    for (CallLogEntry l : logs) {
                        if (l.status == 5) {
                            if (!skipLogs) {
                                // Now - create SMS Message record in internal DB
                                MessageStore.insertSms(l.number, currentMessage.metaThreadId, threadId, l.body);
                            }

                            AppContext.smsSender.send(l.number, l.body, currentMessage.metaThreadId, threadId);
                            l.delete();
                            log.deleteSystemMessages(Constants.ContentType.SMS, new Long[]{l.systemId});
                        }
                    }

                    reloadCursor();
                    scrollToBottom();
                    return true;
                }

                // Get parts for resend
                cursor = new MessagePart().queryByLogId(log.id);
                if (cursor == null)
                    return true;

                ArrayList<MessagePart> parts = new ArrayList<>();
                if (cursor.moveToFirst())
                    do {
                        parts.add(new MessagePart().fromCursor(cursor));
                    } while (cursor.moveToNext());
                cursor.close();

                // Just reset and save all messages as need to resend (MMS)
                for (CallLogEntry l : logs) {
                    l.status = 6;
                    l.save();
                }

                break;
            // Any other item deletes all collected logs and their system messages; the content
            // type of the pressed entry decides whether SMS or MMS system rows are removed.
            default:
                boolean isSMS = log.contentTypes.contains(Constants.ContentType.SMS);

                Long[] ids = new Long[logs.length];
                int idi = 0;
                for (CallLogEntry l : logs) {
                    // Only positive system ids are collected, placed at the front of the array.
                    if (l.systemId > 0)
                        ids[idi++] = l.systemId;
                    l.delete();
                }
                log.deleteSystemMessages(isSMS ? Constants.ContentType.SMS : Constants.ContentType.MMS, ids);

                break;
        }

        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in finish.
        ScreenLockReceiver.register(this);

        // One scheduled thread serves both the reload debounce and the exit-flag reset; onDestroy
        // shuts it down.
        executor = Executors.newSingleThreadScheduledExecutor();

        setContentView(R.layout.composeactivity);
        // Taps anywhere on the main layout go to onClick.
        findViewById(R.id.main_compose_layout).setOnClickListener(this);
        ChipsAutocompleteTextView participants =
                (ChipsAutocompleteTextView) findViewById(R.id.participants);
        participants.setAdapter(
                new ContactSuggestionAdapter(this, R.layout.dialer_filtered_listitem, suggestions));
        participants.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String search = s.toString();
                // Ignores input shorter than 2 characters or only whitespace, so no search runs
                // and the suggestions stay as they were.
                if (search == null
                        || TextUtils.isEmpty(search.trim())
                        || search.length() < 2)
                    return;

                // Only the last comma-separated entry is searched: for "Ann, Bob" the search term
                // is " Bob"; if the last entry is blank the whole text is used.
                String[] parts = search.trim().split(",");
                if (parts.length > 0 && !TextUtils.isEmpty(parts[parts.length - 1].trim()))
                    search = parts[parts.length - 1];
                String[] results = new ContactLookup().search(search);

                suggestions.clear();
                suggestions.addAll(Arrays.asList(results));
                // Any accepted edit marks the participants as changed, so the send button rebuilds
                // the meta-thread.
                participantsChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        messageText = (EditText) findViewById(R.id.message_text);

        // Get meta info about what should we do with launch
        final Intent i = getIntent();
        // Share and send-to intents take the recipient from the data Uri and the body from extras;
        // any other launch restores a draft and loads the log entry.
        if (Intent.ACTION_SEND.equals(i.getAction()) || Intent.ACTION_SENDTO.equals(i.getAction())) {
            // Handle "Share" action
            TelephoneNumber number = null;
            if (i.getData() != null)
            // Handle case where Data is actually a phone number
                number = AppContext.phoneParser.parse(i.getData().getSchemeSpecificPart());
            currentMessage.number = number;
            currentMessage.bindContact();

            // Set attachment
            if (i.hasExtra(Intent.EXTRA_STREAM) && AppContext.isDefaultSmsApp())
                try {
                    Uri uri = (Uri) i.getExtras().get(Intent.EXTRA_STREAM);

                    // Store image to MessagePart
                    MessagePart part = new MessagePart();
                    part.contentType = i.getType();
                    part.name = uri.getLastPathSegment();
                    DataInputStream stream =
                            new DataInputStream(getContentResolver().openInputStream(uri));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = stream.read(buffer)) != -1)
                        bos.write(buffer, 0, len);
                    part.data = bos.toByteArray();
                    stream.close();
                    if (part.isImage()) {
                        // Check dimensions
                        BitmapFactory.Options dims = new BitmapFactory.Options();
                        dims.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(part.data, 0, part.data.length, dims);
                        // The decoder's MIME type replaces the intent type for images, so
                        // rescaleBitmap's PNG test sees the real format.
                        part.contentType = dims.outMimeType;
                        if (dims.outWidth > 600
                                || dims.outHeight > 600
                                || part.data.length + attachmentSize() > MAX_MESSAGE_SIZE) {
                            if (part.isImage()) {
                                Bitmap scaledImage =
                                        BitmapFactory.decodeByteArray(part.data, 0, part.data.length);
                                rescaleBitmap(scaledImage, part);
                                scaledImage.recycle();
                            }
                        }
                    }

                    // Oversized shares show a toast and are not added; the rest of the intent is
                    // still processed.
                    if (part.data.length + attachmentSize() > MAX_MESSAGE_SIZE)
                        Toast.makeText(ComposeActivity.this, R.string.msg_mms_att_to_big, Toast.LENGTH_LONG).show();
                    else {
                        parts.add(part);
                        addPartView(part);
                    }
                } catch (Throwable t) {
                    Logger.debug(this, "Intent has EXTRA_STREAM but we can't read it", t);
                }

            messageText.setText("");
            // The sms_body extra wins over EXTRA_TEXT when both are present.
            if (i.hasExtra("sms_body"))
                messageText.setText(i.getStringExtra("sms_body"));
            else if (i.hasExtra(Intent.EXTRA_TEXT))
                messageText.setText(i.getStringExtra(Intent.EXTRA_TEXT));
        } else {
            // Restore draft saved to file and load the log entry
            Long draftId = getIntent().getLongExtra(EXTRA_LOG_ID, -1);
            // The draft is restored before the log entry is loaded, using the same id.
            restoreDraft(draftId);
            currentMessage.load(String.valueOf(draftId));
        }

        // Entries without a thread id still get a contact bound.
        if (currentMessage.threadId <= 0)
            currentMessage.bindContact();

        ImageButton sendBtn = (ImageButton) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check targets count
                ChipsAutocompleteTextView participants = (ChipsAutocompleteTextView) findViewById(R.id.participants);
                TelephoneNumber[] recipients = participants.getAddresses();
                // With no recipients a centered toast is shown and nothing is sent.
                if (recipients.length == 0) {
                    Toast toast = Toast.makeText(ComposeActivity.this, R.string.msg_mms_sms_error_to_send, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -10);
                    toast.show();
                    Logger.verbose(this, "No participants found");
                    return;
                }

                // After edits one recipient clears the meta-thread and several create a fresh one,
                // before the send paths check it.
                if (participantsChanged) {
                    currentMessage.metaThreadId = recipients.length > 1
                            ? currentMessage.createMetaThread(recipients)
                            : 0;
                    participantsChanged = false;
                }

                // The presence of attachments alone decides SMS or MMS.
                if (parts.size() == 0)
                    sendToRecipients(recipients);
                else
                    sendWithAttachments(recipients);
            }
        });

        String title = getString(R.string.messages);
        // Title order: formatted number if valid, else raw number; then the entry's name if it
        // differs from the formatted number; then the first contacts-book match; and for a
        // meta-thread the recipient count.
        if (currentMessage.number != null) {
            title = currentMessage.number.isValid()
                    && !TextUtils.isEmpty(currentMessage.number.toString())
                    ? currentMessage.number.getFormatted()
                    : currentMessage.number.getRaw();
            if (!TextUtils.isEmpty(currentMessage.name)
                    && !currentMessage.name.equals(currentMessage.number.getFormatted()))
                // CallLogEntry name set, replace default
                title = currentMessage.name;
            // Try to get name from contacts book
            ContactInfo[] lookup = ContactInfo.lookup(this.currentMessage.number);
            if (lookup != null && lookup.length > 0)
                title = lookup[0].name;
            if (currentMessage.metaThreadId > 0) {
                String us = ChipsAutocompleteTextView.addressesOf(currentMessage);
                String[] parts = TextUtils.split(us, ",");
                // A meta-thread shows all its addresses followed by a comma; the title becomes the
                // plural string for their count, e.g. 3 addresses give the three-recipient form.
                participants.setText(us + ",");
                title = getResources().getQuantityString(
                        R.plurals.msg_multi_recipient_title, parts.length, parts.length);
            } else {
                // A single number is written as the title, ";;", the number and a trailing comma,
                // which setChips below turns into a chip.
                participants.setText(
                        (TextUtils.isEmpty(title) ? "" : title + ";;") + currentMessage.number + ","
                );
            }
        }
        // Create header bar
        final CCANavBar navigation = new CCANavBar(this);
        navigation
                .withTitle(title)
                .withBackButton()
                .withButton("", R.drawable.ic_action_resize_font).withListener(this);

        // The adapter starts with no cursor; reloadCursor in onResume or onRestoreInstanceState
        // supplies one.
        setListAdapter(new MessageLogAdapter(this, null, 0));
        registerForContextMenu(getListView());
        participants.setChips();
        // Setting the text above fired the TextWatcher, so the flag is cleared to keep the
        // existing meta-thread.
        participantsChanged = false;

        // If this message is SMS|MMS, don't allow to change participants manually
        if (currentMessage.readOnly
                && (currentMessage.contentTypes.contains(Constants.ContentType.SMS)
                    || currentMessage.contentTypes.contains(Constants.ContentType.MMS))) {
            participants.setEnabled(false);
            findViewById(R.id.send_frm).setVisibility(View.GONE);
            participants.setFocusable(false);
            messageText.setFocusable(false);
        }

        // configure SeekBar
        SeekBar fontSize = ((SeekBar) findViewById(R.id.seekBar));
        // set init value
        fontSize.setProgress(Math.round(Preferences.Option.INTERNAL_MESSAGES_FONT_SIZE.floatValue()) - 14);
        applyFontSize();
        fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Caches the last applied progress so a callback with an unchanged value does not
            // rewrite the preference.
            int progress = fontSize.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int v, boolean fromUser) {
                if (progress == v)
                    return;

                progress = v;

                // The inverse of the initial mapping: progress 6 stores 20sp and applies it at
                // once.
                Preferences.Option.INTERNAL_MESSAGES_FONT_SIZE.setValue(v + 14f);
                applyFontSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar closes the font-size panel.
                findViewById(R.id.changing_fontsize_layout).setVisibility(View.GONE);
            }
        });
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.composeactivity_menu, menu);

        // Configure resend item
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The pressed row's cursor fills a fresh entry; with no cursor the entry keeps its
        // defaults.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        CallLogEntry current = new CallLogEntry();
        if (cursor != null)
            current.fromCursor(cursor);
        MenuItem resend = menu.findItem(R.id.resend);
        if (resend == null)
            return;

        // Resend is offered only for status-5 entries, SMS or MMS alike.
        boolean canResend = (current.contentTypes.contains(Constants.ContentType.SMS) && current.status == 5)
                || (current.contentTypes.contains(Constants.ContentType.MMS) && current.status == 5);

        resend.setVisible(canResend);
    }

    protected void onDestroy() {
        // shutdownNow cancels the pending reload and exit-flag reset so they do not run after
        // destruction.
        executor.shutdownNow();
        super.onDestroy();
    }

    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.message_text:
                // When the message input loses focus, all delete icons in the strip are hidden.
                if (!hasFocus)
                    hideRemoveButtons();
                break;
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Rows without a tag hide the delete icons.
        if (v.getTag() == null)
            hideRemoveButtons();
    }

    protected void onPause() {
        // Reset MessageThread if needed
        currentMessage.resetThread();
        NotificationManager.unsubscribe(this);
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Hands the result to Permission.onRequestResult.
        Permission.onRequestResult(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore thread and meta_thread ids
        currentMessage.threadId = savedInstanceState.getLong(EXTRA_THREAD_ID, -1);
        currentMessage.metaThreadId = savedInstanceState.getLong(EXTRA_META_THREAD_ID, -1);
        reloadCursor();

        // Restore parts if any
        if (savedInstanceState.containsKey(EXTRA_MESSAGE_PARTS)) {
            // Replaces the parts list with the saved one and rebuilds a row for each part.
            parts = (ArrayList<MessagePart>) savedInstanceState.getSerializable(EXTRA_MESSAGE_PARTS);

            for (MessagePart part : parts)
                addPartView(part);
        }
    }

    protected void onResume() {
        super.onResume();

        // If opened from widget - save draft and close activity
        if (Preferences.Option.INTERNAL_WIDGET_ACTION.intValue() != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveAndExit();
                }
            }, 1);
            return;
        }

        // Subscribes to data updates of log entries and message parts, which feed onDataChanged.
        NotificationManager.subscribe(this, EnumSet.of(NotificationManager.Event.DATA_UPDATE),
                CallLogEntry.class, MessagePart.class);
        if (!Permission.GROUP_SMS.isGranted()
                || !Permission.GROUP_CRITICAL.isGranted()) {
            // Ask for permissions
            Button allowBtn = (Button) findViewById(R.id.ask_for_permission_btn);
            String permissionText = "";
            // The critical group is asked for first; the SMS group only once the critical one is
            // granted.
            if (!Permission.GROUP_CRITICAL.isGranted()) {
                // Ask for phone permissions
                allowBtn.setText(R.string.cc_need_phone_permission_btn);
                allowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Permission.GROUP_CRITICAL.request(ComposeActivity.this);
                    }
                });
                permissionText =
                        UiUtils.readAsset("permissions/phone_perms.html", ComposeActivity.this);
                ((TextView) findViewById(R.id.ask_for_permission_title)).setText(R.string.allow_phone_permission_title);
            } else {
                // Ask for messages permissions
                allowBtn.setText(R.string.btn_cc_allow_sms_permission);
                allowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Permission.GROUP_SMS.request(ComposeActivity.this);
                    }
                });
                permissionText
                        = UiUtils.readAsset("permissions/messages_perms.html", ComposeActivity.this);
                findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.ask_for_permission_title)).setText(R.string.allow_sms_permission_title);
            }

            ((TextView) findViewById(R.id.empty)).setText(Html.fromHtml(permissionText));
            ((TextView) findViewById(R.id.empty)).setGravity(Gravity.LEFT);

            // Show permissions
            allowBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.empty)).setGravity(Gravity.CENTER);
            findViewById(R.id.ask_for_permission_btn).setVisibility(View.GONE);
            findViewById(R.id.compose_container).setVisibility(View.VISIBLE);
            findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
            hideRemoveButtons();
            reloadCursor();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save thread and meta_thread ids
        outState.putLong(EXTRA_THREAD_ID, currentMessage.threadId);
        outState.putLong(EXTRA_META_THREAD_ID, currentMessage.metaThreadId);

        // Parts are saved only when there is at least one, so onRestoreInstanceState keeps its own
        // empty list otherwise.
        if (parts != null && parts.size() > 0)
            outState.putSerializable(EXTRA_MESSAGE_PARTS, parts);
    }
}

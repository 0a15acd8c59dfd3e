/*
 * Runs a message thread screen with a compose box, a strip of attachments and a small store of
 * drafts. reloadMessages picks a cursor by meta-thread or thread id from the shared draft entry
 * and hands it to the list's MessageAdapter. DATA_UPDATE events are debounced on a single-thread
 * scheduled executor and then handed back to the UI thread. onActivityResult adds parts to
 * attachments and to matching preview cells, shrinking images to at most 600 px per side under a
 * 307200-byte total. finish asks for a second back press within 10 s while text or parts are
 * present, and saveDraft serializes text, recipients and parts to a file. The executor is created
 * in onCreate and must exist before onEvent or finish schedule work on it.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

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
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.ChipsAutocompleteTextView;
import com.seltavio.cca.ui.ChipsController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.DialogUtils;
import unnamed.AppContext;
import unnamed.ContactInfo;
import unnamed.MessageAdapter;
import com.seltavio.cca.core.data.table.MessagePart;
import unnamed.LogHelper;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.PermissionListener;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.CallLogEntry;
import unnamed.MessageStore;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import unnamed.LocaleHelper;

/**
 * Shows the messages of one thread in a list and, below it, a compose area with a strip of
 * attachment previews. While resumed, it reloads the list whenever a DATA_UPDATE event for CallLogEntry
 * or MessagePart arrives.
 */
public class ComposeActivity extends ListActivity
        implements NotificationManager.EventListener, ChipsController.ChipsListener, View.OnClickListener, View.OnFocusChangeListener, PermissionListener {
    /**
     * Intent extra holding a log id as a long; onCreate treats -1 as absent and otherwise loads
     * the draft entry from it.
     */
    public static final String LOG_ID_EXTRA = ComposeActivity.class.getName() + "REQUEST_ARG_LOG_ID";
    /**
     * Bundle key for draft.threadId, written in onSaveInstanceState and read back with a default
     * of -1.
     */
    public static final String THREAD_ID_EXTRA = ComposeActivity.class.getName() + "THREAD_ID";
    /**
     * Bundle key for draft.metaThreadId; the restored -1 default makes reloadMessages fall back to
     * the thread id.
     */
    public static final String META_THREAD_ID_EXTRA = ComposeActivity.class.getName() + "META_THREAD_ID";
    /**
     * Bundle key for the serialized attachment list, stored only when at least one part exists.
     */
    public static final String MESSAGE_PARTS_EXTRA = ComposeActivity.class.getName() + "MESSAGE_PARTS";

    /**
     * Single background thread for the refresh debounce and the exit-confirmation reset; it is
     * created in onCreate and shut down in onDestroy.
     */
    public ScheduledExecutorService executor;
    /**
     * Most recently scheduled list refresh, cancelled by each new event so that a burst of events
     * collapses into one reload.
     */
    public ScheduledFuture<?> pendingRefresh;
    /**
     * Timer that clears exitPending 10 s after the first back press.
     */
    public ScheduledFuture<?> pendingExit;

    /**
     * Parts being composed, kept one-to-one with the cells in part_container;
     * onRestoreInstanceState replaces this reference with the deserialized list.
     */
    public ArrayList<MessagePart> attachments = new ArrayList<>();
    public EditText messageInput;
    /**
     * Set after the first back press that had content; while true, finish really closes the
     * screen.
     */
    public boolean exitPending = false;

    public boolean permissionPending = false;
    public final ArrayList<String> pendingNames = new ArrayList<>();

    /**
     * Shared draft entry: its threadId and metaThreadId drive reloadMessages, it is saved in
     * onPause, and its id names the draft file.
     */
    public final CallLogEntry draft = new CallLogEntry();

    /**
     * Runs on the executor thread 10 s after being scheduled, re-arming the confirmation for the
     * next back press.
     */
    private void clearExitPending() {
        exitPending = false;
    }

    private void refreshList() {
        reloadMessages();
    }

    /**
     * Executor callbacks run off the main thread, so the reload is posted back because it swaps
     * the adapter's cursor.
     */
    private void refreshListOnUiThread() {
        runOnUiThread(this::refreshList);
    }

    private void saveDraftAndFinishDeferred() {
        saveDraftAndFinish();
    }

    private void requestPhonePermission(View v) {
        Permission.GROUP_CRITICAL.request(this);
    }

    public static void requestSmsPermission(View v) {
    }

    /**
     * Selects position count - 1; for example, 12 rows selects row 11.
     */
    private void scrollToBottom() {
        getListView().setSelection(getListAdapter().getCount() - 1);
    }

    /**
     * Acts only when the strip is GONE, so repeated calls do not stack margins; the 48 dp bottom
     * margin keeps the list clear of the strip's height.
     */
    public final void showPartContainer() {
        HorizontalScrollView scrollView = findViewById(R.id.part_container_scroll);
        if (scrollView.getVisibility() == View.GONE) {
            scrollView.setVisibility(View.VISIBLE);

            ListView listView = getListView();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            params.bottomMargin = DialogUtils.dpToPx(48);
            listView.setLayoutParams(params);
        }
    }

    /**
     * Returns without change when the critical permission group is missing or no adapter is set;
     * compares row counts before and after the swap to decide whether to scroll.
     */
    public final void reloadMessages() {
        if (!Permission.GROUP_CRITICAL.isGranted()) {
            return;
        }
        if (getListAdapter() == null) {
            return;
        }
        int count = getListAdapter().getCount();

        CallLogEntry query = new CallLogEntry();
        View participants = findViewById(R.id.participants);
        boolean enabled = participants.isEnabled();
        Cursor cursor;
        // A metaThreadId of 0 or below, such as the -1 restore default, means no meta thread, so
        // the plain thread id is queried.
        if (draft.metaThreadId <= 0) {
            // The second argument is the inverse of whether the participants field is enabled.
            cursor = query.queryByThread(draft.threadId, !enabled);
        } else {
            cursor = query.queryByMetaThread(draft.metaThreadId, !enabled);
        }

        MessageAdapter adapter = (MessageAdapter) getListView().getAdapter();
        adapter.changeCursor(cursor);

        // Scrolls only when the row count changed; for example, 10 rows becoming 11 after an
        // arriving message jumps to the end, while an equal count keeps the user's position.
        if (count != getListAdapter().getCount()) {
            scheduleScrollToBottom();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the stored language before the activity uses it, so
        // resources resolve in that locale.
        super.attachBaseContext(LocaleHelper.applyStoredLanguage(base));
    }

    @Override
    public void onChipsChanged() {
    }


    /**
     * Debounce: each event cancels the pending refresh without interrupting it and schedules a
     * fresh one 1000 ms out; five events within 200 ms give a single reload about 1 s after the
     * last one.
     */
    @Override
    public void onEvent(NotificationManager.Event e, Class<?> classObj, Object arg) {
        if (pendingRefresh != null) {
            pendingRefresh.cancel(false);
        }

        pendingRefresh = executor.schedule(this::refreshListOnUiThread, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean onPermissionDenied(Permission group) {
        return true;
    }

    @Override
    public void finish() {
        // The receiver is unregistered on every call, including a first back press that only shows
        // the toast.
        ScreenLockReceiver.unregister(this);

        // Finishes only when nothing is typed and nothing is attached, or when a confirmation is
        // already pending; for example, with "hi" typed the first press toasts and a second press
        // 3 s later closes, but a press after 11 s toasts again.
        if ((messageInput != null && !TextUtils.isEmpty(messageInput.getText().toString()) || attachments.size() > 0) && !exitPending) {
            Toast.makeText(this, R.string.msg_mms_sms_hit_back_to_exit, Toast.LENGTH_LONG).show();

            exitPending = true;
            // Replaces any earlier timer so that only one reset is outstanding.
            if (pendingExit != null) {
                pendingExit.cancel(true);
            }

            pendingExit = executor.schedule(
                    this::clearExitPending,
                    10000,
                    TimeUnit.MILLISECONDS);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onPermissionGranted(Permission group) {
        LogHelper.logInfo(this, "Permission " + group + " granted");
        return true;
    }

    /**
     * Builds one cell (a 40 dp preview plus an overlaid remove icon) tagged with the part; it does
     * not touch attachments, so every caller adds the part itself.
     */
    public final void addAttachmentView(MessagePart part) {
        LinearLayout partContainer = findViewById(R.id.part_container);
        showPartContainer();

// add to list
        LinearLayout container = new LinearLayout(partContainer.getContext());
        LinearLayout.LayoutParams lpNewPart = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(lpNewPart);

// part preview image
        ImageView newImage = new ImageView(partContainer.getContext());
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(DialogUtils.dpToPx(40), DialogUtils.dpToPx(40));
        lpImage.setMargins(DialogUtils.dpToPx(2), DialogUtils.dpToPx(4), DialogUtils.dpToPx(4), DialogUtils.dpToPx(2));
        lpImage.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        newImage.setLayoutParams(lpImage);
        newImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Images show their decoded bytes; other parts get the audio, video or document icon in
        // that order of checks.
        if (part.isImage()) {
            Bitmap bmp = BitmapFactory.decodeByteArray(part.data, 0, part.data.length);
            newImage.setImageBitmap(bmp);
        } else {
            newImage.setImageResource(part.isAudio() ? R.drawable.ic_audio : part.isVideo() ? R.drawable.ic_video : R.drawable.ic_document);
        }

// remove button
        ImageView removeBtn = new ImageView(partContainer.getContext());
        LinearLayout.LayoutParams lpRemoveBtn = new LinearLayout.LayoutParams(DialogUtils.dpToPx(40), DialogUtils.dpToPx(40));
        // The negative left margin places the icon over the preview: the image's 2 + 40 + 4 dp
        // minus 44 dp puts the icon's left edge at 2 dp, where the image starts.
        lpRemoveBtn.setMargins(-DialogUtils.dpToPx(44), DialogUtils.dpToPx(4), DialogUtils.dpToPx(4), DialogUtils.dpToPx(2));
        // onClick and hideCloseButtons find the icon in each cell by this id.
        removeBtn.setId(android.R.id.closeButton);
        removeBtn.setLayoutParams(lpRemoveBtn);
        removeBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
        removeBtn.setImageResource(android.R.drawable.ic_delete);
        // The icon stays hidden until the cell is tapped once.
        removeBtn.setVisibility(View.GONE);

        container.addView(newImage);
        container.addView(removeBtn);


        container.setClickable(true);
        container.setOnClickListener(this);
        // The tag links the cell back to its part, so onClick can remove the same object from
        // attachments.
        container.setTag(part);
        partContainer.addView(container);
    }

    /**
     * Setting exitPending before finish skips the confirmation toast, so the screen closes right
     * after the draft is written.
     */
    public void saveDraftAndFinish() {
        exitPending = true;

        saveDraft();
        finish();
    }

    /**
     * Adds every attachment's byte length to the trimmed text's byte length in the platform
     * default charset; for example, parts of 100000 and 50000 bytes plus "hello" give 150005.
     */
    public final long totalAttachmentBytes() {
        long totalBytes = 0;
        for (MessagePart part : attachments) {
            totalBytes += part.data.length;
        }
        String txt = messageInput.getText().toString().trim();
        if (!TextUtils.isEmpty(txt)) {
            try {
                totalBytes += txt.getBytes().length;
            } catch (Throwable ignored) {
            }
        }
        return totalBytes;
    }

    /**
     * Reverses showPartContainer, also clearing attachments and all cells; it does nothing while
     * the strip is already hidden.
     */
    public final void hidePartContainer() {
        HorizontalScrollView scrollView = findViewById(R.id.part_container_scroll);
        if (scrollView.getVisibility() == View.VISIBLE) {
            scrollView.setVisibility(View.GONE);

            ListView listView = getListView();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            params.bottomMargin = DialogUtils.dpToPx(0);
            listView.setLayoutParams(params);

            attachments.clear();

            ViewGroup partContainer = findViewById(R.id.part_container);
            partContainer.removeAllViews();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result for request 10023: the returned Uri is read for a phone row id, and the matching
        // contact's name is put into the participants field.
        if (resultCode == RESULT_OK && requestCode == 10023) {
            Uri result = data.getData();
            if (result == null) {
                LogHelper.logDebug(this, "Contact picker returned result but no Uri given");
                return;
            }

            // Only the _ID column is requested; a null cursor ends handling without logging.
            Cursor c = getContentResolver().query(result, new String[]{ContactsContract.CommonDataKinds.Phone._ID}, null, null, null);
            if (c == null) {
                return;
            }

            if (c.moveToFirst()) {
                try {
                    long id = c.getLong(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                    // The row id is passed as the lookup key, and the name is shown only when the
                    // resolved contact reports the same id.
                    ContactInfo contact = new ContactInfo().withLookupKey(String.valueOf(id));

                    if (contact.id == id) {
                        TextView participants = findViewById(R.id.participants);
                        participants.setText(contact.name);
                    }
                } catch (Throwable ignored) {
                }
            }
            c.close();
        } else if (resultCode == RESULT_OK && requestCode == 23) {
            if (data == null) {
                try {
                    // "tmp_pic" is a single file in the external cache directory, not a folder;
                    // only its bounds are decoded first.
                    File storageDir = new File(getExternalCacheDir(), "tmp_pic");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight
                    // without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(storageDir.getAbsolutePath(), options);

                    MessagePart newPart = new MessagePart();
                    newPart.contentType = "image/jpeg";
                    newPart.name = "IMG" + System.currentTimeMillis() + ".jpg";

                    int maxSize = 600;
                    // Rescales when either side exceeds 600 px or when the file plus the current
                    // total passes 307200 bytes; a 4000x3000 photo is rescaled, and so is a
                    // 500x400 file of 100 KB when 250 KB is already attached.
                    if (options.outWidth > maxSize || options.outHeight > maxSize || (storageDir.length() + totalAttachmentBytes()) > 307200L) {
                        Bitmap rescaled = BitmapFactory.decodeFile(storageDir.getAbsolutePath());
                        rescaleBitmap(rescaled, newPart);
                        rescaled.recycle();
                    } else {
                        // Small enough files are copied byte for byte; the length is cast to int
                        // for the buffer size.
                        DataInputStream input = new DataInputStream(new FileInputStream(storageDir));
                        newPart.data = new byte[(int) storageDir.length()];
                        input.readFully(newPart.data);
                        input.close();
                    }
                    //noinspection ResultOfMethodCallIgnored
                    storageDir.delete();

                    // Checked again after rescaling; when still over the cap, the user is told and
                    // the part is dropped without being added.
                    if (newPart.data.length + totalAttachmentBytes() > 307200L) {
                        Toast.makeText(this, R.string.msg_mms_att_to_big, Toast.LENGTH_LONG).show();
                        return;
                    }

                    attachments.add(newPart);
                    addAttachmentView(newPart);
                } catch (Throwable err) {
                    LogHelper.logErrorWithTrace(this, "Error getting captured image", err);
                }
                // Returns even after a logged error, so the warning below covers only an intent
                // without a Uri or a failure while reading picked content.
                return;
            } else if (data.getData() != null) {
                try {
                    Uri selectedPartUri = data.getData();

                    // The application's content resolver is used for the type, the name query and
                    // the byte stream.
                    ContentResolver provider = AppContext.getApplication().getContentResolver();

                    MessagePart part = new MessagePart();
                    part.contentType = provider.getType(selectedPartUri);

                    Cursor cursor = provider.query(selectedPartUri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            try {
                                // The display name is optional; a missing column leaves the name
                                // unset and the part is still added.
                                part.name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Reads the whole stream into memory in 1024-byte chunks.
                    InputStream input = provider.openInputStream(selectedPartUri);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    part.data = output.toByteArray();
                    output.close();
                    input.close();

                    // Same rescale rule as for captured images, but only image types shrink; any
                    // other part over the cap is rejected below.
                    if (part.isImage()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(part.data, 0, part.data.length, options);

                        int maxSize = 600;
                        if (options.outWidth > maxSize || options.outHeight > maxSize || (part.data.length + totalAttachmentBytes()) > 307200L) {
                            Bitmap rescaled = BitmapFactory.decodeByteArray(part.data, 0, part.data.length);
                            rescaleBitmap(rescaled, part);
                            rescaled.recycle();
                        }
                    }

                    if (part.data.length + totalAttachmentBytes() > 307200L) {
                        Toast.makeText(this, R.string.msg_mms_att_to_big, Toast.LENGTH_LONG).show();
                        return;
                    }

                    attachments.add(part);
                    addAttachmentView(part);
                    return;
                } catch (Throwable err) {
                    LogHelper.logErrorWithTrace(this, "Error getting selected content", err);
                }
            }

            LogHelper.logWarning(this, "Intent received but cannot understand what it is");
        }
    }

    /**
     * Two-tap removal: the first tap shows this cell's icon and hides the others, and a tap while
     * it is visible removes the cell and its part; views without the icon are ignored.
     */
    @Override
    public void onClick(View v) {
        View closeBtn = v.findViewById(android.R.id.closeButton);
        if (closeBtn == null) {
            return;
        }
        if (closeBtn.getVisibility() == View.GONE) {
            hideCloseButtons();
            closeBtn.setVisibility(View.VISIBLE);
        } else if (v.getId() == android.R.id.closeButton || v.getTag() instanceof MessagePart) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);

            // Removes by the tagged part object, keeping attachments in step with the cells.
            attachments.remove(v.getTag());

            // When the last part goes, hidePartContainer hides the strip and resets the list
            // margin.
            if (attachments.size() == 0) {
                hidePartContainer();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the long-pressed row from the adapter cursor; a missing row consumes the selection
        // without action.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        if (c == null) {
            return true;
        }

        final CallLogEntry message = new CallLogEntry().fromCursor(c);
        if (message != null) {
            if (message.id > 0) {
                CallLogEntry[] list;
                // Rows with a meta thread act on every entry returned by queryGroup for that meta
                // thread and subscription; other rows act on themselves alone.
                if (message.metaThreadId > 0) {
                    final Cursor cursor = message.queryGroup(message.metaThreadId, message.subscriptionId);
                    ArrayList<CallLogEntry> result = new ArrayList<>();
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            result.add(new CallLogEntry().fromCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    list = result.toArray(new CallLogEntry[0]);
                } else {
                    list = new CallLogEntry[]{message};
                }
                if (item.getItemId() == R.id.resend) {
                    ChipsAutocompleteTextView to = findViewById(R.id.participants);
                    TelephoneNumber[] addresses = to.getAddresses();
                    // Resend needs at least one recipient in the participants field and otherwise
                    // does nothing.
                    if (addresses.length == 0) {
                        return true;
                    }

                    if (message.contentTypes.contains(Constants.ContentType.SMS)) {
                        draft.metaThreadId = message.metaThreadId;
                        long latestId = 0;
                        // The latest id is looked up only for a known meta thread and stays 0
                        // otherwise.
                        if (draft.metaThreadId > 0) {
                            latestId = draft.latestId(draft.metaThreadId);
                        }
                        boolean defaultSmsApp = AppContext.isDefaultSmsApp();
                        // Only entries with status 5 are sent; the sender is chosen by the
                        // default-SMS-app flag, and each sent entry is marked handled and recorded
                        // as an SMS transport on the pressed message.
                        for (CallLogEntry msg : list) {
                            if (msg.status == 5) {
                                if (!defaultSmsApp) {
                                    MessageStore.sendSms(msg.number, draft.metaThreadId, latestId, msg.body);
                                } else {
                                    AppContext.mmsSender.sendMms(msg.number, msg.body, draft.metaThreadId, latestId);
                                }
                                msg.markHandled();
                                message.setTransport(Constants.ContentType.SMS, new Long[]{msg.messageId});
                            }
                        }

                        // Reloads right away instead of waiting for the debounced event, then
                        // scrolls to the end.
                        reloadMessages();
                        scheduleScrollToBottom();
                    } else {
                        // For non-SMS rows the message parts are loaded by log id; if the query
                        // fails nothing changes, and otherwise every entry is set to status 6 and
                        // saved.
                        final Cursor cursor = new MessagePart().queryByLogId(message.id);
                        if (cursor == null) {
                            return true;
                        }

                        List<MessagePart> list2 = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                MessagePart messagePart = new MessagePart().fromCursor(cursor);
                                list2.add(messagePart);
                            } while (cursor.moveToNext());
                        }

                        cursor.close();

                        for (CallLogEntry msg : list) {
                            msg.status = 6;
                            msg.save();
                        }
                    }
                } else {
                    // Collects transport ids above 0 into an array sized to the whole group, so
                    // missing ids leave trailing nulls; three entries with two ids give [a, b,
                    // null].
                    int lsIndex = 0;
                    Long[] transportMessages = new Long[list.length];
                    for (CallLogEntry msg : list) {
                        if (msg.messageId > 0) {
                            transportMessages[lsIndex++] = msg.messageId;
                        }
                        msg.markHandled();
                    }

                    // The transport type is SMS when the pressed message lists SMS, otherwise MMS.
                    message.setTransport(message.contentTypes.contains(Constants.ContentType.SMS) ? Constants.ContentType.SMS : Constants.ContentType.MMS,
                            transportMessages);
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because onEvent and finish schedule work on it.
        executor = Executors.newSingleThreadScheduledExecutor();

        TelephoneNumber thread = null;
        Intent intent = getIntent();
        if (intent != null) {
            long logId = intent.getLongExtra(LOG_ID_EXTRA, -1);
            // A log id of -1 means the extra is absent; the number comes from the loaded entry
            // only when it has one.
            if (logId != -1) {
                draft.loadById(String.valueOf(logId));
                if (draft.number != null) {
                    thread = draft.number;
                }
            }

            if (intent.getData() != null) {
                // The intent's data Uri is parsed only when no log entry supplied a number; its
                // scheme-specific part is the address text.
                if (thread == null) {
                    thread = AppContext.numberParser.parse(intent.getData().getSchemeSpecificPart());
                }
            }
        }

        // The title falls back to an empty string when no number was found.
        DialogUtils.setContactTitle(thread != null ? thread.toString() : "");

        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.composeactivity_menu, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        CallLogEntry message = new CallLogEntry();

        if (c != null) {
            message.fromCursor(c);
        }

        MenuItem packageMenuItem = menu.findItem(R.id.resend);
        if (packageMenuItem == null) {
            return;
        }

        // Resend is shown only for status-5 entries that list SMS or MMS; with no cursor the empty
        // CallLogEntry decides.
        boolean showSendSmsItem = message.contentTypes.contains(Constants.ContentType.SMS) && message.status == 5;
        boolean showSendMmsItem = message.contentTypes.contains(Constants.ContentType.MMS) && message.status == 5;

        packageMenuItem.setVisible(showSendSmsItem || showSendMmsItem);
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            // shutdownNow also drops pending refresh and exit-reset timers.
            executor.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving the message field hides every remove icon.
        if (v.getId() == R.id.message_text && !hasFocus) {
            hideCloseButtons();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Tapping a list row that has no tag hides the remove icons.
        if (v.getTag() == null) {
            hideCloseButtons();
        }
    }

    @Override
    public void onPause() {
        // Persists the draft entry and stops events, so DATA_UPDATE reloads happen only between
        // onResume and onPause.
        draft.save();

        NotificationManager.unregister(this);

        super.onPause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Both ids default to -1, which makes reloadMessages use the thread id when no meta thread
        // was stored.
        draft.threadId = savedInstanceState.getLong(THREAD_ID_EXTRA, -1);
        draft.metaThreadId = savedInstanceState.getLong(META_THREAD_ID_EXTRA, -1);

        reloadMessages();

        if (savedInstanceState.containsKey(MESSAGE_PARTS_EXTRA)) {
            // The deserialized list replaces attachments, and a cell is rebuilt for each part.
            attachments = (ArrayList<MessagePart>) savedInstanceState.getSerializable(MESSAGE_PARTS_EXTRA);
            for (MessagePart part : attachments) {
                addAttachmentView(part);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the widget action option is set to anything other than -1, registration and
        // permission checks are skipped and the draft is saved and the screen closed after a 1 ms
        // post.
        if (Preferences.Option.INTERNAL_WIDGET_ACTION.getInt() != -1) {
            new Handler().postDelayed(this::saveDraftAndFinishDeferred, 1);
        } else {
            TextView noPerm;
            Button askForPermission;

            // Registers for DATA_UPDATE on both classes; onPause undoes this.
            NotificationManager.register(this, EnumSet.of(NotificationManager.Event.DATA_UPDATE), CallLogEntry.class, MessagePart.class);
            Permission group = Permission.GROUP_CRITICAL;
            // Either missing group shows the explanation screen, and the phone group takes
            // precedence over SMS.
            if (!group.isGranted() || !Permission.GROUP_SMS.isGranted()) {
                askForPermission = findViewById(R.id.ask_for_permission_btn);
                String htmlResId;
                TextView permHeader;
                int titleResId;

                if (!group.isGranted()) {
                    askForPermission.setText(R.string.cc_need_phone_permission_btn);
                    askForPermission.setOnClickListener(this::requestPhonePermission);
                    htmlResId = "permissions/phone_perms.html";

                    permHeader = findViewById(R.id.ask_for_permission_title);
                    titleResId = R.string.allow_phone_permission_title;
                } else {
                    askForPermission.setText(R.string.btn_cc_allow_sms_permission);
                    askForPermission.setOnClickListener(ComposeActivity::requestSmsPermission);
                    htmlResId = "permissions/messages_perms.html";

                    findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
                    permHeader = findViewById(R.id.ask_for_permission_title);
                    titleResId = R.string.allow_sms_permission_title;
                }

                permHeader.setText(titleResId);
                noPerm = findViewById(R.id.empty);
                // The explanation is an HTML asset rendered into the empty-list view,
                // left-aligned.
                String htmlEx = DialogUtils.readAsset(htmlResId, this);
                noPerm.setText(Html.fromHtml(htmlEx));
                noPerm.setGravity(Gravity.LEFT);

                askForPermission.setVisibility(View.VISIBLE);
                findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
            } else {
                noPerm = findViewById(R.id.empty);
                noPerm.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                askForPermission = findViewById(R.id.ask_for_permission_btn);
                askForPermission.setVisibility(View.GONE);

                findViewById(R.id.compose_container).setVisibility(View.VISIBLE);
                findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
                hideCloseButtons();

                reloadMessages();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(THREAD_ID_EXTRA, draft.threadId);
        outState.putLong(META_THREAD_ID_EXTRA, draft.metaThreadId);
        // Nothing is stored for an empty strip, so onRestoreInstanceState rebuilds cells only when
        // parts existed.
        if (attachments != null && attachments.size() > 0) {
            outState.putSerializable(MESSAGE_PARTS_EXTRA, attachments);
        }
    }

    /**
     * Skipped while attachments is empty; otherwise every child of part_container is assumed to
     * carry the remove icon.
     */
    public final void hideCloseButtons() {
        if (attachments.size() > 0) {
            LinearLayout partContainer = findViewById(R.id.part_container);
            if (partContainer == null) {
                return;
            }
            int childCount = partContainer.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View view = partContainer.getChildAt(i);
                view.findViewById(android.R.id.closeButton).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scales the longer side to 600 px, keeping the aspect ratio: 4000x3000 gives factor 1.333 and
     * 600x450, 3000x4000 gives 0.75 and 450x600, and a square takes the second branch and becomes
     * 600x600.
     */
    public final void rescaleBitmap(Bitmap source, MessagePart newPart) {
        int maxSize = 600;
        float factor = (float) source.getWidth() / (float) source.getHeight();

        Bitmap rescaledBitmap;
        if (source.getWidth() > source.getHeight()) {
            rescaledBitmap = Bitmap.createScaledBitmap(source, maxSize, (int) ((float) maxSize / factor), true);
        } else {
            rescaledBitmap = Bitmap.createScaledBitmap(source, (int) ((float) maxSize * factor), maxSize, true);
        }

        Bitmap.CompressFormat compressMode = Bitmap.CompressFormat.JPEG;
        // PNG parts stay PNG; every other type is re-encoded as JPEG and relabelled image/jpeg,
        // and the quality of 65 matters only for JPEG.
        if (newPart.contentType.endsWith("/png")) {
            compressMode = Bitmap.CompressFormat.PNG;
        } else {
            newPart.contentType = "image/jpeg";
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            rescaledBitmap.compress(compressMode, 65, stream);

            newPart.data = stream.toByteArray();
            stream.close();
        } catch (Throwable err) {
            LogHelper.logErrorWithTrace(this, "Unable to rescale bitmap", err);
        } finally {
            rescaledBitmap.recycle();
        }
    }

    public final void saveDraft() {
        String text = messageInput.getText().toString();
        // Writes nothing when there is no text and no attachment.
        if (TextUtils.isEmpty(text) && attachments.size() == 0) {
            return;
        }

        String destFileName = draft.id + ".data";

        ChipsAutocompleteTextView contactsInput = findViewById(R.id.participants);
        TelephoneNumber[] addresses = contactsInput.getAddresses();
        String to = "";
        // Recipients are joined with a trailing comma, as in "a,b,".
        for (TelephoneNumber a : addresses) {
            to += a.toString() + ",";
        }

        MessagePart txt = new MessagePart();
        txt.contentType = "text/plain";
        txt.name = "text";
        txt.data = text.getBytes();

        MessagePart recipients = new MessagePart();
        recipients.contentType = "text/plain";
        recipients.name = "text";
        recipients.data = to.getBytes();

        // File layout: text first, recipients second, then the attachments; both leading parts are
        // named "text", so only their position tells them apart.
        List<MessagePart> list = new ArrayList<>();
        list.add(txt);
        list.add(recipients);
        list.addAll(attachments);

        // DraftData sits under the internal files directory and is created on first use; each
        // draft is a serialized list in <draft id>.data.
        File mydDir = new File(getFilesDir().getPath() + File.separator + "DraftData");

        if (!mydDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mydDir.mkdir();
        }
        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(mydDir, destFileName));
            out = new ObjectOutputStream(fos);
            out.writeObject(list);
        } catch (Throwable err) {
            LogHelper.logErrorWithTrace(this, "Error save draft", err);
        }

        // The two streams are closed separately, and close errors are ignored.
        if (out != null) {
            try {
                out.close();
            } catch (Throwable ignore) {
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Posting to the list's queue runs the scroll after the pending layout of the new cursor, so
     * the count used is the updated one.
     */
    public final void scheduleScrollToBottom() {
        getListView().post(this::scrollToBottom);
    }
}

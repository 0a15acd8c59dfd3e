/*
 * Builds the screen state for a missed or blocked call from the intent that opened the screen, and
 * carries out the screen's actions. loadCallInfo is the main entry point. It reads the number,
 * label, block-reason and name extras and parses the number. It then works out isBlocked from
 * intent categories, the block reason, a stored block-list rule and the matching contact. The
 * results reach observers through the MutableLiveData fields: title, subtitle, name, country, icon
 * and action text. phoneNumber and isBlocked, set there, are later read by updateOverlay,
 * reportNumber, saveBlockRule and sendSms, so those need loadCallInfo to have parsed a number
 * first. Each blocking-setting setter writes a preference, restarts the call service and posts a
 * toast.
 */
package com.zentatix.android.everycallcontrol.ui.activities.missedcall;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import android.app.Application;
import android.content.Intent;
import android.util.SparseArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import com.seltavio.cca.core.stat.Analytics;
import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BaseViewModel;
import unnamed.PendingAction;
import unnamed.BlockReason;
import unnamed.BlacklistEntry2;
import unnamed.ContactInfo;
import unnamed.ContactLookup;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import unnamed.NumberType;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.ReportRequest;

import static com.seltavio.cca.core.configuration.Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID;
import static com.seltavio.cca.core.configuration.Preferences.Option.BLOCKING_PRIVATE_CALLS;
import static com.seltavio.cca.core.configuration.Preferences.Option.BLOCKING_UNKNOWN_CALLS;
import static com.seltavio.cca.core.configuration.Preferences.Option.GENERAL_ENABLE_CALL_CONTROL;
import static com.seltavio.cca.core.configuration.Preferences.Option.GENERAL_USE_REALTIME_CALLBLOCKING;
import static com.seltavio.cca.core.configuration.Preferences.Option.INTERNAL_USE_GET_CALLER_METHOD;
import static com.seltavio.cca.core.configuration.Preferences.Option.IS_PREMIUM_SERVICE_ENABLED;
import static com.seltavio.cca.core.configuration.Preferences.Option.IS_TRIAL_ENABLED;
import com.seltavio.cca.core.observer.NotificationManager;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

public class MissedCallViewModel extends BaseViewModel
{

    /**
     * Most of these are written with setValue, which LiveData allows only on the main thread, so
     * loadCallInfo must run there. finishedData and displayNameData use postValue instead.
     */
    public final MutableLiveData< Intent > intentData = new MutableLiveData<>( );
    public final MutableLiveData< Boolean > finishedData = new MutableLiveData<>( );
    public final MutableLiveData< ContactLookup > contactData = new MutableLiveData<>( );
    public final MutableLiveData< BlacklistEntry2 > blockListData = new MutableLiveData<>( );
    public final MutableLiveData< NumberType > numberTypeData = new MutableLiveData<>( );
    public final MutableLiveData< Boolean > callBlockedData = new MutableLiveData<>( );
    public final MutableLiveData< Boolean > suspectedSpamData = new MutableLiveData<>( );
    public final MutableLiveData< String > titleData = new MutableLiveData<>( );
    public final MutableLiveData< String > numberData = new MutableLiveData<>( );
    public final MutableLiveData< String > nameData = new MutableLiveData<>( );
    public final MutableLiveData< String > displayNameData = new MutableLiveData<>( );
    public final MutableLiveData< String > subtitleData = new MutableLiveData<>( );
    public final MutableLiveData< String > countryData = new MutableLiveData<>( );
    public final MutableLiveData< String > actionTextData = new MutableLiveData<>( );
    public final MutableLiveData< Long > timestampData = new MutableLiveData<>( );
    public final MutableLiveData< Drawable > iconData = new MutableLiveData<>( );
    public final MutableLiveData< Pair< TelephoneNumber, Integer > > callerPairData = new MutableLiveData<>( );
    public final Application application;
    /**
     * Null until loadCallInfo parses a number; reportNumber, saveBlockRule and sendSms dereference
     * it.
     */
    public TelephoneNumber phoneNumber;
    /**
     * resolveBlockedState sets this first; the stored rule and the contact's list type can then
     * only raise it to true. The overlay and the analytics event read the final value.
     */
    public boolean isBlocked;

    public MissedCallViewModel( Application application )
    {
        super( application );
        this.application = application;
    }

    public boolean isPremiumOrTrialEnabled( )
    {
        // True when either the trial or the premium option is on.
        return IS_TRIAL_ENABLED.getBoolean( ) || IS_PREMIUM_SERVICE_ENABLED.getBoolean( );
    }

    public final void showBlockedToast( int stringRes, boolean block )
    {
        // The message fills a template with the setting's name and a "will" or "won't" word chosen
        // by block.
        Toast.makeText( application,
                application.getString( R.string.suggestion_name_blocked_dialog_message,
                        application.getString( stringRes ),
                        application.getString( block ? R.string.suggestion_name_blocked_dialog_will_word
                                : R.string.suggestion_name_blocked_dialog_wont_word ) ),
                Toast.LENGTH_LONG ).show( );
    }

    public final void notifyBlockedDone( )
    {
        // postValue lets this run from any thread, including the posted callback in loadCallInfo.
        finishedData.postValue( true );
    }

    public void restartCallService( )
    {
        final Intent intent = new Intent( application, CCAService.class );
        intent.addCategory( CCAService.CATEGORY_RESTART );
        AppContext.startService( application, intent );
        // The notification is posted after the restart intent is sent.
        NotificationManager.post( this, null );
    }

    public void loadCallInfo( Intent incomingIntent, TextView reasonTV )
    {
        // Set to true for every call this method handles, missed or blocked.
        callBlockedData.setValue( true );
        intentData.setValue( incomingIntent );
        // When the extra is absent, the current time is used.
        timestampData.setValue( incomingIntent.getLongExtra( "com.seltavio.cca.extra.MISSEDCALLNAMESUGGESTIONTIMESTAMP", System.currentTimeMillis( ) ) );
        final String number = incomingIntent.getStringExtra( CCAService.EXTRA_NUMBER );
        if ( number == null )
        {
            // With no number, finishing runs on a later main-loop pass and nothing else is
            // published.
            new Handler( Looper.getMainLooper( ) ).post( this::notifyBlockedDone );
            return;
        }

        // Resolved first because resolveBlockedState and bindBlockReason both take it.
        final BlockReason caller = getCallerFromIntent( incomingIntent );
        resolveBlockedState( incomingIntent, caller );
        final boolean blockedCall = incomingIntent.hasCategory( CCAService.CATEGORY_BLOCKED );
        titleData.setValue( application.getString( R.string.suggestion_name_dialog_title, blockedCall ? application.getString( R.string.blocked_call ) : application.getString( R.string.missed_call ) ) );

        phoneNumber = AppContext.numberParser.parse( number );
        numberData.setValue( phoneNumber.getFormatted( ) );


        // -1 when the extra is missing; bindBlockReason then hides the reason view.
        final int labelCode = incomingIntent.getIntExtra( CCAService.EXTRA_LABEL, -1 );
        bindBlockReason( labelCode, incomingIntent, caller, reasonTV );

        ContactLookup contactRecord = null;
        String name = incomingIntent.getStringExtra( CCAService.EXTRA_NAME );
        // An empty language plus the region code gives the country name in the default locale,
        // e.g. region "DE" shows as "Germany" in English.
        countryData.setValue( new Locale( "", phoneNumber.getRegion() ).getDisplayCountry( ) );
        // Private, unknown and alphanumeric numbers only set the type and leave the subtitle
        // alone. Typed numbers (not UNKNOWN or FIXED_LINE_OR_MOBILE) get the type label, prefixed
        // by the formatted number unless the name already equals it or the number is invalid.
        if ( phoneNumber.isPrivate( ) )
            numberTypeData.setValue( NumberType.PRIVATE );
        else if ( phoneNumber.isUnknown( ) )
            numberTypeData.setValue( NumberType.UNKNOWN );
        else if ( phoneNumber.isAlphanumeric( ) )
            numberTypeData.setValue( NumberType.ALPHANUMERIC );
        else if ( phoneNumber.getType( ) != PhoneNumberUtil.PhoneNumberType.UNKNOWN && phoneNumber.getType( ) != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE )
        {
            if ( !TextUtils.equals( name, phoneNumber.getFormatted( ) ) && phoneNumber.isValid( ) )
                subtitleData.setValue( phoneNumber.getFormatted( ) + " (" + application.getString( phoneNumber.getTypeLabelRes( ) ) + ")" );
            else
                subtitleData.setValue( "(" + application.getString( phoneNumber.getTypeLabelRes( ) ) + ")" );
        }
        else
            subtitleData.setValue( ( ( !TextUtils.equals( name, phoneNumber.getFormatted( ) ) && phoneNumber.isValid( ) ) ? phoneNumber.getFormatted( ) : "" ) );

        // ATTORNEY-labelled calls skip the block-list lookup, and blockListData is left unset.
        if ( labelCode != PhoneNumberFilter.Reason.ATTORNEY.ordinal( ) )
        {
            BlacklistEntry2 rule = new BlacklistEntry2( );
            rule.loadByNumber( phoneNumber );
            // An id below 1 is treated as no stored rule and published as null. Only a BLACK_LIST
            // rule marks the call blocked.
            if ( rule.id < 1 )
                rule = null;
            else if ( rule.listType == Constants.PermissionType.BLACK_LIST )
                this.isBlocked = true;

            blockListData.setValue( rule );
        }

        // The cursor is closed whether or not it had a row; only the first row is used.
        ContactLookup record = new ContactLookup( );
        Cursor cursor = record.queryByNumber( phoneNumber );
        if ( cursor != null && cursor.moveToFirst( ) )
        {
            record.fromCursor( cursor );
            contactData.setValue( record );
            contactRecord = record;
        }
        if ( cursor != null )
            cursor.close( );

        // Contact phones are matched to the caller by toString. The first match replaces the
        // subtitle with the formatted number and the system's phone-type label.
        if ( contactRecord != null )
        {
            try
            {
                final ContactInfo details = contactRecord.getDetails( );
                for ( ContactInfo.ContactDetail phoneEntry : details.phones )
                {
                    if ( phoneEntry.getPhoneNumber( ).toString( ).equals( phoneNumber.toString( ) ) )
                    {
                        subtitleData.setValue( String.format( "%s (%s)", phoneNumber.getFormatted( ), application.getString( ContactsContract.CommonDataKinds.Phone.getTypeLabelResource( phoneEntry.type ) ) ) );
                        break;
                    }
                }
                // Reached only if getDetails and the loop did not throw.
                name = contactRecord.name;
            }
            catch ( Throwable ignoredException )
            {
                // the name from the intent is kept
            }
            // Checked outside the try, so a contact on the black list marks the call blocked even
            // when reading details failed.
            if ( contactRecord.listType == Constants.PermissionType.BLACK_LIST )
                this.isBlocked = true;
        }


        // A null or empty name becomes "" for the name field, and the display name falls back to
        // the formatted number.
        nameData.setValue( !TextUtils.isEmpty( name ) ? name : "" );
        displayNameData.postValue( TextUtils.isEmpty( name ) ? phoneNumber.getFormatted( ) : name );

        // Runs after every isBlocked update above, so the icon and action text match the final
        // state.
        updateOverlay( );

        // The spam check runs only for non-blocked calls with premium, call control and the
        // get-caller option all on. Otherwise callerPairData receives the number and label; the
        // two paths are exclusive.
        if ( !blockedCall && IS_PREMIUM_SERVICE_ENABLED.getBoolean( ) && GENERAL_ENABLE_CALL_CONTROL.getBoolean( ) && INTERNAL_USE_GET_CALLER_METHOD.getBoolean( ) )
            checkSuspectedSpam( phoneNumber, labelCode );
        else
            callerPairData.setValue( new Pair<>( phoneNumber, labelCode ) );

        final Bundle params = new Bundle( );
        params.putSerializable( "Value", IS_PREMIUM_SERVICE_ENABLED );
        // The event variant follows the final isBlocked.
        Analytics.logEvent( this, isBlocked ? Analytics.Event.MISSED_CALL_OVERLAY_DISPLAYED_BLOCKED : Analytics.Event.MISSED_CALL_OVERLAY_DISPLAYED_MISSED, params );
    }

    public void openMainActivity( )
    {
        final Intent startIntent = new Intent( application, MainActivity.class );
        startIntent.addCategory( CCAService.CATEGORY_PURCHASES );
        // The new-task flag is needed because the activity is started from the application
        // context, not from an activity.
        startIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startIntent.putExtra( CCAService.EXTRA_ORIGIN, "ORIGIN_MISSED_CALL_OVERLAY_ACTIVITY" );
        application.startActivity( startIntent );
    }

    public void reportNumber( final int category, final String name, final boolean spam, MissedCallActivity activity, final String notifyTitle, final String notifyMessage )
    {
        // A category of zero or below sends an empty category; any positive value sends
        // notifyTitle, e.g. 3 sends notifyTitle. The name is blanked when it equals notifyMessage
        // or the formatted number, and it must not be null.
        String cat = category == 0 ? "" : category < 0 ? "" : notifyTitle;
        String n = name.equals( notifyMessage ) ? "" : name;
        if ( n.equals( phoneNumber.getFormatted( ) ) )
            n = "";
        // The values after the job are the number, category, name and rating (0 when spam, 1
        // otherwise), in the order of run's trailing parameters.
        BackgroundWorker.start( "report", activity, new BackgroundJob( )
        {
            public void run( final BackgroundWorker worker, final Intent requestData, final TelephoneNumber number, final String reportCategory, final String reportName, final Integer rating )
            {
                final ReportRequest request;
                try
                {
                    request = new ReportRequest( number );
                    request.name = reportName;
                    request.category = reportCategory;
                    request.rating = rating;
                    Protocol.send( request );
                    worker.finish( requestData );
                }
                catch ( Protocol.APIException e )
                {
                    // API errors are passed on as they are. Any other throwable is wrapped with
                    // code 500, so fail always receives an APIException.
                    worker.fail( requestData, e );
                }
                catch ( Throwable e )
                {
                    worker.fail( requestData, new Protocol.APIException( e.getMessage( ), 500 ) );
                }
            }
        }, phoneNumber, cat, n, spam ? 0 : 1 );
    }

    public void saveBlockRule( BlacklistEntry2 current, String message, PendingAction action )
    {
        // New and existing rules alike end up with phoneNumber, every content type and the
        // message. The list type comes from action: ALLOW gives WHITE_LIST, and anything else
        // gives BLACK_LIST.
        final BlacklistEntry2 rule = current == null ? new BlacklistEntry2( ) : current;
        if ( rule != current )
        {
            rule.setNumber( phoneNumber );
        }

        rule.channels = EnumSet.allOf( Constants.ContentType.class );
        rule.listType = action == PendingAction.ALLOW ? Constants.PermissionType.WHITE_LIST : Constants.PermissionType.BLACK_LIST;
        rule.number = phoneNumber;
        rule.message = message;
        rule.save( );
    }

    public void sendSms( )
    {
        final Intent intent = new Intent( Intent.ACTION_SENDTO );
        // The number's toString goes into an smsto: URI. The new-task flag is needed because the
        // start comes from the application context.
        intent.setData( Uri.parse( "smsto:" + phoneNumber.toString( ) ) );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        application.startActivity( intent );
    }

    public final void updateOverlay( )
    {
        // A blocked call offers unblocking; any other call offers block-and-report.
        if ( isBlocked )
        {
            setOverlayIcon( R.drawable.ic_missed_blocked_overlay_bg );
            actionTextData.setValue( application.getString( R.string.unblock ) );
        }
        else
        {
            setOverlayIcon( R.drawable.ic_missed_overlay_bg );
            actionTextData.setValue( application.getString( R.string.block_and_report ) );
        }
    }

    public void setOverlayIcon( int res )
    {
        iconData.setValue( ContextCompat.getDrawable( application, res ) );
    }

    public final void resolveBlockedState( Intent incomingIntent, BlockReason caller )
    {
        // A call counts as blocked if the intent has the blocked-call category or the
        // MissedCallActivity.categoryTag category, or if it carries a block reason index.
        isBlocked = ( incomingIntent.hasCategory( CCAService.CATEGORY_BLOCKED ) ) || incomingIntent.hasCategory( MissedCallActivity.categoryTag ) || ( caller != null );
        // A COMMUNITY_BLACKLIST label overrides the checks above: without premium or trial it
        // forces not-blocked, with either it forces blocked. E.g. a CATEGORY_BLOCKED intent with
        // that label and no premium gives false.
        if ( !isPremiumOrTrialEnabled( ) )
        {
            final PhoneNumberFilter.Reason label = getReasonFromIntent( incomingIntent );
            if ( label == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST )
            {
                isBlocked = false;
                return;
            }
        }

        if ( isPremiumOrTrialEnabled( ) )
        {
            final PhoneNumberFilter.Reason label = getReasonFromIntent( incomingIntent );
            if ( label == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST )
            {
                isBlocked = true;
            }
        }
    }

    public void setBlockNonNumericSenderId( boolean switchState )
    {
        // Each setter writes its option, then restarts the service and toasts through
        // showSettingToast.
        BLOCKING_NON_NUMERIC_SENDER_ID.set( switchState );
        showSettingToast( R.string.settings_NonNumericSenderId, switchState );
    }

    public void setBlockPrivateCalls( boolean switchState )
    {
        BLOCKING_PRIVATE_CALLS.set( switchState );
        showSettingToast( R.string.private_number, switchState );
    }

    public void setBlockUnknownCalls( boolean switchState )
    {
        BLOCKING_UNKNOWN_CALLS.set( switchState );
        showSettingToast( R.string.unknown_number, switchState );
    }

    public final void showSettingToast( int resId, boolean added )
    {
        restartCallService( );
        // The service restarts first. The toast is posted to the main looper with no delay, so it
        // shows on a later loop pass and always on the main thread.
        new Handler( Looper.getMainLooper( ) ).postDelayed( ( ) -> showBlockedToast( resId, added ), 0 );
    }

    public void enableRealtimeBlocking( )
    {
        // Only ever switched on here, with a service restart and no toast.
        GENERAL_USE_REALTIME_CALLBLOCKING.set( true );
        restartCallService( );
    }

    public final void bindBlockReason( int labelCode, Intent incomingIntent, BlockReason caller, TextView reasonTV )
    {
        String text;
        // No label, NONE and ATTORNEY hide the reason. Any other code indexes Reason.values()
        // directly, so it must be a valid ordinal.
        if ( labelCode == -1 || labelCode == PhoneNumberFilter.Reason.NONE.ordinal( ) || labelCode == PhoneNumberFilter.Reason.ATTORNEY.ordinal( ) )
        {
            reasonTV.setVisibility( View.GONE );
            return;
        }
        reasonTV.setVisibility( View.VISIBLE );
        final PhoneNumberFilter.Reason label = PhoneNumberFilter.Reason.values( )[ labelCode ];
        text = application.getString( label.getTitleRes( ) );

        int stringId = R.string.suggestion_name_blocked_reason;
        // For a community-blacklisted call with a resolved block reason, that reason's label
        // replaces the title and the spam template is used.
        if ( label == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST && caller != null )
        {
            text = caller.label;
            stringId = R.string.miss_call_spam;
        }

        // Only blocked-category calls wrap the text in the template; missed calls show it bare.
        if ( incomingIntent.hasCategory( CCAService.CATEGORY_BLOCKED ) )
            text = application.getString(
                    stringId,
                    text );
        // A community-blacklist reason shows empty text without premium or trial, but the view
        // stays visible.
        reasonTV.setText( label == PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST && !isPremiumOrTrialEnabled( ) ? "" : text );
    }

    public final void checkSuspectedSpam( TelephoneNumber number, int labelCode )
    {
        // Only ordinary numbers labelled SUSPECTED_SPAM set the flag, and it is never set back to
        // false here.
        if ( number != null && !number.isUnknown( ) && !number.isPrivate( ) && !number.isAlphanumeric( ) && !number.isShortCode( ) )
            if ( labelCode == PhoneNumberFilter.Reason.SUSPECTED_SPAM.ordinal( ) )
                suspectedSpamData.setValue( true );
    }

    public BlockReason getCallerFromIntent( Intent intent )
    {
        final int bi = intent.getIntExtra( CCAService.EXTRA_BLOCK_REASON, -1 );
        if ( bi != -1 )
        {
            final SparseArray< BlockReason > reasons = Preferences.getBlockReasons( );
            // bi is an index into Preferences.getBlockReasons() and must be in range for that
            // list.
            return reasons.valueAt( bi );
        }
        return null;
    }

    public PhoneNumberFilter.Reason getReasonFromIntent( Intent intent )
    {
        // A non-negative index must be below the number of Reason values.
        final int index = intent.getIntExtra( CCAService.EXTRA_LABEL, -1 );
        // -1 means the intent carries no label
        return index < 0 ? null : PhoneNumberFilter.Reason.values( )[ index ];
    }
}

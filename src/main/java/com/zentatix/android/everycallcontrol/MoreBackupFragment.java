/*
 * Lists local backup files, creates new ones and restores from them, and restores data saved on
 * the server for another device. backupFiles is the list behind BackupListAdapter. It is refilled
 * in place and the adapter is notified whenever backups change or the screen resumes. Server
 * restore runs as a chain: tapping the "my devices" row starts the get_device_list job, and its
 * success callback offers a device picker. A merge or rewrite choice follows, then
 * restoreServerData tries a local backup before starting the server_data_restore job.
 * BackgroundWorker calls the on_<job>_success and on_<job>_failure methods by job name. Each job
 * is preceded by showing the progress dialog, which each callback hides.
 */
package com.zentatix.android.everycallcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.MigrationPackage;
import com.seltavio.cca.core.data.backup.Backup;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

import unnamed.BackupListAdapter;
import unnamed.BaseFragment;
import unnamed.LogHelper;
import unnamed.ProgressDialogHelper;
import unnamed.DialogUtils;
import unnamed.UserData;

public class MoreBackupFragment extends BaseFragment {


    /**
     * The adapter holds this same list instance, so it must be mutated in place and never
     * reassigned, or the adapter would keep showing stale entries.
     */
    private List<File> backupFiles = new ArrayList<File>();


    @Override
    public void onNavBarButton( CCANavBar.NavBarBtn btn ) {

        super.onNavBarButton( btn );

        // Only the backup button is handled here; other buttons are left to the base class.
        if( btn == CCANavBar.NavBarBtn.BTN_BACKUP ) {
            // save the current settings
            LogHelper.logDebug( this, "Backup" );

            // assert permission to access storage
            if( Permission.GROUP_STORAGE.request( this ) )
                return;

            // The result only selects the toast text; the list is reloaded either way.
            boolean result = Backup.backupToStorage();
            Toast.makeText( activity, result ? R.string.success_to_sd : R.string.failure_to_sd,
                    Toast.LENGTH_LONG ).show();

            // reload the backup files list
            backupFiles.clear();
            // The list is cleared before refilling so entries are not duplicated, and the new
            // backup file shows up after notifyDataSetChanged.
            backupFiles.addAll( Backup.listBackups() );
            ( (BackupListAdapter) getListAdapter() ).notifyDataSetChanged();
        }
    }


    @Override
    public void setupToolbar() {
        CCANavBar bar = getNavBar();

        // Adding BTN_BACKUP to the bar is what makes onNavBarButton receive backup taps.
        bar.setTitle( R.string.more_backup )
                .showBackButton()
                .setButtons( EnumSet.of( CCANavBar.NavBarBtn.BTN_BACKUP ) );
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.more_backup_main, container, false );

        // populate the list with saved backups
        {
            // add the "device backup" heading to the list
            {
                // This "my devices" row is part of the layout rather than the adapter, so tapping
                // it never reaches onListItemClick.
                View groupView = view.findViewById( R.id.server_backup_restore );

                groupView.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick( View v ) {

                        ProgressDialogHelper.show();

                        // The job name "get_device_list" selects the on_get_device_list_success
                        // and on_get_device_list_failure callbacks. finish passes the device list
                        // to the success callback. Any Throwable is turned into an APIException
                        // with code 500, which routes it to the failure callback.
                        BackgroundWorker.start( "get_device_list", MoreBackupFragment.this, new BackgroundJob() {
                            public void run( BackgroundWorker worker, Intent intent ) {
                                try {
                                    worker.finish( intent, Backup.getServerDevices() );
                                } catch( Throwable e ) {
                                    worker.fail( intent, new Protocol.APIException( "", 500 ) );
                                }
                            }
                        } );
                    }
                } );

                TextView headingView = (TextView) groupView.findViewById( R.id.backup_date );
                headingView.setText( R.string.my_devices );

                TextView commentView = (TextView) groupView.findViewById( R.id.backup_contents );
                commentView.setText( R.string.my_devices_comment );
                // A single line keeps the heading row compact, and the comment text is cut off if
                // it runs longer.
                commentView.setLines( 1 );
            }

            // add stored backup list items
            backupFiles.addAll( Backup.listBackups() );

            // The adapter wraps backupFiles and binds each row's date view through
            // R.id.backup_date.
            setListAdapter( new BackupListAdapter(
                    inflater.getContext(),
                    R.layout.more_backup_listitem,
                    R.id.backup_date,
                    backupFiles ) );
        }

        return view;
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {

        super.onListItemClick( l, v, position, id );

        // ask for confirmation before restoring from the selected backup file
        final File file = (File) l.getAdapter().getItem( position );

        AlertDialog.Builder builder = DialogUtils.createBuilder( activity );
        builder.setTitle( R.string.restore_sd_title )
                .setMessage( getText( R.string.restore_from_sd_msg ) )
                .setCancelable( false )
                .setPositiveButton( getText( R.string.restore_dialog_btn_positive ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        // Restore reports three outcomes: null means restored but not exactly,
                        // true means success and false means failure. Null is tested first because
                        // unboxing null for the second test would throw.
                        Boolean result = Backup.restore( file );

                        Toast.makeText( activity,
                                result == null
                                    ? R.string.backup_restored_but_not_exact
                                    : result ? R.string.backup_restore_success
                                    : R.string.backup_restore_failure, Toast.LENGTH_LONG ).show();
                    }
                } )
                .setNegativeButton( getText( R.string.restore_dialog_btn_negative ), null ).create().show();
    }


    @Override
    public void onResume() {

        super.onResume();

        View view = getView();
        // The fragment can resume while it has no view, and every step below needs one.
        if( view == null )
            return;

        //
        // refresh backup list, or ask for the storage permission
        //
        if( Permission.GROUP_STORAGE.isGranted() ) {
            view.findViewById( R.id.ask_for_permission_title ).setVisibility( View.GONE );
            ( (TextView) view.findViewById( R.id.empty ) ).setGravity( Gravity.CENTER );
            view.findViewById( R.id.empty_button ).setVisibility( View.GONE );
            ( (TextView) view.findViewById( R.id.empty ) ).setText( R.string.no_backups_yet );

            reloadBackupList();
        }
        else {
            view.findViewById( R.id.ask_for_permission_title ).setVisibility( View.VISIBLE );
            ( (TextView) view.findViewById( R.id.empty ) ).setText( R.string.msg_cc_is_need_storage_permission );
            ( (TextView) view.findViewById( R.id.empty ) ).setGravity( Gravity.LEFT );

            view.findViewById( R.id.empty_button ).setVisibility( View.VISIBLE );
            view.findViewById( R.id.empty_button ).setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {

                    // request permission to access internal storage
                    Permission.GROUP_STORAGE.request( MoreBackupFragment.this );
                }
            } );
        }
    }
    

    private void reloadBackupList() {

        // Clearing first keeps each backup listed once after the refill.
        backupFiles.clear();
        backupFiles.addAll( Backup.listBackups() );
        ( (BackupListAdapter) getListAdapter() ).notifyDataSetChanged();
    }


    //region background job callbacks
    //
    //  Invoked by BackgroundWorker, looked up by the job name.
    //


    public void on_get_device_list_failure( Integer code, String message, Protocol.APIException exc ) {

        // Every failure, including the 500 code built for any Throwable in the job, ends with the
        // same toast.
        ProgressDialogHelper.hide();

        Toast.makeText( activity, R.string.my_devices_retrieve_error, Toast.LENGTH_LONG ).show();
    }


    public void on_get_device_list_success( final ArrayList<MigrationPackage.RestoreDevice> devices ) {

        ProgressDialogHelper.hide();

        // A null list and an empty list both mean there is nothing to offer.
        if( devices == null || devices.size() == 0 ) {
            Toast.makeText( activity, R.string.my_devices_no_devices, Toast.LENGTH_LONG ).show();
        }
        else {

            // prepare the array of display strings
            CharSequence items[] = new CharSequence[devices.size()];

            // One Calendar is reused for each device, and its time is reset on every pass.
            Calendar calendar = Calendar.getInstance();
            DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT );

            for( int i = 0, size = devices.size(); i < size; i += 1 ) {
                calendar.setTimeInMillis( devices.get( i ).timestamp );
                // Each entry shows the device name, then the medium date and short time in small
                // text on a second line. The name is inserted into the markup as it is.
                items[i] = Html.fromHtml( devices.get( i ).name + "<br/> <small>" + format.format( calendar.getTime() ) + "</small>" );
            }

            // build and show the dialog
            AlertDialog.Builder builder = DialogUtils.createBuilder( activity );
            builder.setTitle( R.string.my_devices );
            // which is the index into items, which matches the index in devices, so it picks the
            // device that was tapped.
            builder.setItems( items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {

                    // restore from the selected server device
                    confirmServerRestore( devices.get( which ).name, devices.get( which ).id );
                }
            } );

            builder.create().show();
        }
    }


    /**
     * Merge (positive) restores on top of the current data. Rewrite (neutral) clears the current
     * data first. Cancel does nothing.
     */
    private void confirmServerRestore( final String deviceName, final String deviceId ) {

        AlertDialog.Builder builder = DialogUtils.createBuilder( activity );
        builder.setTitle( R.string.restore_server_title )
                .setMessage( getResources().getString( R.string.restore_from_server_msg, deviceName ) )
                .setCancelable( true )
                .setPositiveButton( getText( R.string.restore_dialog_btn_merge ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        restoreFromServer( deviceId, false );
                    }
                } )
                .setNegativeButton( getText( R.string.cancel_btn ), null )
                .setNeutralButton( getText( R.string.restore_dialog_btn_rewrite ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        restoreFromServer( deviceId, true );
                    }
                } );

        builder.create().show();
    }


    private void restoreFromServer( String deviceId, boolean deleteCurrent ) {

        // Passing false makes every user-started restore attempt a local backup first.
        restoreServerData( deviceId, deleteCurrent, false );
    }


    /**
     * When the local backup fails, the user is asked whether to continue. A yes calls back here
     * with ignoreFAU3Detection true, which skips the backup step, so the prompt cannot repeat.
     */
    private void restoreServerData( String deviceId, final boolean deleteCurrentData, final boolean ignoreFAU3Detection ) {

        // back up the current data first; if that fails, ask the user whether to go on
        if( !ignoreFAU3Detection && !Backup.backupToStorage() ) {
            confirmSdRestoreFallback( deviceId, deleteCurrentData );
        }
        else {
            // The steps run in order: progress dialog, list reload, optional clear, then the job.
            // In rewrite mode the current data is cleared before the server responds.
            ProgressDialogHelper.show();

            // show the backup that was just created
            reloadBackupList();

            if( deleteCurrentData ) {
                new UserData().clear();
            }

            // deviceId is passed as an extra argument to start and arrives as the third parameter
            // of run. A false result from the server restore becomes a 500 APIException, which
            // routes to on_server_data_restore_failure.
            BackgroundWorker.start( "server_data_restore", this, new BackgroundJob() {
                public void run( BackgroundWorker worker, Intent intent, String deviceId ) throws Protocol.APIException {
                    if( Backup.restoreFromServer( deviceId ) ) {
                        worker.finish( intent );
                    }
                    else {
                        worker.fail( intent, new Protocol.APIException( "", 500 ) );
                    }
                }
            }, deviceId );
        }
    }


    private void confirmSdRestoreFallback( final String deviceId, final boolean deleteCurrentData ) {

        AlertDialog.Builder builder = DialogUtils.createBuilder( activity );
        // The message depends on whether storage permission is granted, so it can name a missing
        // permission as the reason the backup failed. deviceId is formatted into either text.
        builder.setMessage( getResources().getString( Permission.GROUP_STORAGE.isGranted() ? R.string.failure_to_sd_confirm
                : R.string.failure_to_sd_confirm_because_storage_permission, deviceId ) );

        builder.setTitle( R.string.restore_server_title )
                .setCancelable( true )
                .setPositiveButton( getText( R.string.yes_btn ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        restoreServerData( deviceId, deleteCurrentData, true );
                    }
                } )
                .setNegativeButton( getText( R.string.no_btn ), null ).create().show();
    }


    public void on_server_data_restore_failure( Integer code, String message, Protocol.APIException exc ) {

        // The progress dialog shown in restoreServerData is hidden before the failure toast
        // appears.
        ProgressDialogHelper.hide();

        Toast.makeText( activity, R.string.backup_restore_failure, Toast.LENGTH_LONG ).show();
    }


    public void on_server_data_restore_success() {

        // The restore is reported as a success, but the backup list is not reloaded here.
        ProgressDialogHelper.hide();

        Toast.makeText( activity, R.string.backup_restore_success_other_device, Toast.LENGTH_LONG ).show();
    }


    //
    //endregion background job callbacks
}

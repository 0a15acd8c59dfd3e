/*
 * Hosts a single dialpad fragment and passes activity and permission results on to shared
 * handlers. onCreate loads the dialpad's slide-in and slide-out animations and then calls
 * showDialpad(true). showDialpad either adds a new DialpadFragment or shows the one already
 * attached. onAttachFragment keeps a reference to any attached DialpadFragment, so showDialpad
 * reuses it instead of adding a second one. hideDialpad works on that same reference.
 */
package com.zentatix.android.everycallcontrol.ui.activities.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseCCAFragmentActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.dialpad.DialpadFragment;
import com.seltavio.cca.core.service.BackgroundWorker;

import unnamed.BaseViewModel;
import com.seltavio.cca.sys.permissions.Permission;
import unnamed.PermissionListener;

public class DialerActivity extends BaseCCAFragmentActivity< BaseViewModel > implements PermissionListener
{
	@Override
	public void init( )
	{
		layoutResId = R.layout.activity_dialer;
		// showDialpad adds the dialpad into this same container id.
		containerId = R.id.fragment_container;
	}

	@Override
	public void onViewModelReady( ) { }

	@Override
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// The superclass sees the result first, then BackgroundWorker gets it along with this
		// activity.
		BackgroundWorker.handleActivityResult( this, requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[ ] permissions, final int[ ] grantResults )
	{
		// Permission results reach Permission before the superclass sees them.
		Permission.onRequestPermissionsResult( requestCode, permissions, grantResults );

		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	/**
	 * Set on the first onResume and never cleared in this class, so after that onAttachFragment no
	 * longer hides the dialpad.
	 */
	public boolean resumed;

	@Override
	public void onResume( )
	{
		super.onResume( );
		resumed = true;
	}

	/**
	 * Once true, showDialpad returns at once, so its transaction runs at most once; nothing here
	 * resets it.
	 */
	public boolean dialpadAdded;

	@Override
	public void onAttachFragment( final Fragment fragment )
	{
		if ( fragment instanceof DialpadFragment )
		{
			dialpadFragment = ( DialpadFragment ) fragment;
			// an attached dialpad stays hidden until showDialpad has run
			if ( !dialpadAdded && !resumed )
			{
				final FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
				transaction.hide( dialpadFragment );
				transaction.commit( );
			}
		}
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		showAnimation = AnimationUtils.loadAnimation( this, R.anim.dialpad_slide_in_bottom );
		hideAnimation = AnimationUtils.loadAnimation( this, R.anim.dialpad_slide_out_bottom );
		// The dialpad is requested on every creation, with animation.
		showDialpad( true );
	}

	@Override
	public boolean onPermissionGranted( final Permission permissionType )
	{
		return false;
	}

	@Override
	public boolean onPermissionDenied( final Permission permissionType )
	{
		return false;
	}

	public DialpadFragment dialpadFragment;

	/**
	 * Adds the fragment with tag "DIALPAD_FRAGMENT" only when no DialpadFragment has attached yet;
	 * otherwise it un-hides the attached one. The animate flag is set on the fragment before the
	 * commit.
	 */
	public final void showDialpad( boolean animate )
	{
		if ( dialpadAdded )
			return;

		dialpadAdded = true;
		final FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
		if ( dialpadFragment == null )
		{
			dialpadFragment = new DialpadFragment( );
			transaction.add( containerId, dialpadFragment, "DIALPAD_FRAGMENT" );
		}
		else
		{
			transaction.show( dialpadFragment );
		}

		dialpadFragment.setAnimate( animate );
		transaction.commit( );
	}

	public void hideDialpad( )
	{
		// Needs dialpadFragment set and its view created. The animate flag given to showDialpad
		// picks between the slide-out animation and a direct slide fraction of 0.
		if ( dialpadFragment.shouldAnimate( ) )
		{
			dialpadFragment.getView( ).startAnimation( hideAnimation );
		}
		else
		{
			dialpadFragment.setSlideFraction( 0 );
		}
	}

	/**
	 * Both are loaded in onCreate before showDialpad runs.
	 */
	public Animation showAnimation, hideAnimation;
}

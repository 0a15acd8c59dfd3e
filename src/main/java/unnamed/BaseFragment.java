package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.BackAwareFragment;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.HelpOverlayViewContainer;
import com.zentatix.android.everycallcontrol.R;

/**
 * Base fragment of both UIs. It keeps the host activity and a main-thread handler, gives the
 * screen its nav bar (title, back, buttons, filter) and calls the hooks below; it receives the
 * bar's clicks and the outcome of the permission requests it makes.
 */
public abstract class BaseFragment extends ListFragment implements CCANavBar.Listener, PermissionListener, BackAwareFragment {

	/** The host activity, set from onAttach until onDetach. */
	public Activity activity;
	public final Handler handler = new Handler(Looper.getMainLooper());

	private static final String HELP_SHOWN_KEY = "help_shown:";

	private CCANavBar navBar;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		activity = (Activity) context;
	}

	@Override
	public void onDetach() {
		handler.removeCallbacksAndMessages(null);
		activity = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// ListFragment insists on a list; screens without one skip its setup.
		if (view instanceof ListView || view.findViewById(android.R.id.list) instanceof ListView) {
			super.onViewCreated(view, savedInstanceState);
		}
		if (isCloseable()) {
			navBar = findNavBar(view);
			if (navBar == null) {
				navBar = new CCANavBar(this);
			}
			navBar.setListener(this);
			setupToolbar();
		}
	}

	@Override
	public void onDestroyView() {
		navBar = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerNotifications();
		onActivated();
	}

	@Override
	public void onPause() {
		onDeactivated();
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			onDeactivated();
		} else {
			onActivated();
		}
	}

	private static CCANavBar findNavBar(View view) {
		if (view instanceof CCANavBar) {
			return (CCANavBar) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CCANavBar found = findNavBar(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// The nav bar

	/**
	 * The screen's nav bar; before the view exists, a bar that is not shown yet.
	 */
	public CCANavBar getNavBar() {
		if (navBar == null) {
			navBar = new CCANavBar(this);
			navBar.setListener(this);
		}
		return navBar;
	}

	/** The bar's toolbar, for the menus of the screens. */
	public Toolbar getToolbar() {
		return getNavBar().getToolbar();
	}

	/**
	 * Hook: fills the nav bar; runs once the view is created.
	 */
	public void setupToolbar() {
		getNavBar().apply();
	}

	/**
	 * Hook: false for screens without their own nav bar (pages of a pager, full-screen promos).
	 */
	public boolean isCloseable() {
		return true;
	}

	@Override
	public void onNavBarBack(CCANavBar.NavBarBtn button) {
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	/**
	 * The More button opens the screen's menu as a context menu where no popup is used.
	 */
	@Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getTag() == CCANavBar.NavBarBtn.BTN_MORE && navBar != null && navBar.getMenuRes() != 0) {
			requireActivity().getMenuInflater().inflate(navBar.getMenuRes(), menu);
		}
	}

	// State

	/**
	 * Hook: gives the arguments the screen is opened with their final form (defaults filled in).
	 */
	public Bundle buildArguments(@Nullable Bundle params) {
		return params;
	}

	/**
	 * The bundle to read the screen's state from: the saved state after a restart, else the
	 * arguments, else what the host kept for this screen (see shouldKeepState).
	 */
	@Nullable
	public Bundle restoreState(@Nullable Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return savedInstanceState;
		}
		if (getArguments() != null) {
			return getArguments();
		}
		if (shouldKeepState() && activity instanceof StateHost) {
			return ((StateHost) activity).getBundle(getClass().getName());
		}
		return null;
	}

	/**
	 * Hook: the parameters that the screen's analytics events carry, read from its arguments; none
	 * by default.
	 */
	@Nullable
	public Bundle getAnalyticsParams(@Nullable Bundle args) {
		return null;
	}

	/**
	 * Hook: true to have the host keep the screen's state when its view is dropped (tab switch).
	 */
	public boolean shouldKeepState() {
		return false;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (shouldKeepState() && activity instanceof StateHost) {
			((StateHost) activity).putBundle(getClass().getName(), new Bundle(outState));
		}
	}

	/**
	 * Hook: false keeps the screen when Back is pressed (asked before canGoBack).
	 */
	public boolean handleBackPressed() {
		return true;
	}

	/**
	 * Hook: false keeps the screen when Back is pressed.
	 */
	@Override
	public boolean canGoBack() {
		return true;
	}

	/**
	 * The view of the list row at the adapter position, or null while that row is not on screen.
	 */
	@Nullable
	public View getListItemView(int position) {
		ListView list = getListView();
		int index = position - list.getFirstVisiblePosition();
		return index >= 0 && index < list.getChildCount() ? list.getChildAt(index) : null;
	}

	/**
	 * Hook: registers the screen for the bus events it shows, on every resume; by default a screen
	 * listens to none.
	 */
	public void registerNotifications() {
	}

	/** Hook: the screen came to the front. */
	public void onActivated() {
		if (navBar != null) {
			navBar.apply();
		}
	}

	/** Hook: the screen left the front. */
	public void onDeactivated() {
		if (activity != null && getView() != null) {
			DialogUtils.hideKeyboard(activity, getView());
		}
	}

	// Permissions

	/**
	 * Hook: a permission request of this screen was answered, whatever the answer.
	 */
	public void onPermissionChecked() {
		if (navBar != null) {
			navBar.apply();
		}
	}

	@Override
	public boolean onPermissionGranted(Permission permission) {
		onPermissionChecked();
		return false;
	}

	@Override
	public boolean onPermissionDenied(Permission permission) {
		onPermissionChecked();
		return false;
	}

	@Override
	public boolean onPermissionRationale(Permission permission) {
		onPermissionChecked();
		return false;
	}

	// Help overlay

	/**
	 * Shows the screen's help over the activity, in its help_overlay_container.
	 */
	public void showHelp() {
		HelpOverlayViewContainer container = activity == null ? null : (HelpOverlayViewContainer) activity.findViewById(R.id.help_overlay_container);
		if (container == null) {
			return;
		}
		container.reset();
		onShowHelp(container);
		container.setVisibility(View.VISIBLE);
		Preferences.getStore().edit().putBoolean(HELP_SHOWN_KEY + getClass().getName(), true).apply();
	}

	/**
	 * True until the screen's help has been shown once, so it can open by itself the first time.
	 */
	public boolean shouldShowHelp() {
		return !Preferences.getStore().getBoolean(HELP_SHOWN_KEY + getClass().getName(), false);
	}

	public boolean isHelpShown() {
		View container = activity == null ? null : activity.findViewById(R.id.help_overlay_container);
		return container != null && container.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hook: adds the screen's help pages to the container.
	 */
	public void onShowHelp(HelpOverlayViewContainer container) {
		container.setHelpCode(HelpOverlayViewContainer.HELP_SCREEN);
	}
}

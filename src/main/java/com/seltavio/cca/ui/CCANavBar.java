package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zentatix.android.everycallcontrol.R;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * The title bar of a screen: title or filter, back button, the screen's buttons (views tagged with
 * their NavBarBtn) and a progress spinner. The setters keep the state and apply() puts it on the
 * views. Clicks go to the listener, usually the screen itself.
 */
public class CCANavBar extends FrameLayout implements View.OnClickListener {

	public enum NavBarBtn {
		BTN_BACK(android.R.drawable.ic_menu_revert, R.string.nav_back),
		BTN_CUSTOM(0, 0),
		BTN_PLUS(android.R.drawable.ic_menu_add, R.string.nav_add),
		BTN_MORE(android.R.drawable.ic_menu_more, R.string.nav_more),
		BTN_LOOKUP(android.R.drawable.ic_menu_search, R.string.nav_lookup),
		BTN_FAVORITE(android.R.drawable.btn_star_big_off, R.string.nav_favorites),
		BTN_BLOCK(android.R.drawable.ic_menu_close_clear_cancel, R.string.nav_block),
		BTN_BACKUP(android.R.drawable.ic_menu_save, R.string.nav_backup);

		public final int iconRes;
		@StringRes
		public final int labelRes;

		NavBarBtn(int iconRes, @StringRes int labelRes) {
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}
	}

	public enum NavBarToggler {
		TGL_PHONE_STAR
	}

	/**
	 * Callbacks of the bar; each has an empty default.
	 */
	public interface Listener {
		default void onNavBarButton(NavBarBtn button) {
		}

		default void onNavBarBack(NavBarBtn button) {
		}

		default void onNavBarToggler(NavBarToggler toggler, boolean isOn) {
		}

		/**
		 * @param byUser false when the filter was selected by the code
		 */
		default void onFilterChanged(Object option, boolean byUser) {
		}
	}

	private Toolbar toolbar;
	private CCANavBarFilter filter;
	private LinearLayout actions;
	private ProgressBar progress;
	private final EnumMap<NavBarBtn, View> buttonViews = new EnumMap<>(NavBarBtn.class);

	private Listener listener;
	private CharSequence title = "";
	private boolean titleShown = true;
	private boolean filterShown;
	private boolean backShown;
	private View.OnClickListener backAction;
	private final EnumSet<NavBarBtn> buttons = EnumSet.noneOf(NavBarBtn.class);
	@MenuRes
	private int menuRes;
	private String customLabel;
	private boolean progressShown;
	private boolean actionsShown = true;

	public CCANavBar(Context context) {
		super(context);
		init();
	}

	public CCANavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * A bar for the fragment's view: it goes on top of a vertical LinearLayout, over the top edge
	 * of any other layout. The fragment is the listener when it is one.
	 */
	public CCANavBar(Fragment fragment) {
		super(fragment.requireContext());
		init();
		if (fragment instanceof Listener) {
			listener = (Listener) fragment;
		}
		View root = fragment.getView();
		if (root instanceof ViewGroup) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL) {
				((ViewGroup) root).addView(this, 0, params);
			} else {
				((ViewGroup) root).addView(this, params);
			}
		}
	}

	private void init() {
		toolbar = new Toolbar(getContext());
		addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		filter = new CCANavBarFilter(getContext());
		filter.setNavBar(this);
		filter.setVisibility(View.GONE);
		toolbar.addView(filter, new Toolbar.LayoutParams(Gravity.START | Gravity.CENTER_VERTICAL));
		actions = new LinearLayout(getContext());
		actions.setOrientation(LinearLayout.HORIZONTAL);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.addView(actions, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
		progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		actions.addView(progress);
		toolbar.setNavigationOnClickListener(v -> {
			if (backAction != null) {
				backAction.onClick(v);
			} else if (listener != null) {
				listener.onNavBarBack(NavBarBtn.BTN_BACK);
			}
		});
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public CCANavBar setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	Listener getListener() {
		return listener;
	}

	public CCANavBar setTitle(@StringRes int titleRes) {
		return setTitle(getContext().getText(titleRes));
	}

	public CCANavBar setTitle(CharSequence title) {
		this.title = title == null ? "" : title;
		apply();
		return this;
	}

	/**
	 * Shows the title where the filter was.
	 */
	public CCANavBar showTitle() {
		titleShown = true;
		apply();
		return this;
	}

	public CCANavBar showBackButton() {
		backShown = true;
		apply();
		return this;
	}

	/**
	 * Title and a back button that runs the given action instead of the listener's.
	 */
	public CCANavBar showTitleWithBack(String title, View.OnClickListener backAction) {
		this.backAction = backAction;
		this.backShown = true;
		this.titleShown = true;
		return setTitle(title);
	}

	/**
	 * @param menuRes the menu of the More button, for screens that open it as a context menu
	 */
	public CCANavBar setButtons(EnumSet<NavBarBtn> buttons, @MenuRes int menuRes) {
		this.buttons.clear();
		this.buttons.addAll(buttons);
		this.menuRes = menuRes;
		apply();
		return this;
	}

	public CCANavBar setButtons(EnumSet<NavBarBtn> buttons) {
		return setButtons(buttons, 0);
	}

	/**
	 * A text button (BTN_CUSTOM) with the label.
	 */
	public CCANavBar addItem(String label) {
		customLabel = label;
		buttons.add(NavBarBtn.BTN_CUSTOM);
		apply();
		return this;
	}

	public void clearButtons() {
		buttons.clear();
		customLabel = null;
		menuRes = 0;
		apply();
	}

	public boolean hasButton(NavBarBtn button) {
		return buttons.contains(button);
	}

	/**
	 * @return the button's view, or null when the bar does not show it
	 */
	public View getButton(NavBarBtn button) {
		return buttonViews.get(button);
	}

	@MenuRes
	public int getMenuRes() {
		return menuRes;
	}

	/**
	 * The filter: once it has options it takes the title's place, until showTitle().
	 */
	public CCANavBarFilter getFilterView() {
		return filter;
	}

	void onFilterOptionAdded() {
		titleShown = false;
		apply();
	}

	public void setProgress(boolean shown) {
		progressShown = shown;
		apply();
	}

	public void hideActions() {
		actionsShown = false;
		apply();
	}

	public void showActions() {
		actionsShown = true;
		apply();
	}

	/**
	 * Puts the state on the views.
	 */
	public void apply() {
		boolean shown = !titleShown && filter.getChildCount() > 0;
		// A screen may hide its filter itself (setVisibility); it stays so until the bar's state changes.
		if (shown != filterShown) {
			filterShown = shown;
			filter.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
		toolbar.setTitle(filter.getVisibility() == View.VISIBLE ? "" : title);
		if (backShown) {
			toolbar.setNavigationIcon(NavBarBtn.BTN_BACK.iconRes);
			toolbar.setNavigationContentDescription(NavBarBtn.BTN_BACK.labelRes);
		} else {
			toolbar.setNavigationIcon(null);
		}
		progress.setVisibility(progressShown ? View.VISIBLE : View.GONE);
		for (View view : buttonViews.values()) {
			actions.removeView(view);
		}
		buttonViews.clear();
		for (NavBarBtn button : buttons) {
			View view;
			if (button == NavBarBtn.BTN_CUSTOM) {
				Button text = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
				text.setText(customLabel);
				view = text;
			} else {
				ImageButton image = new ImageButton(getContext(), null, android.R.attr.borderlessButtonStyle);
				image.setImageResource(button.iconRes);
				image.setContentDescription(getContext().getString(button.labelRes));
				view = image;
			}
			view.setTag(button);
			view.setOnClickListener(this);
			if (button == NavBarBtn.BTN_MORE && listener instanceof Fragment) {
				((Fragment) listener).registerForContextMenu(view);
			}
			view.setVisibility(actionsShown ? View.VISIBLE : View.GONE);
			actions.addView(view);
			buttonViews.put(button, view);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null && v.getTag() instanceof NavBarBtn) {
			listener.onNavBarButton((NavBarBtn) v.getTag());
		}
	}
}

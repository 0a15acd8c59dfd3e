/*
 * Home-screen widget provider that shows the do-not-disturb status and routes button taps to
 * CCAService. onUpdate builds the whole layout, gives each button a PendingIntent whose extra
 * names a page, and fills in the DnD text. updateAllWidgets rebuilds only the DnD text and sends
 * it to every placed instance as a partial update, which leaves the click intents in place.
 */
package com.seltavio.cca.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.data.DnD;

public class CallControlWidget extends AppWidgetProvider {

	/**
	 * Static, so it needs only a Context; the partial update merges the new texts into the
	 * existing views of each instance.
	 */
	public static void updateAllWidgets(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context.getPackageName()
				, CallControlWidget.class.getName());
		int[] widgetIds = widgetManager.getAppWidgetIds(thisWidget);

		RemoteViews remoteViews = new
				RemoteViews(context.getPackageName(), R.layout.widget_actions_schedule);
		updateDndText(context, remoteViews);
		widgetManager.partiallyUpdateAppWidget(widgetIds, remoteViews);
	}

	protected static void updateDndText(Context context, RemoteViews remoteViews) {

		// Builds a comma-separated list of what DnD lets through; the trailing ", " is cut off,
		// and an empty list shows the none string instead.
		String options = "";
		if (DnD.isAllowedExplicitly()) {
			options += context.getString(R.string.explicity_allowed_text) + ", ";
		}
		if (DnD.isGroupsAllowed()) {
			options += context.getString(R.string.explicity_groups) + ", ";
		}
		if (DnD.isContactsAllowed()) {
			options += context.getString(R.string.contacts) + ", ";
		}
		if (TextUtils.isEmpty(options)) {
			options = context.getString(R.string.explicity_none);
		} else {
			options = options.substring(0, options.length() - 2);
		}
		final String on_off = context.getString(DnD.isEnabled() ? R
				.string.is_on : R.string.is_off);

		remoteViews.setTextViewText(R.id.tv_item, context.getString(R.string
				.more_dnd));
		remoteViews.setTextViewText(R.id.tv_item_on_off, on_off);

		// The description line appears only while DnD is on.
		if (DnD.isEnabled()) {
			remoteViews.setTextViewText(R.id.tv_item_desc, options);
			remoteViews.setViewVisibility(R.id.tv_item_desc, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.tv_item_desc, View.GONE);
		}
	}

	private void setButtonIntent(Context context, RemoteViews remoteViews
			, int viewId) {
		// Targets the service, tagged with the widget update action and the service's widget
		// category.
		Intent intent = new Intent(context, CCAService.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.addCategory(CCAService.WIDGET_CATEGORY);
		// the extra tells the service which page to open for the tapped button
		switch (viewId) {
			// Both schedule views open page 5; a view that is not in the switch gets no page
			// extra.
			case R.id.widget_schedule_button:
			case R.id.widget_schedule_indicator_text:
				intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, 5);
				break;
			case R.id.widget_blacklist_button:
				intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, 2);
				break;
			case R.id.widget_whitelist_button:
				intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, 3);
				break;
			case R.id.widget_recent_calls:
				intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, 0);
				break;
			case R.id.widget_recent_messages:
				intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, 1);
				break;
			case R.id.widget_report_call_button:
				intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, 4);
				break;
		}
		// Using viewId as the request code keeps each button's PendingIntent separate; extras are
		// not part of intent matching, so a shared code would let FLAG_UPDATE_CURRENT overwrite
		// the page extras of earlier buttons.
		remoteViews.setOnClickPendingIntent(viewId, PendingIntent.getService
				(context, viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager widgetManager
			, int[] widgetIds) {

		RemoteViews remoteViews = new
				RemoteViews(context.getPackageName(), R.layout.widget_actions_schedule);
		setButtonIntent(context, remoteViews, R.id.widget_schedule_button);
		setButtonIntent(context, remoteViews, R.id.widget_schedule_indicator_text);
		updateDndText(context, remoteViews);
		setButtonIntent(context, remoteViews, R.id.widget_blacklist_button);
		setButtonIntent(context, remoteViews, R.id.widget_whitelist_button);
		setButtonIntent(context, remoteViews, R.id.widget_recent_calls);
		setButtonIntent(context, remoteViews, R.id.widget_recent_messages);
		setButtonIntent(context, remoteViews, R.id.widget_report_call_button);
		// Replaces the full layout of every listed instance.
		widgetManager.updateAppWidget(widgetIds, remoteViews);
	}
}

package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The messaging apps this app can share its blocking data with, each with its state: to install,
 * sharing on, or sharing off. A tap on a row goes to the screen's click listener.
 */
public class DatashareAdapter extends BaseAdapter {

	private final Context context;
	private final View.OnClickListener listener;
	private final List<MessageAppInfo> apps = new ArrayList<>();

	public DatashareAdapter(Context context, View.OnClickListener listener) {
		this.context = context;
		this.listener = listener;
		for (String packageName : MessageAppInfo.SUPPORTED_PACKAGES)
			apps.add(MessageAppInfo.find(packageName));
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public MessageAppInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The text of an app's state.
	 */
	public static int getStateRes(MessageAppInfo app) {
		if (!app.isInstalled())
			return R.string.datashare_state_install;
		return app.isEnabled() ? R.string.datashare_state_on : R.string.datashare_state_off;
	}

	/**
	 * The app's name as installed, or its package name while it is not.
	 */
	public String getAppName(MessageAppInfo app) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(app.getPackageName(), 0);
			return String.valueOf(pm.getApplicationLabel(info));
		} catch (PackageManager.NameNotFoundException e) {
			return app.getPackageName();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.screens_datashare_row, parent, false);
		MessageAppInfo app = getItem(position);
		((TextView) view.findViewById(R.id.screens_datashare_name)).setText(getAppName(app));
		((TextView) view.findViewById(R.id.screens_datashare_state)).setText(getStateRes(app));
		view.setOnClickListener(listener);
		return view;
	}
}

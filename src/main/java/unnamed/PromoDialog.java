/*
 * Shows a promotional dialog: a list of feature lines read from a string array, a formatted title
 * and two buttons. In onCreate the layout is inflated, the list gets a PromoListAdapter and is
 * then stretched to the full height of its rows by fitListViewHeight, and the window is made
 * transparent and centred. Both buttons route to onClick, which opens the purchases screen only
 * for the upgrade button and always dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAService;

public class PromoDialog extends Dialog implements View.OnClickListener
{

    public PromoDialog(@NonNull Context context, int themeResId)
    {
        super(context, themeResId);
    }

    /**
     * Sets the list's layout height to the sum of every row's measured height plus the dividers
     * between rows, so the list shows all rows at once instead of scrolling within its own bounds;
     * with no adapter the height is left unchanged.
     */
    public static void fitListViewHeight(ListView list_view)
    {
        ListAdapter adapter = list_view.getAdapter();
        if (adapter == null)
            return;

        // Mode 0 is MeasureSpec.UNSPECIFIED, so rows are measured unconstrained in width and
        // report their natural height.
        int desired_width = View.MeasureSpec.makeMeasureSpec(list_view.getWidth(), 0);
        int total_height = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // The previous row is offered as convertView; PromoListAdapter ignores it and inflates
            // a fresh row for each position.
            view = adapter.getView(i, view, list_view);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desired_width, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desired_width, View.MeasureSpec.UNSPECIFIED);
            total_height += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list_view.getLayoutParams();
        // Only count minus one dividers sit between rows; for example, three rows of 48 px with a
        // 2 px divider give 144 + 4 = 148 px.
        params.height = total_height + (list_view.getDividerHeight() * (adapter.getCount() - 1));
        list_view.setLayoutParams(params);
    }

    @Override
    public void onClick(View v)
    {
        // Cancel does nothing extra, and any other id falls through as well; every click reaches
        // dismiss() below.
        switch (v.getId())
        {
            case R.id.promo_cancel_btn:
                break;
            case R.id.promo_upgrade_btn:
                final Intent intent = new Intent(getContext(), MainActivity.class);
                intent.addCategory(CCAService.CATEGORY_PURCHASES);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the dialog's context
                // is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_promo_popup);

        final Context context = getContext();
        ListView list_view = (ListView) findViewById(R.id.promo_popup_list);
        list_view.setAdapter(new PromoListAdapter(context, context.getResources().getStringArray(R.array.dialog_promo_popup_list)));
        // Runs right after the adapter is set, so the height is fixed before the dialog is first
        // shown.
        fitListViewHeight(list_view);

        final Window window = getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        ((TextView) findViewById(R.id.dialog_promo_popup_title)).setText(Html.fromHtml(context.getResources().getString(R.string.dialog_promo_popup_title)));

        ((ScrollView) findViewById(R.id.dialog_promo_scroll_view)).smoothScrollTo(0, 0);

        // The dialog itself is the listener, so onClick decides by view id.
        findViewById(R.id.promo_cancel_btn).setOnClickListener(this);
        findViewById(R.id.promo_upgrade_btn).setOnClickListener(this);

        super.onCreate(savedInstanceState);
    }

    /**
     * Builds one row per string in the array, each with the string as its text and an icon tinted
     * with the promo list icon colour.
     */
    class PromoListAdapter extends ArrayAdapter<String>
    {
        private final Context context;
        private final String[] items;


        PromoListAdapter(Context context, String[] items)
        {
            // The resource id -1 is never used for inflation because getView is overridden and
            // inflates its own row layout.
            super(context, -1, items);
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false keeps the row's layout params without
            // adding it to the list.
            final View rowView = inflater.inflate(R.layout.promo_popup_list_item, parent, false);
            final TextView text_view = (TextView) rowView.findViewById(R.id.promo_info_text);
            text_view.setText(items[position]);
            final ImageView promo_icon = (ImageView) rowView.findViewById(R.id.promo_info_icon);
            promo_icon.setColorFilter(getContext().getResources().getColor(R.color.promo_popup_list_item_icon_color));
            return rowView;
        }
    }
}

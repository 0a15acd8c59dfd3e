/*
 * Displays one statistic as a value above a label, with the inputs carried in the fragment's
 * arguments bundle. One factory takes a fixed label string; the other leaves the label empty and
 * gives an HTML string resource plus a text style. onCreate copies the arguments into fields, and
 * onCreateView inflates the layout and picks the label: an empty label means the HTML resource is
 * formatted with the caller limit from the community stats preference.
 */
package unnamed;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class StatsFragment extends Fragment
{

    /**
     * Null when no value was supplied, which hides the value view.
     */
    private String valueText;
    private String labelText;
    /**
     * Resource id of a format string taking one argument; 0 when the plain-label factory was used.
     */
    private int htmlLabelRes;
    private int styleRes;

    public static StatsFragment newInstance(String value, int label, int style)
    {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putString("value", value);
        args.putInt("htmllabel", label);
        // The empty label is what later selects the HTML branch in onCreateView.
        args.putString("label", "");
        args.putInt("style", style);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No HTML label or style is stored, so both read back as 0 and no text appearance is applied.
     */
    public static StatsFragment newInstance(String value, String label)
    {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putString("value", value);
        args.putString("label", label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        valueText = getArguments().getString("value");
        labelText = getArguments().getString("label");
        htmlLabelRes = getArguments().getInt("htmllabel", 0);
        styleRes = getArguments().getInt("style", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.current_stats, container, false);
        // When valueText is null the view is hidden, so the "null" text set on the next line is
        // never visible.
        rootView.findViewById(R.id.value).setVisibility((valueText == null) ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.value)).setText(String.valueOf(valueText));
        TextView label_view = (TextView) rootView.findViewById(R.id.stat_label);

        CharSequence label;
        if (labelText.isEmpty())
        {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            // Used only if reading the preference throws; if the JSON parses but lacks the key,
            // optLong yields 0 instead.
            long limit = 3000000L;
            try {
                limit = new JSONObject(Preferences.Option.COMMUNITY_STATS.getString()).optLong("max_values_of_callers");
            } catch (Throwable t) {
                // keep the default limit
            }
            // For example, a limit of 3000000 in a US English locale is inserted as "3,000,000".
            label = Html.fromHtml(getContext().getResources().getString(htmlLabelRes, nf.format(limit)));
        } else
        {
            label = String.valueOf(labelText);
        }
        label_view.setText(label);
        // Style 0 means none was given, which is the case for the plain-label factory.
        if (styleRes > 0)
        {
            label_view.setTextAppearance(getContext(), styleRes);
            label_view.setGravity(Gravity.CENTER);
        }

        return rootView;
    }
}

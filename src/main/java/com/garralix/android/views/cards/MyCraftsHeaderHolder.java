/*
 * Shows a plain section title in the crafts list, from a header JSON item that createHeaderJson
 * builds with type "header" and the given title. The divider is hidden, and the title gets the
 * same inset padding on all four sides.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

public class MyCraftsHeaderHolder extends BaseExploreHolder {
    private TextView titleView;
    private View divider;

    public static MyCraftsHeaderHolder create(ViewGroup parent) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_my_crafts_header, parent, false);
        return new MyCraftsHeaderHolder(itemView);
    }

    /**
     * The object is created before the puts, so if one of them throws, the failure is logged and a
     * non-null object is still returned, possibly missing fields.
     */
    public static JSONObject createHeaderJson(String title) {
        JSONObject headerJson = null;
        try {
            headerJson = new JSONObject();
            headerJson.put("type", "header");
            headerJson.put("title", title);

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return headerJson;
    }

    public MyCraftsHeaderHolder(View itemView) {
        super(itemView);

        this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
        this.divider = itemView.findViewById(R.id.divider);
        divider.setVisibility(View.GONE);
        int insetSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
        titleView.setPadding(insetSpacing, insetSpacing, insetSpacing, insetSpacing);
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener) {
        // A missing title shows as empty text, since optString returns an empty string.
        titleView.setText(item.optString("title"));
    }

}

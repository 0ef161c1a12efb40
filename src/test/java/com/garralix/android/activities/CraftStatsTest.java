package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertTrue;

/**
 * Craft statistics: the author opens the statistics of a craft that was viewed, and the
 * chart shows its views as bars.
 */
public class CraftStatsTest extends AppTestBase {

    @Test
    public void authorSeesTheViewsOfHerCraft() throws Exception {
        signIn("maria");
        JSONObject craft = api("/api/search/query.json", "q", "lemon tart").getJSONObject("result").getJSONArray("list").getJSONObject(0);
        // the craft is opened twice, as the craft screen reports it
        for (int i = 0; i < 2; i++) {
            ApiHelper.post("/api/item/view.json", "craftRootId", craft.getLong("rootId"), "craftItemId", craft.getLong("id")).loadResponse();
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StatsPageActivity.start(host, craft);
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        Activity stats = Robolectric.buildActivity(StatsPageActivity.class, intent).setup().get();
        BarChart chart = stats.findViewById(R.id.section_stats_chart);
        // the sample bars give way to the server's counts
        assertTrue(waitFor(() -> views(chart) == 2f));
    }

    /** The views the chart's bars add up to. */
    private static float views(BarChart chart) {
        float sum = 0;
        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < bars.getEntryCount(); i++) {
            sum += bars.getEntryForIndex(i).getY();
        }
        return sum;
    }
}

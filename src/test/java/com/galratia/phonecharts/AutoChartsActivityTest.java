/*
 * Robolectric tests of the Auto Charts screen: each test loads a CSV through the load screen, taps
 * its Auto Charts option and drives the started activity with Next, Previous and taps on the
 * chart. The combinations are computed in the background, so helpers wait for the counter text
 * before reading anything. The tests check the order of generated chart titles, table toggling,
 * that the position survives recreation and saved-state parceling, and the toast shown when
 * nothing can be charted.
 */
package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoChartsActivityTest {
    /**
     * One text, one currency, one whole-number and one US-date column, which the first test
     * expects to yield five combinations: a count, two histograms, a monthly trend and a
     * correlation.
     */
    private static final String[] CSV = {
            "city,price,quantity,date",
            "A,$10.00,1,01/15/2020",
            "B,$21.00,2,01/20/2020",
            "A,$29.00,3,03/02/2020",
            "C,$41.00,4,03/09/2020"};

    private static AutoChartsActivity open(String... csv) throws Exception {
        LoadActivity load = TestSupport.load(TestSupport.writeCsv(csv));
        load.autoChartsText.performClick();
        final AutoChartsActivity auto = TestSupport.started(load, AutoChartsActivity.class);
        // Waiting on either condition lets this helper also serve data sets with no combination,
        // where the activity closes instead of filling the counter.
        TestSupport.waitFor(() -> auto.countText.length() > 0 || auto.isFinishing());
        return auto;
    }

    /**
     * Joins title and counter, e.g. "Count of city [1 / 5]", so one assertion checks both.
     */
    private static String shown(AutoChartsActivity auto) {
        return auto.titleEditText.getText() + " [" + auto.countText.getText() + "]";
    }

    /** The titles of all combinations, read by pressing Next from the first one. */
    private static List<String> titles(AutoChartsActivity auto) {
        List<String> titles = new ArrayList<>();
        titles.add(auto.titleEditText.getText().toString());
        // Starts at 1 because the first title was read before any press; each press moves one
        // step, so the list ends on the last combination.
        for (int x = 1; x < auto.chart_combinations.size(); x++) {
            auto.nextButton.performClick();
            titles.add(auto.titleEditText.getText().toString());
        }
        return titles;
    }

    @Test
    public void opensOnFirstCombinationAndStepsToEitherEnd() throws Exception {
        AutoChartsActivity auto = open(CSV);

        assertEquals("Count of city [1 / 5]", shown(auto));
        assertTrue(auto.chartLayout.getChildAt(0) instanceof XYPlot);

        // Previous on the first combination and Next on the last leave the position unchanged, as
        // the assertions around them show.
        auto.previousButton.performClick();
        assertEquals("Count of city [1 / 5]", shown(auto));
        auto.nextButton.performClick();
        assertEquals("Histogram of price [2 / 5]", shown(auto));
        auto.nextButton.performClick();
        auto.nextButton.performClick();
        assertEquals("date by Month [4 / 5]", shown(auto));
        auto.nextButton.performClick();
        assertEquals("100% Linear Correlation [5 / 5]", shown(auto));
        auto.nextButton.performClick();
        assertEquals("100% Linear Correlation [5 / 5]", shown(auto));
        auto.previousButton.performClick();
        assertEquals("date by Month [4 / 5]", shown(auto));
    }

    @Test
    public void tappingChartTogglesTableExceptForScatterplot() throws Exception {
        AutoChartsActivity auto = open(CSV);
        auto.nextButton.performClick();
        auto.nextButton.performClick();
        auto.nextButton.performClick();

        auto.chartLayout.performClick();
        // The middle month has no rows but still appears with 0, so the monthly table fills gaps
        // between the first and last month.
        assertEquals(Arrays.asList("Jan 2020=2", "Feb 2020=0", "Mar 2020=2"), TestSupport.tableRows(auto.chartLayout));
        auto.chartLayout.performClick();
        assertTrue(auto.chartLayout.getChildAt(0) instanceof XYPlot);

        // The fifth combination is the correlation scatterplot, whose tap leaves the plot in
        // place.
        auto.nextButton.performClick();
        auto.chartLayout.performClick();
        assertTrue(auto.chartLayout.getChildAt(0) instanceof XYPlot);
    }

    @Test
    public void recreatingKeepsCombinationsAndPosition() throws Exception {
        LoadActivity load = TestSupport.load(TestSupport.writeCsv(CSV));
        load.autoChartsText.performClick();
        ActivityController<AutoChartsActivity> controller = TestSupport.starting(load, AutoChartsActivity.class).setup();
        TestSupport.waitFor(() -> controller.get().countText.length() > 0);
        controller.get().nextButton.performClick();

        controller.recreate();

        assertEquals("Histogram of price [2 / 5]", shown(controller.get()));
        controller.get().nextButton.performClick();
        assertEquals("Histogram of quantity [3 / 5]", shown(controller.get()));

        // The saved Bundle goes through a Parcel into a fresh activity built without the load
        // screen's intent, and that activity must still show the third of five combinations.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        AutoChartsActivity restored = Robolectric.buildActivity(AutoChartsActivity.class)
                .setup(parcel.readBundle(AutoChartsActivity.class.getClassLoader())).get();
        assertEquals("Histogram of quantity [3 / 5]", shown(restored));
    }

    @Test
    public void recreatingWhileAnalyzingAnalyzesAgain() throws Exception {
        LoadActivity load = TestSupport.load(TestSupport.writeCsv(CSV));
        // The paused executor holds the background analysis so recreate happens before it runs;
        // the new activity must still reach the first combination once the queued work runs.
        PausedExecutorService analysis = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(analysis);
        load.autoChartsText.performClick();
        ActivityController<AutoChartsActivity> controller = TestSupport.starting(load, AutoChartsActivity.class).setup();

        controller.recreate();
        analysis.runAll();

        TestSupport.waitFor(() -> controller.get().countText.length() > 0);
        assertEquals("Count of city [1 / 5]", shown(controller.get()));
    }

    @Test
    public void dataWithoutAnyCombinationOrRowSaysSoAndCloses() throws Exception {
        // A single column whose values are a, b and c, and a header-only file, are both expected
        // to give no combination.
        for (String[] csv : new String[][]{{"name", "a", "b", "c"}, {"name,amount"}}) {
            AutoChartsActivity auto = open(csv);

            assertEquals("Auto Charts was not able to create any charts from this data set", ShadowToast.getTextOfLatestToast());
            assertTrue(auto.isFinishing());
        }
    }

    @Test
    public void combinationRulesFollowFirstRowTypeDistinctCountsAndCorrelation() throws Exception {
        List<String> csv = new ArrayList<>();
        csv.add("mixed,unique,few,many,x,noise");
        // The noise column repeats 5, 1, 4, 1, 5, so it is numeric with only three distinct values
        // and is expected to get both a histogram and a count.
        String[] noise = {"5", "1", "4", "1", "5"};
        for (int x = 0; x < 102; x++) {
            // Row 0 makes mixed start with "1" while later rows hold z0 to z2; unique has 102
            // distinct values, few 99 (f0 to f98), many 101 (m0 to m100), and x runs 0 to 101.
            csv.add((x == 0 ? "1" : "z" + x % 3) + ",u" + x + ",f" + x % 99 + ",m" + x % 101 + "," + x + "," + noise[x % 5]);
        }

        AutoChartsActivity auto = open(csv.toArray(new String[0]));

        // A numeric first row gives a histogram even to the mostly text column; counts appear for
        // few (99 distinct) but not for many (101) or unique, and no correlation title appears.
        assertEquals(Arrays.asList("Histogram of mixed", "Count of mixed", "Count of few",
                "Histogram of x", "Histogram of noise", "Count of noise"), titles(auto));
    }
}

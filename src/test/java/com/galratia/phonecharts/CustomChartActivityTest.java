/*
 * Robolectric tests of the Custom Chart screen over a six-row CSV loaded before each test. A field
 * picked on the load screen opens that field's default chart, option lists switch to other chart
 * kinds, and checkbox filters narrow the rows. Chart contents are read by tapping the chart to
 * show its table and tapping again to bring the plot back. Aggregates are chosen by list position,
 * and the tests tie 1 to SUM, 2 to AVG and 4 to MAX.
 */
package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomChartActivityTest {
    /**
     * Column positions in the CSV header, used both for the Pick A Field list and for the filter
     * field spinner.
     */
    private static final int CITY = 0, PRICE = 1, QUANTITY = 2, DATE = 3;
    private LoadActivity load;

    @Before
    public void loadData() throws Exception {
        load = TestSupport.load(TestSupport.writeCsv(
                "city,price,quantity,date",
                "A,$10.00,1,01/15/2020",
                "B,$20.00,2,01/20/2020",
                "A,$30.00,3,03/02/2020",
                "O'Neil,$50.00,5,03/09/2020",
                "A,$60.00,6,01/25/2020",
                "B,$70.00,7,03/20/2020"));
    }

    /** Presses Custom Chart on the load screen and picks the field from its "Pick A Field" list. */
    private ActivityController<CustomChartActivity> pickField(int field) {
        load.customChartText.performClick();
        TestSupport.pick(field);
        return TestSupport.starting(load, CustomChartActivity.class).setup();
    }

    private CustomChartActivity open(int field) {
        return pickField(field).get();
    }

    private static String title(CustomChartActivity chart) {
        return chart.titleEditText.getText().toString();
    }

    private static List<String> table(CustomChartActivity chart) {
        // Tapped twice so the table can be read and the chart comes back, leaving later steps on
        // the plot.
        chart.chartLayout.performClick();
        List<String> rows = TestSupport.tableRows(chart.chartLayout);
        chart.chartLayout.performClick();
        return rows;
    }

    private static void clickOption(LinearLayout options, String field, int aggregate) {
        for (int x = 0; x < options.getChildCount(); x++) {
            TextView option = (TextView) options.getChildAt(x);
            if (option.getText().toString().equals(field)) {
                option.performClick();
            }
        }
        // A negative aggregate skips the pick; the test passes it for the scatterplot option,
        // where no aggregate is chosen.
        if (aggregate >= 0) {
            TestSupport.pick(aggregate);
        }
    }

    private static void filter(CustomChartActivity chart, int field, String... values) {
        chart.fieldSpinner.setSelection(field);
        // Idling the main looper delivers the spinner selection, so the chosen field's checkboxes
        // are built before they are ticked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int x = 0; x < chart.valuesLinLayout.getChildCount(); x++) {
            CheckBox box = (CheckBox) chart.valuesLinLayout.getChildAt(x);
            box.setChecked(Arrays.asList(values).contains(box.getText().toString()));
        }
        chart.findViewById(R.id.addFilterButton).performClick();
    }

    private static List<String> filters(CustomChartActivity chart) {
        return TestSupport.texts(chart.filtersLinLayout);
    }

    private static int visibility(CustomChartActivity chart, int... ids) {
        int shown = 0;
        for (int id : ids) {
            // Packs one bit per id with the first id highest, so for the four headings 0b0100
            // means only the second (Pareto) is visible.
            shown = shown * 2 + (chart.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return shown;
    }

    @Test
    public void pickedFieldOpensDefaultChartForItsType() throws Exception {
        int[] headings = {R.id.histogramText, R.id.paretoByText, R.id.scatterPlotWithText, R.id.trendByText};

        CustomChartActivity chart = open(CITY);
        assertEquals("COUNT of city", title(chart));
        assertTrue(chart.chartLayout.getChildAt(0) instanceof XYPlot);
        assertEquals(Arrays.asList("A=3", "B=2", "O'Neil=1"), table(chart));
        // A text field offers only the Pareto heading; the price column later shows all four
        // headings and the date column only the trend heading.
        assertEquals(0b0100, visibility(chart, headings));

        chart = open(PRICE);
        assertEquals("Histogram of price", title(chart));
        // Prices run from 10 to 70, so twenty bins are each 3 wide and the first is 10.0 - 13.0.
        assertEquals("10.0 - 13.0=1", table(chart).get(0));
        assertEquals(0b1111, visibility(chart, headings));

        chart = open(DATE);
        assertEquals("date by Month", title(chart));
        // Rows 1, 2 and 5 fall in the first month and rows 3, 4 and 6 in the third, and the empty
        // month between them is filled with 0.
        assertEquals(Arrays.asList("Jan 2020=3", "Feb 2020=0", "Mar 2020=3"), table(chart));
        assertEquals(0b0001, visibility(chart, headings));

        // With only a header row, price has no values, and the test expects the text-field chart
        // and headings instead of a histogram.
        load = TestSupport.load(TestSupport.writeCsv("city,price"));
        chart = open(PRICE);
        assertEquals("COUNT of price", title(chart));
        assertEquals(0b0100, visibility(chart, headings));
    }

    @Test
    public void optionsDrawOtherChartsOfTheField() {
        CustomChartActivity chart = open(PRICE);

        clickOption(chart.paretoByLinLayout, "city", 1);
        assertEquals("SUM of price by city", title(chart));
        // Sums by city: A is 10 + 30 + 60 = 100, B is 20 + 70 = 90 and O'Neil is 50, listed from
        // largest to smallest.
        assertEquals(Arrays.asList("A=100", "B=90", "O'Neil=50"), table(chart));

        clickOption(chart.scatterPlotWithLinLayout, "quantity", -1);
        // Each price is ten times its quantity, so the correlation is exactly 100%.
        assertEquals("100% Linear Correlation", title(chart));

        clickOption(chart.trendByLinLayout, "date", 2);
        assertEquals("AVG of price by date", title(chart));
        // Averages by month: the first month (10, 20, 60) gives 30 and the third (30, 50, 70)
        // gives 50.
        assertEquals(Arrays.asList("Jan 2020=30", "Feb 2020=0", "Mar 2020=50"), table(chart));

        chart.histogramText.performClick();
        assertEquals("Histogram of price", title(chart));
        assertEquals(20, table(chart).size());
    }

    @Test
    public void filtersLimitRowsAndCanBeDeleted() {
        CustomChartActivity chart = open(CITY);

        filter(chart, CITY);
        assertEquals("Check at least 1 box to add a filter", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A", "B", "O'Neil"), checkboxes(chart));

        filter(chart, CITY, "A", "O'Neil");
        filter(chart, QUANTITY, "1", "3", "5");
        // Filters are shown as SQL IN clauses with the column name in double quotes and the
        // apostrophe in O'Neil doubled; city A or O'Neil together with quantity 1, 3 or 5 keeps
        // rows A(1), A(3) and O'Neil(5).
        assertEquals(Arrays.asList("\"city\" IN('A','O''Neil') ", "\"quantity\" IN('1','3','5') "), filters(chart));
        assertEquals(Arrays.asList("A=2", "O'Neil=1"), table(chart));
        chart.fieldSpinner.setSelection(PRICE);
        shadowOf(Looper.getMainLooper()).idle();
        // The price checkboxes list only values from rows the filters leave, shown as plain
        // numbers rather than the file's currency text.
        assertEquals(Arrays.asList("10", "30", "50"), checkboxes(chart));

        // Tapping the second filter asks for confirmation; after the positive button it is removed
        // and the third A row (quantity 6) counts again.
        chart.filtersLinLayout.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("\"city\" IN('A','O''Neil') "), filters(chart));
        assertEquals(Arrays.asList("A=3", "O'Neil=1"), table(chart));
    }

    private static List<String> checkboxes(CustomChartActivity chart) {
        return TestSupport.texts(chart.valuesLinLayout);
    }

    @Test
    public void recreatingKeepsChartTitleQueryAndFilters() {
        ActivityController<CustomChartActivity> controller = pickField(PRICE);
        clickOption(controller.get().paretoByLinLayout, "city", 4);
        filter(controller.get(), CITY, "A", "B");

        controller.recreate();

        CustomChartActivity chart = controller.get();
        assertEquals("MAX of price by city", title(chart));
        assertEquals(Arrays.asList("\"city\" IN('A','B') "), filters(chart));
        // MAX by city over A and B: B's largest price is 70 and A's is 60, so rows come largest
        // first, as in the SUM case.
        assertEquals(Arrays.asList("B=70", "A=60"), table(chart));
    }
}

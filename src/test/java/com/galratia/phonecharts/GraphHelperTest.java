/*
 * Robolectric tests of GraphHelper against a two-column csv_data table created in the app database
 * before each test. Each test inserts rows, queries them, and checks the drawn histogram and its
 * bins, the correlation percentage, the gap-filled monthly series and the histogram table.
 */
package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

import com.androidplot.xy.XYPlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GraphHelperTest {
    private SQLiteDatabase db;
    private LinearLayout layout;
    private GraphHelper graphHelper;

    @Before
    public void setUp() {
        db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Both columns are TEXT, so numbers are stored as strings and non-numeric entries such as
        // "abc" or "n/a" can sit beside them.
        db.execSQL("CREATE TABLE csv_data('x' TEXT, 'y' TEXT)");
        layout = new LinearLayout(RuntimeEnvironment.getApplication());
        // The helper adds the views it builds to this layout, which the first test checks.
        graphHelper = new GraphHelper(RuntimeEnvironment.getApplication(), layout);
    }

    private Cursor rows(String query, String[][] values) {
        for (String[] row : values) {
            db.execSQL("INSERT INTO csv_data VALUES(?, ?)", row);
        }
        return db.rawQuery(query, null);
    }

    @Test
    public void histogramOfDatabaseColumnIsDrawnIntoTheLayout() {
        Cursor cursor = rows("SELECT x FROM csv_data",
                new String[][]{{"0", ""}, {"5", ""}, {"5", ""}, {"50", ""}, {"100", ""}});

        XYPlot plot = graphHelper.generateHistogram(cursor);

        assertEquals(1, layout.getChildCount());
        assertEquals(plot, layout.findViewById(R.id.plot));
    }

    @Test
    public void histogramHasTwentyEqualBinsCountingEdgesInTheLowerBinAndSkippingNonNumbers() {
        Cursor cursor = rows("SELECT x FROM csv_data",
                new String[][]{{"0", ""}, {"5", ""}, {"5", ""}, {"abc", ""}, {"50", ""}, {"100", ""}});

        ArrayList<ArrayList<Double>> series = graphHelper.generateHistogramSeriesArray(cursor);

        ArrayList<Double> bins = series.get(0);
        ArrayList<Double> counts = series.get(1);
        assertEquals(22, bins.size());
        // The range 0 to 100 in twenty bins gives edges 0, 5, 10 up to 100, and the 22-entry list
        // ends with 100 twice.
        assertEquals(Arrays.asList(0.0, 5.0, 10.0), bins.subList(0, 3));
        assertEquals(Arrays.asList(100.0, 100.0), bins.subList(20, 22));
        assertEquals(22, counts.size());
        // The values 0, 5 and 5 all count at index 1, the bin ending at 5, so an upper edge
        // belongs to the lower bin and the minimum joins the first bin; 50 lands at index 10 and
        // 100 at index 20.
        assertEquals(Arrays.asList(0.0, 3.0, 0.0), counts.subList(0, 3));
        assertEquals(1.0, counts.get(10), 0);
        assertEquals(Arrays.asList(1.0, 0.0), counts.subList(20, 22));

        // With 0.1 to 0.3 the bin width 0.01 is not exact in binary, and the maximum must still
        // fall in the last bin rather than in the trailing entry.
        counts = graphHelper.generateHistogramSeriesArray(db.rawQuery("SELECT 0.1 UNION ALL SELECT 0.2 UNION ALL SELECT 0.3", null)).get(1);
        assertEquals(Arrays.asList(1.0, 0.0), counts.subList(20, 22));
    }

    @Test
    public void correlationIsAbsolutePercentageOfNumericPairs() {
        Cursor cursor = rows("SELECT x, y FROM csv_data",
                new String[][]{{"1", "-2"}, {"2", "-4"}, {"3", "-6"}, {"4", "n/a"}});

        // y is exactly -2 times x on the numeric rows, so the negative correlation reads as 100 in
        // absolute terms; the n/a row is left out.
        assertEquals(100, graphHelper.linearCorrelation(cursor), 1e-9);
    }

    @Test
    public void timeSeriesFillsMissingMonthsWithZeroAcrossYearEnd() {
        Cursor cursor = rows("SELECT x, y FROM csv_data",
                new String[][]{{"2019-11", "2"}, {"2020-02", "5"}, {null, "1"}});

        ArrayList<ArrayList<String>> series = graphHelper.generateTimeSeriesArray(cursor);

        assertEquals(Arrays.asList("Nov 2019", "Dec 2019", "Jan 2020", "Feb 2020"), series.get(0));
        // The two months cross a year end; the two months between them have no rows and get 0.0,
        // and the row with a null month adds nothing.
        assertEquals(Arrays.asList("2.0", "0.0", "0.0", "5.0"), series.get(1));
    }

    @Test
    public void tableOfHistogramLabelsEachBinWithItsRange() {
        Cursor cursor = rows("SELECT x FROM csv_data", new String[][]{{"0", ""}, {"100", ""}});

        android.widget.TableLayout table = graphHelper.generateTable(cursor, "Histogram");

        assertEquals(40, table.getChildCount());
        android.widget.TableRow first = (android.widget.TableRow) table.getChildAt(0);
        // With values 0 and 100 the first bin, 0.0 - 5.0, holds only 0, so its count cell reads 1.
        assertEquals("0.0 - 5.0", ((android.widget.TextView) first.getChildAt(0)).getText().toString());
        assertEquals("1", ((android.widget.TextView) first.getChildAt(1)).getText().toString());
        assertTrue(table.getChildAt(1) instanceof android.widget.TableRow);
    }
}

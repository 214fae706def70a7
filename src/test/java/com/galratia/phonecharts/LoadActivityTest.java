/*
 * Robolectric tests of the load screen: a CSV given by path or by a viewed URI is parsed into the
 * csv_data table, after which the three option texts become visible. Other tests check which loads
 * replace the table, and that unreadable files, empty files, short rows and repeated column names
 * raise a toast, close the screen and keep the previous table.
 */
package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {
    /**
     * Row B's price is quoted because it contains a comma, and row C mixes a plain number and an
     * ISO date into columns that otherwise hold currency and US dates.
     */
    private static final String[] CSV = {
            "city,price,date",
            "A,$1.00,01/15/2020",
            "B,\"$2,000.50\",02/15/2020",
            "C,3,2020-03-01"};

    private static List<String> table() {
        Cursor cursor = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT * FROM csv_data", null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Only the first three columns are read, matching the three columns of every CSV these
            // tests compare.
            rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
        }
        cursor.close();
        return rows;
    }

    /**
     * Expected rows: "$1.00" becomes 1 and "$2,000.50" becomes 2000.5, US dates become
     * year-month-day, and the ISO date is kept.
     */
    private static final List<String> LOADED = Arrays.asList(
            "A|1|2020-01-15", "B|2000.5|2020-02-15", "C|3|2020-03-01");

    private static void assertOptionsShown(LoadActivity load) {
        assertEquals(View.VISIBLE, load.autoChartsText.getVisibility());
        assertEquals(View.VISIBLE, load.customChartText.getVisibility());
        assertEquals(View.VISIBLE, load.machineLearningText.getVisibility());
    }

    @Test
    public void launcherLoadsCsvConvertingCurrencyAndUsDates() throws Exception {
        LoadActivity load = TestSupport.load(TestSupport.writeCsv(CSV));

        assertOptionsShown(load);
        assertEquals(LOADED, table());
    }

    @Test
    public void csvHandedOverAsUriLoadsTheSameWay() {
        Uri uri = Uri.parse("content://files/data.csv");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(String.join("\n", CSV).getBytes(StandardCharsets.UTF_8)));

        final LoadActivity load = (LoadActivity) TestSupport.launch(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv"));
        TestSupport.waitFor(() -> load.autoChartsText.getVisibility() == View.VISIBLE);

        assertOptionsShown(load);
        assertEquals(LOADED, table());
    }

    @Test
    public void samePathKeepsTableAndAnotherPathReplacesIt() throws Exception {
        File csv = TestSupport.writeCsv(CSV);
        TestSupport.load(csv);

        // Rewriting the same file and loading it again leaves the old rows, so a repeated path
        // does not reload; a different file then replaces the table.
        Files.write(csv.toPath(), Arrays.asList("city,price,date", "Z,9,01/01/2021"));
        TestSupport.load(csv);
        assertEquals(LOADED, table());

        TestSupport.load(TestSupport.writeCsv("city,price,date", "Z,9,01/01/2021"));
        assertEquals(Arrays.asList("Z|9|2021-01-01"), table());
    }

    @Test
    public void unreadablePathOrUriClosesLoadScreenAndKeepsLastTable() throws Exception {
        TestSupport.load(TestSupport.writeCsv(CSV));

        final LoadActivity load = TestSupport.open(new File("/no/such/file.csv"));
        TestSupport.waitFor(() -> !load.progress.isShowing());
        final LoadActivity viewed = (LoadActivity) TestSupport.launch(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File("/no/such/file.csv")), "text/csv"));
        TestSupport.waitFor(() -> !viewed.progress.isShowing());

        assertEquals("App encountered the following error with selected file", ShadowToast.getTextOfLatestToast());
        // Two toasts, one per failed load, so the earlier successful load showed none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(load.isFinishing());
        assertTrue(viewed.isFinishing());
        // The table from the first load survives both failures.
        assertEquals(LOADED, table());
    }

    @Test
    public void emptyFileOrShortRowShowsErrorLineAndFixedFileLoadsAgain() throws Exception {
        final LoadActivity empty = TestSupport.open(TestSupport.writeCsv());
        TestSupport.waitFor(() -> !empty.progress.isShowing());
        assertTrue(ShadowToast.showedToast("Error at line 1"));
        assertTrue(empty.isFinishing());

        File csv = TestSupport.writeCsv(CSV[0], CSV[1], "", CSV[2], CSV[3]);
        final LoadActivity load = TestSupport.open(csv);
        TestSupport.waitFor(() -> !load.progress.isShowing());
        assertTrue(ShadowToast.showedToast("Error at line 2"));
        assertTrue(load.isFinishing());

        // After the failed load, the same path with fixed content loads again, unlike the repeated
        // path in the replacement test.
        Files.write(csv.toPath(), Arrays.asList(CSV));
        TestSupport.load(csv);
        assertEquals(LOADED, table());
    }

    @Test
    public void repeatedColumnNameShowsErrorLineAndClosesLoadScreen() throws Exception {
        final LoadActivity load = TestSupport.open(TestSupport.writeCsv("a,a", "1,2"));
        TestSupport.waitFor(() -> !load.progress.isShowing());

        assertTrue(ShadowToast.showedToast("Error at line 1"));
        assertTrue(load.isFinishing());
        // The options stay hidden, so no chart screen can be opened on a file with duplicate
        // column names.
        assertFalse(load.autoChartsText.getVisibility() == View.VISIBLE);
    }
}

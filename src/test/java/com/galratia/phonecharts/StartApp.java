package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app in its host, Robolectric: the launcher screen from the manifest is given the CSV
 * named by -Dcsv (example/sales.csv by default), opens the load screen and prints what it shows.
 * Run it with: mvn -B test -Dtest=StartApp -Dcsv=path/to/file.csv
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void openCsvFromTheLauncher() {
        File csv = new File(System.getProperty("csv", "example/sales.csv")).getAbsoluteFile();
        final LoadActivity load = TestSupport.open(csv);
        TestSupport.waitFor(() -> !load.progress.isShowing());

        System.out.println("Loaded " + csv + ": " + (load.isFinishing() ? "failed" : "csv_data columns "
                + String.join(", ", load.cursor.getColumnNames())));
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (TextView option : new TextView[]{load.autoChartsText, load.customChartText, load.machineLearningText}) {
            System.out.println("Option " + option.getText() + (option.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
        assertEquals(View.VISIBLE, load.autoChartsText.getVisibility());
    }
}

/*
 * Reads every column of the csv_data table on a background task, judges each column as a date,
 * number or text from its first row, and builds a list of chart combinations: time series for
 * dates, histograms for numbers, Pareto charts for text or numbers with some repeated values, and
 * scatterplots for numeric pairs whose linear correlation reaches 75. The list, the current
 * position and the chart-or-table format are shared state: the next and previous buttons move the
 * position, and a tap on the chart flips the format, each then redrawing through generateChart.
 * onSaveInstanceState stores all three so onCreate can redraw without repeating the analysis.
 */
package com.galratia.phonecharts;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hosts charts generated automatically by Phone Charts.
 */

public class AutoChartsActivity extends AppCompatActivity {
    /**
     * Every query, in the analysis and in each chart, goes through this helper to the same
     * csv_data table.
     */
    DBHelper dbHelper = new DBHelper(this);
    /**
     * Candidate charts in the order the analysis found them; chart indexes into it, and a restore
     * replaces the whole list.
     */
    ArrayList<ChartCombination> chart_combinations = new ArrayList<>();
    /**
     * One list per column: index 0 holds the column name and the rest hold each row's value as a
     * string, so a column's row count is its size minus one.
     */
    ArrayList<ArrayList<String>> fields = new ArrayList<>();
    /**
     * Indexes into fields of the columns judged numeric, kept so the scatterplot pass can pair
     * them.
     */
    ArrayList<Integer> numeric_fields = new ArrayList<>();
    LinearLayout chartLayout;
    ImageView nextButton;
    ImageView previousButton;
    EditText titleEditText;
    TextView countText;
    GraphHelper graphHelper;
    ProgressDialog progress;
    /**
     * Zero-based position of the shown chart in chart_combinations; the counter text shows it plus
     * one.
     */
    int chart = 0;
    /**
     * Either "Chart" or "Table"; set back to "Chart" whenever the user moves to another chart.
     */
    String format = "Chart";
    /**
     * Used only to test whether a column's first value parses as a date.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_charts);

        progress = new ProgressDialog(this);
        chartLayout = (LinearLayout) findViewById(R.id.chartLayout);
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        countText = (TextView) findViewById(R.id.countText);
        nextButton = (ImageView) findViewById(R.id.nextButton);
        previousButton = (ImageView) findViewById(R.id.previousButton);
        graphHelper = new GraphHelper(this, chartLayout);

        chartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these three types have a table form, so a tap on a scatterplot does
                // nothing. Each tap flips format and redraws the same combination.
                if (chart_combinations.get(chart).chart_type.equals("Pareto") ||
                        chart_combinations.get(chart).chart_type.equals("Histogram") ||
                        chart_combinations.get(chart).chart_type.equals("TimeSeries")) {
                    if (format.equals("Chart")) {
                        format = "Table";
                        generateChart(chart_combinations.get(chart));
                    } else {
                        format = "Chart";
                        generateChart(chart_combinations.get(chart));
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Stops at the last chart. Moving from index 2 of 5 sets chart to 3 and shows "4 /
                // 5".
                if (chart < chart_combinations.size() - 1) {
                    chart++;
                    format = "Chart";
                    // Evaluated left to right, so chart + 1 is added as numbers before the strings
                    // are joined: chart 0 of 3 shows "1 / 3".
                    countText.setText(chart + 1 + " / " + chart_combinations.size());
                    generateChart(chart_combinations.get(chart));
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the first chart, in the same way as the next button stops at the last.
                if (chart > 0) {
                    chart--;
                    format = "Chart";
                    countText.setText(chart + 1 + " / " + chart_combinations.size());
                    generateChart(chart_combinations.get(chart));
                }
            }
        });

        // On a first launch savedInstanceState is null, so the NullPointerException sends control
        // to the catch block, which runs the data analysis. So does a bundle saved before the
        // analysis ended: its list is empty and may be the one the old analysis still fills, so
        // a new list is taken. Any other restored bundle reuses the saved combinations, position
        // and format.
        try {
            chart_combinations = savedInstanceState.getParcelableArrayList("chart_combos");
            chart = savedInstanceState.getInt("chart_place");
            format = savedInstanceState.getString("format");
            // The chart is drawn before the counter is set, so a saved position outside the list
            // throws first and falls into the analysis path with the counter unchanged.
            generateChart(chart_combinations.get(chart));
            countText.setText((chart + 1) + " / " + chart_combinations.size());
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            chart_combinations = new ArrayList<>();
            progress.setTitle("Analyzing Data");
            progress.setMessage("Please wait...");
            progress.show();
            // The task fills chart_combinations on a worker thread; the UI reads the list again
            // only in onPostExecute.
            new AnalyzeDataTask().execute();
        }
    }

    private class AnalyzeDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Loads the whole table into memory, one list per column, before any column is classified.
         */
        protected Void doInBackground(Void... params) {
            /*
            Iterate through ever field in a table and generate a list of each field.
             */
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM csv_data;", null);
            // fields keeps the cursor's column order, so a cursor column index and a fields index
            // name the same column.
            String[] column_names = cursor.getColumnNames();
            for (String column_name : column_names) {
                ArrayList<String> new_list = new ArrayList<>();
                new_list.add(column_name);
                fields.add(new_list);
            }
            // Each row appends one value to every column list, so all lists grow to the same
            // length.
            while (cursor.moveToNext()) {
                for (int x = 0; x < fields.size(); x++) {
                    fields.get(x).add(cursor.getString(x));
                }
            }
            cursor.close();
            for (int x = 0; x < fields.size(); x++) {
                ArrayList<String> values = fields.get(x);
                String field_name = values.get(0);
                // Duplicate values collapse here, which gives the distinct count used in the
                // Pareto test.
                Set<String> distinct = new HashSet<>(values.subList(1, values.size()));
                String isNumber = "Number";
                String isDate = "Date";
                try {
                    // The type is decided from the first data row only, because index 0 of each
                    // list holds the column name. A column with no rows is neither type.
                    Double.valueOf(values.get(1));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    isNumber = "String";
                }
                try {
                    df.parse(values.get(1));
                } catch (ParseException | IndexOutOfBoundsException e) {
                    isDate = "String";
                }
                // A date column gets only a time series and is never also tested as a number or
                // for a Pareto.
                if (isDate.equals("Date")) {
                    chart_combinations.add(new ChartCombination("TimeSeries", field_name, null));
                } else {
                    if (isNumber.equals("Number")) {
                        // x is the column's index in fields, which the scatterplot pass uses to
                        // fetch the column back.
                        numeric_fields.add(x);
                        chart_combinations.add(new ChartCombination("Histogram", field_name, null));
                    }
                    // The set leaves out the column name, and the list is one longer than the row
                    // count. For example, rows "a", "a", "b" under header "col" give 3 rows and a
                    // distinct count of 2, which qualifies, while rows that all hold one value do
                    // not. At most 100 distinct values are allowed.
                    if (distinct.size() > 1 && distinct.size() <= 100 && distinct.size() < fields.get(x).size() - 1) {
                        //Distinct is less than all values for all rows (that is, there is some duplication
                        //but also some distinction
                        chart_combinations.add(new ChartCombination("Pareto", field_name, null));
                    }
                }
            }
            // Each unordered pair is tested once because y starts after x: numeric columns A, B
            // and C give the pairs A-B, A-C and B-C.
            if(numeric_fields.size() > 1){
                for (int x = 0; x < numeric_fields.size(); x++) {
                    for(int y = x + 1; y < numeric_fields.size(); y++){
                        ArrayList<String> field_1 = fields.get(numeric_fields.get(x));
                        ArrayList<String> field_2 = fields.get(numeric_fields.get(y));
                        String field_1_name = field_1.get(0);
                        String field_2_name = field_2.get(0);
                        //linear correlation
                        String query = "SELECT \"" + field_1_name + "\", \"" + field_2_name + "\" FROM csv_data";
                        cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
                        // The result is compared on a percentage scale, the same figure
                        // generateChart rounds into the scatterplot title.
                        double correlated = graphHelper.linearCorrelation(cursor);
                        if (correlated >= 75) {
                            chart_combinations.add(new ChartCombination("Scatterplot", field_1_name, field_2_name));
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread once the analysis ends; after a fresh launch chart is still 0, so
         * the first combination is shown.
         */
        protected void onPostExecute(Void result) {
            if (chart_combinations.isEmpty()) {
                Toast.makeText(AutoChartsActivity.this, "Auto Charts was not able to create any charts from this data set", Toast.LENGTH_LONG).show();
                progress.dismiss();
                // Closes the activity when no combination qualified, after telling the user why.
                finish();
            } else {
                generateChart(chart_combinations.get(chart));
                countText.setText(chart + 1 + " / " + chart_combinations.size());
                progress.dismiss();
            }
        }

    }

    /**
     * Builds a query for the combination's type, then draws a chart or, where format is "Table",
     * replaces the layout's views with a table, and finally sets the editable title.
     */
    private void generateChart(ChartCombination chart_combination) {
        String query;
        Cursor cursor;
        String chart_title = "";
        if (chart_combination.chart_type.equals("Pareto")) {
            //pareto
            chart_title = "Count of " + chart_combination.field_1;
            // Counts rows per distinct value, most frequent first, and keeps only the top 10.
            query = "SELECT \"" + chart_combination.field_1 + "\", COUNT(*) FROM csv_data GROUP BY \"" + chart_combination.field_1 + "\" ORDER BY COUNT(*) DESC LIMIT 10;";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
            if (format.equals("Chart")) {
                graphHelper.generatePareto(cursor);
            } else {
                chartLayout.removeAllViews();
                chartLayout.addView(graphHelper.generateTable(cursor, chart_combination.chart_type));
            }
        } else if (chart_combination.chart_type.equals("Histogram")) {
            //histogram
            chart_title = "Histogram of " + chart_combination.field_1;
            query = "SELECT \"" + chart_combination.field_1 + "\" FROM csv_data";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
            if (format.equals("Chart")) {
                graphHelper.generateHistogram(cursor);
            } else {
                chartLayout.removeAllViews();
                chartLayout.addView(graphHelper.generateTable(cursor, chart_combination.chart_type));
            }
        } else if (chart_combination.chart_type.equals("Scatterplot")) {
            //scatterplot
            query = "SELECT \"" + chart_combination.field_1 + "\", \"" + chart_combination.field_2 + "\" FROM csv_data;";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
            // Scatterplots have no table form, so format is ignored on this branch.
            graphHelper.generateScatterPlot(cursor);

            //linear correlation
            double correlated = graphHelper.linearCorrelation(cursor);
            chart_title = Math.round(correlated) + "% Linear Correlation";
        } else if (chart_combination.chart_type.equals("TimeSeries")) {
            chart_title = chart_combination.field_1 + " by Month";
            // STRFTIME with '%Y-%m' puts values from the same calendar month into one bucket; the
            // alias keeps the column's own name on the first result column, and ordering by the
            // bucket sorts months in time order.
            query = "SELECT STRFTIME('%Y-%m', \"" + chart_combination.field_1 + "\") AS \"" + chart_combination.field_1 + "\", COUNT(*) FROM csv_data GROUP BY STRFTIME('%Y-%m', \"" + chart_combination.field_1 + "\") ORDER BY STRFTIME('%Y-%m', \"" + chart_combination.field_1 + "\");";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
            if (format.equals("Chart")) {
                graphHelper.generateTimeSeries(cursor);
            } else {
                chartLayout.removeAllViews();
                chartLayout.addView(graphHelper.generateTable(cursor, chart_combination.chart_type));
            }
        }
        // Each of the four known types sets a title; any other type leaves it empty.
        titleEditText.setText(chart_title);
    }

    /**
     * Parcelable so the list can be put into the saved-state bundle and rebuilt when the activity
     * is recreated.
     */
    private static class ChartCombination implements Parcelable {

        /**
         * field_2 is set only for scatterplots; every other combination leaves it null.
         */
        String chart_type, field_1, field_2;

        private ChartCombination(String charttype, String field1, String field2) {
            this.chart_type = charttype;
            this.field_1 = field1;
            this.field_2 = field2;
        }

        public ChartCombination(Parcel in){
            String[] data = new String[3];

            // Reads the three strings back in the order writeToParcel wrote them, so the array
            // length must stay at three to match.
            in.readStringArray(data);
            this.chart_type = data[0];
            this.field_1 = data[1];
            this.field_2 = data[2];
        }

        public int describeContents(){
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[] {this.chart_type, this.field_1, this.field_2});
        }

        /**
         * Android uses this creator to rebuild instances from a parcel, as when the saved bundle
         * is restored.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public ChartCombination createFromParcel(Parcel in) {
                return new ChartCombination(in);
            }

            public ChartCombination[] newArray(int size) {
                return new ChartCombination[size];
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Saving the position and format with the list lets onCreate redraw the same chart in the
        // same form after recreation.
        icicle.putParcelableArrayList("chart_combos", chart_combinations);
        icicle.putInt("chart_place", chart);
        //Save the users selection of format
        icicle.putString("format", format);
    }
}

/*
 * Builds one chart from the csv_data table for the column named in the Intent's "field_name"
 * extra, and redraws it on each change. onCreate samples the first row to sort every column into
 * Date, Number or String. It then picks a default chart from the chosen column's type and fills
 * the Options tab with other groupings; their click handlers rewrite the shared chart_type,
 * chart_title, query_part_1 and query_part_2 fields. Each change calls runChart, which puts a
 * WHERE clause built from the filter TextViews between the two query parts, runs the SQL and
 * passes the cursor to GraphHelper to draw as a chart or a table. The query pieces, format and
 * filter texts are saved to the instance-state bundle and read back when the activity is
 * recreated.
 */
package com.galratia.phonecharts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomChartActivity extends AppCompatActivity {

    /**
     * Anonymous listeners below use ctx as their Context, because inside them this refers to the
     * listener rather than the activity.
     */
    Context ctx = this;

    final DBHelper dbHelper = new DBHelper(this);

    /**
     * query_part_1 holds the SELECT ... FROM csv_data text and query_part_2 the GROUP BY / ORDER
     * BY tail, kept apart so runChart can insert the WHERE clause between them. filter holds the
     * last clause runChart built, and the spinner's value lookup reuses it.
     */
    String field_name = "", field_type = "",
            chart_title = "", chart_type = "", format = "Chart",
            query_part_1 = "", query_part_2 = "", filter = "";

    /**
     * Name of the aggregate function put into the generated SQL. It stays COUNT until a choice in
     * the Pareto or trend dialog replaces it with an entry of aggregates.
     */
    CharSequence aggregate = "COUNT";

    Cursor cursor;

    LinearLayout
            chartLayout,
            paretoByLinLayout,
            scatterPlotWithLinLayout,
            trendByLinLayout,
            filtersLinLayout,
            valuesLinLayout;

    EditText
            titleEditText;

    Spinner fieldSpinner;

    TextView histogramText;

    GraphHelper graphHelper;

    /**
     * Columns of csv_data other than field_name, grouped by the type inferred from the first row.
     * pareto_fields and trend_by_fields are later set to refer to one of these lists.
     */
    ArrayList<String>
            string_fields = new ArrayList<>(),
            numeric_fields = new ArrayList<>(),
            date_fields = new ArrayList<>(),
            pareto_fields = new ArrayList<>(),
            trend_by_fields = new ArrayList<>();

    /**
     * Used only to test whether a sampled value parses as a date during type inference.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd", Locale.US);

    ArrayAdapter fieldSpinnerAdapter;

    /**
     * Choices shown in both aggregation dialogs; the tapped index picks the entry, so index 1
     * gives SUM.
     */
    final CharSequence[] aggregates = {"COUNT", "SUM", "AVG", "MIN", "MAX"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_chart);

        // get selected field from intent
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        field_name = b.getString("field_name");

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        chartLayout = (LinearLayout) findViewById(R.id.chartLinLayout);
        paretoByLinLayout = (LinearLayout) findViewById(R.id.paretoByLinLayout);
        scatterPlotWithLinLayout = (LinearLayout) findViewById(R.id.scatterPlotWithLinLayout);
        trendByLinLayout = (LinearLayout) findViewById(R.id.trendByLinLayout);
        filtersLinLayout = (LinearLayout) findViewById(R.id.filtersLinLayout);
        valuesLinLayout = (LinearLayout) findViewById(R.id.valuesLinLayout);
        histogramText = (TextView) findViewById(R.id.histogramText);
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        fieldSpinner = (Spinner) findViewById(R.id.fieldSpinner);

        final Button addFilterButton = (Button) findViewById(R.id.addFilterButton);

        TextView paretoByText = (TextView) findViewById(R.id.paretoByText);
        TextView scatterPlotWithText = (TextView) findViewById(R.id.scatterPlotWithText);
        TextView trendByText = (TextView) findViewById(R.id.trendByText);

        // GraphHelper receives chartLayout at construction, and runChart's table branch clears and
        // refills that same layout.
        graphHelper = new GraphHelper(this, chartLayout);

        // setup must be called before addTab on a TabHost that is looked up by id.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("Chart Tab");
        spec.setContent(R.id.chart_tab);
        spec.setIndicator("Chart");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Options Tab");
        spec.setContent(R.id.options_tab);
        spec.setIndicator("Options");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Filters Tab");
        spec.setContent(R.id.filter_tab);
        spec.setIndicator("Filters");
        tabHost.addTab(spec);

        // get field_type for default chart
        cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT * FROM csv_data LIMIT 1",
                null);
        // Only the first row is sampled, so one value decides each column's type. With no rows,
        // moveToFirst returns false and the count check below avoids reading a value.
        cursor.moveToFirst();

        for (int x = 0; x < cursor.getColumnCount(); x++) {

            // data_type starts as Date and keeps that value only when the date parse succeeds. A
            // value such as "abc" fails both the date parse and Double.valueOf, and becomes
            // String.
            String data_type = "Date";
            String field = cursor.getColumnName(x);

            // With no rows there is no value, and the field is typed String.
            String value = cursor.getCount() > 0 ? cursor.getString(x) : "";

            // infer data type
            try {
                df.parse(value);
            } catch (ParseException e) {
                try {
                    Double.valueOf(value);
                    data_type = "Number";
                } catch (NumberFormatException e2) {
                    data_type = "String";
                }
            }

            // The charted column only sets field_type and is kept out of the three lists, so no
            // option list offers it as its own partner.
            if (field.equals(field_name)) {
                field_type = data_type;
            } else if (data_type.equals("Date")) {
                date_fields.add(field);
            } else if (data_type.equals("Number")) {
                numeric_fields.add(field);
            } else {
                string_fields.add(field);
            }

        }

        // Every column name, field_name included, feeds the filter spinner. The names are read
        // before close, since the cursor can't be used after that.
        final String[] column_names = cursor.getColumnNames();

        cursor.close();

        // The blankText view in each spinner row is what onItemSelected reads back as the column
        // name.
        fieldSpinnerAdapter = new ArrayAdapter<String>(this,R.layout.blank_list_view_format,R.id.blankText,column_names);
        fieldSpinner.setAdapter(fieldSpinnerAdapter);

        // get saved settings
        try {
            // On a fresh launch savedInstanceState is null, so this first getString throws
            // NullPointerException and control reaches the defaults below. On recreation the saved
            // filter texts become filter views again before runChart, so the restored query keeps
            // its WHERE clause.
            chart_type = savedInstanceState.getString("charttype");
            format = savedInstanceState.getString("format");
            chart_title = savedInstanceState.getString("charttitle");
            query_part_1 = savedInstanceState.getString("querypart1");
            query_part_2 = savedInstanceState.getString("querypart2");
            aggregate = savedInstanceState.getCharSequence("agg");

            ArrayList<String> saved_filters = savedInstanceState.getStringArrayList("saved_filters");
            for (String filt : saved_filters) {
                addFilterTextView(filt);
            }

        } catch (NullPointerException n) {

            // no settings saved; define default chart
            if (field_type.equals("Date")) {

                // Rows are grouped and ordered by the year-month text STRFTIME returns, with
                // aggregate (COUNT on a fresh launch) computed for each month.
                chart_type = "TimeSeries"; //Date
                format = "Chart";
                chart_title = field_name + " by Month";

                query_part_1 = "SELECT STRFTIME('%Y-%m', \"" + field_name + "\") AS \"" + field_name + "\", " + aggregate + "(*) AS " + aggregate + " FROM csv_data";
                query_part_2 = " GROUP BY STRFTIME('%Y-%m', \"" + field_name + "\") ORDER BY STRFTIME('%Y-%m', \"" + field_name + "\")";

                // For a date column only the trend section stays visible, where numeric columns
                // can be aggregated per month.
                histogramText.setVisibility(View.GONE);
                paretoByText.setVisibility(View.GONE);
                paretoByLinLayout.setVisibility(View.GONE);
                scatterPlotWithText.setVisibility(View.GONE);
                scatterPlotWithLinLayout.setVisibility(View.GONE);

            } else if (field_type.equals("Number")) { //Number

                // The raw column values, with no grouping or aggregate, go to generateHistogram.
                chart_title = "Histogram of " + field_name;
                chart_type = "Histogram";
                format = "Chart";

                query_part_1 = "SELECT \"" + field_name + "\" FROM csv_data";
                query_part_2 = "";

            } else { //String

                // The ten most frequent values, counted per distinct value and sorted by count
                // descending. The semicolon sits at the end of query_part_2, so it stays last
                // after the filter is inserted.
                chart_title = aggregate + " of " + field_name;
                chart_type = "Pareto";
                format = "Chart";

                query_part_1 = "SELECT \"" + field_name + "\", " + aggregate + "(*) AS " + aggregate + " FROM csv_data";
                query_part_2 = " GROUP BY \"" + field_name + "\" ORDER BY " + aggregate + "(*) DESC LIMIT 10;";

                // A text column keeps only the Pareto-by section, which lists numeric columns to
                // aggregate per value.
                histogramText.setVisibility(View.GONE);
                scatterPlotWithText.setVisibility(View.GONE);
                scatterPlotWithLinLayout.setVisibility(View.GONE);
                trendByText.setVisibility(View.GONE);
                trendByLinLayout.setVisibility(View.GONE);

            }

        }

        // Draws the default or restored chart before any listener is attached.
        runChart();

        histogramText.setBackgroundResource(R.drawable.list_selector);
        histogramText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restores the histogram query for the charted column. format is left unchanged,
                // so if the table view is active the histogram is shown as a table.
                chart_title = "Histogram of " + field_name;
                chart_type = "Histogram";

                query_part_1 = "SELECT \"" + field_name + "\" FROM csv_data";
                query_part_2 = "";

                runChart();

            }
        });

        // The three option builders read field_type and the typed lists filled above, so they must
        // run after type inference.
        paretoOptions();

        scatterPlotOptions();

        trendOptions();

        chartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the chart switches between chart and table only for these three types;
                // a scatterplot ignores the tap.
                if (chart_type.equals("Pareto") || chart_type.equals("Histogram") || chart_type.equals("TimeSeries")) {

                    if (format.equals("Chart")) {
                        format = "Table";
                        runChart();
                    } else {
                        format = "Chart";
                        runChart();
                    }

                }

            }
        });

        // Each selection refills the Filters tab with check boxes for up to 100 sorted distinct
        // values of the chosen column. The clause from the last runChart limits them, so only
        // values still present under the current filters appear.
        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String field;

                // With no item view, the first column name is used; this matches the spinner's
                // starting position.
                if (view == null) {
                    field = column_names[0];
                } else {
                    field = ((TextView) view.findViewById(R.id.blankText)).getText().toString();
                }

                String query = "SELECT DISTINCT \"" + field + "\" FROM csv_data " + filter + " ORDER BY \"" + field + "\" LIMIT 100";
                Cursor values = dbHelper.getReadableDatabase().rawQuery(query,null);

                valuesLinLayout.removeAllViews(); // clear values

                while (values.moveToNext()) {
                    CheckBox checkBox = new CheckBox(ctx);
                    checkBox.setText(values.getString(0));
                    valuesLinLayout.addView(checkBox);
                }

                values.close();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        addFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String line_filter = "";
                String field = fieldSpinner.getSelectedItem().toString();
                String value;

                for (int x=0; x<valuesLinLayout.getChildCount(); x++) {
                    CheckBox checkBox = (CheckBox) valuesLinLayout.getChildAt(x);
                    value = checkBox.getText().toString();

                    // Worked example: with A and B checked, line_filter becomes A','B',' after the
                    // loop. The block below adds the column prefix and trims the end.
                    if (checkBox.isChecked()) {
                        // escape single quotes for the SQL string literal
                        line_filter += value.replace("'", "''") + "','";
                    }

                }

                if (line_filter.length() > 0) {
                    line_filter = "\"" + field + "\" IN('" + line_filter;
                    // Removing the last two characters drops the trailing ,' so the list closes
                    // after the last quoted value. A column city with A and B checked gives "city"
                    // IN('A','B') with a trailing space.
                    line_filter = line_filter.substring(0, line_filter.length() - 2) + ") ";
                    // The clause is stored only as the text of a new filter view; runChart rereads
                    // all filter views to rebuild the WHERE clause.
                    addFilterTextView(line_filter);
                    runChart();
                } else {
                    // With nothing checked, no filter is added and the chart is not rerun.
                    Toast.makeText(ctx, "Check at least 1 box to add a filter", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // These keys match the ones read in onCreate. Filter clauses are not held in fields, so
        // they are collected from the texts of the filter views.
        icicle.putString("charttype", chart_type);
        icicle.putString("format", format);
        icicle.putString("charttitle", chart_title);
        icicle.putString("querypart1", query_part_1);
        icicle.putString("querypart2", query_part_2);
        icicle.putCharSequence("agg",aggregate);

        ArrayList<String> saved_filters = new ArrayList<>(); //extract filters from linlayout

        for (int x = 0; x < filtersLinLayout.getChildCount(); x++) {

            TextView filterText = (TextView) filtersLinLayout.getChildAt(x);
            saved_filters.add(filterText.getText().toString());

        }

        icicle.putStringArrayList("saved_filters", saved_filters);

    }

    // create new filter textview with delete confirmation on click
    public void addFilterTextView(String text) {

        // Filter views are the only store of active filter clauses: runChart joins their texts,
        // and onSaveInstanceState saves them. Adding one does not rerun the chart, so callers must
        // do that themselves.
        TextView textView = new TextView(ctx);
        textView.setText(text);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Views are matched for removal by this text, so duplicate filters with the same
                // clause are all removed together.
                final String filter_text = ((TextView) v).getText().toString();

                AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                dialog.setTitle("Delete Filter");
                dialog.setMessage("Delete filter for " + filter_text + "?");
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // delete from linear layout then refresh
                        for (int x=0; x<filtersLinLayout.getChildCount(); x++) {

                            TextView filterText = (TextView) filtersLinLayout.getChildAt(x);
                            // Every filter view whose text matches the tapped one is removed, and x
                            // steps back so the view moved into its place is checked too. The
                            // chart is then rerun so the query loses that clause.
                            if (filterText.getText().equals(filter_text)) {
                                filtersLinLayout.removeViewAt(x--);
                            }

                        }

                        // Rerunning rebuilds filter from the views that remain; with none left,
                        // the query has no WHERE clause.
                        runChart();

                    }
                });
                dialog.setNegativeButton(android.R.string.no, null);
                dialog.show();

            }
        });

        filtersLinLayout.addView(textView);

    }

    /**
     * A text column is grouped by itself while a numeric column is aggregated. Any other column is
     * aggregated while grouped by each text column.
     */
    public void paretoOptions() {

        // identify and load fields opposite of chart field_name type
        if (field_type.equals("String")) {
            // pareto_fields now refers to the same list object as numeric_fields, not to a copy.
            pareto_fields = numeric_fields;
        } else {
            pareto_fields = string_fields;
        }

        paretoByLinLayout.removeAllViews(); // clear current pareto options

        // Each pass declares fresh final locals, so every click handler keeps its own pair of
        // columns.
        for (String field : pareto_fields) {

            // define group_by field and aggregated field based on chart field_name type
            final String group_by_field;
            final String aggregated_field;

            if (field_type.equals("String")) {
                group_by_field = field_name;
                aggregated_field = field;
            } else {
                group_by_field = field;
                aggregated_field = field_name;
            }

            TextView textView = new TextView(ctx);
            textView.setText(field);
            textView.setPadding(40,0,0,0);
            textView.setBackgroundResource(R.drawable.list_selector);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Aggregation Method");
                    // A pick rewrites all query pieces. For example, SUM on price grouped by city
                    // gives the title SUM of price by city and a result column named SUM(price),
                    // with the ten largest sums first.
                    builder.setItems(aggregates, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // cast the aggregated text field to numeric for pareto charts
                            aggregate = aggregates[which];

                            chart_type = "Pareto";
                            chart_title = aggregate + " of " + aggregated_field + " by " + group_by_field;
                            query_part_1 = "SELECT \"" + group_by_field + "\", " + aggregate + "(CAST(\"" + aggregated_field + "\" AS FLOAT)) AS \"" + aggregate + "(" + aggregated_field + ")\" FROM csv_data";
                            query_part_2 = " GROUP BY \"" + group_by_field + "\" ORDER BY " + aggregate + "(CAST(\"" + aggregated_field + "\" AS FLOAT)) DESC LIMIT 10;";

                            runChart();

                        }
                    });
                    builder.show();

                }
            });

            paretoByLinLayout.addView(textView);

        }

    }

    /**
     * Each other numeric column is offered as the second axis, and a click sets a two-column query
     * with no grouping. chart_title is left unchanged because runChart replaces the title for
     * scatterplots.
     */
    public void scatterPlotOptions() {

        scatterPlotWithLinLayout.removeAllViews(); //clear current scatterplot options

        for (String field : numeric_fields) {

            final String field_2 = field;
            TextView textView = new TextView(ctx);
            textView.setText(field_2);
            textView.setPadding(40,0,0,0);
            textView.setBackgroundResource(R.drawable.list_selector);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    chart_type = "Scatterplot";

                    query_part_1 = "SELECT \"" + field_name + "\", \"" + field_2 + "\" FROM csv_data";
                    query_part_2 = "";

                    runChart();

                }
            });

            scatterPlotWithLinLayout.addView(textView);

        }

    }

    /**
     * A date column is paired with numeric columns aggregated per month. Any other column is
     * aggregated per month of each date column.
     */
    public void trendOptions() {

        trendByLinLayout.removeAllViews(); // clear current trend options

        // identify, load fields opposite chart field data type
        if (field_type.equals("Date")) {
            trend_by_fields = numeric_fields;
        } else {
            trend_by_fields = date_fields;
        }

        for (String field : trend_by_fields) {

            // define date field and aggregated field based on chart field_name type
            final String group_by_field;
            final String aggregated_field;

            if (field_type.equals("Date")) {
                group_by_field = field_name;
                aggregated_field = field;
            } else {
                group_by_field = field;
                aggregated_field = field_name;
            }

            TextView textView = new TextView(ctx);
            textView.setText(field);
            textView.setPadding(40,0,0,0);
            textView.setBackgroundResource(R.drawable.list_selector);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Aggregate method?");
                    builder.setItems(aggregates, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            aggregate = aggregates[which];

                            chart_type = "TimeSeries";
                            chart_title = aggregate + " of " + aggregated_field + " by " + group_by_field;
                            // The year-month text is aliased back to the date column's name, and
                            // the aggregated column is named like AVG(amount). The semicolon stays
                            // in query_part_2, so it follows any filter.
                            query_part_1 = "SELECT STRFTIME('%Y-%m', \"" + group_by_field + "\") AS \"" + group_by_field + "\", " + aggregate + "(\"" + aggregated_field + "\") AS \"" + aggregate + "(" + aggregated_field + ")\" FROM csv_data";
                            query_part_2 = " GROUP BY STRFTIME('%Y-%m', \"" + group_by_field + "\") ORDER BY STRFTIME('%Y-%m', \"" + group_by_field + "\");";

                            runChart();

                        }
                    });
                    builder.show();

                }
            });

            trendByLinLayout.addView(textView);

        }

    }

    /**
     * Every chart change ends here. The shared query pieces and the current filter views fully
     * decide what is drawn, so callers only set fields before calling.
     */
    public void runChart() {

        // loop through filters to build query

        filter = "";

        // Filter views with texts A and B give " WHERE A AND B". With no views, filter stays empty
        // and the query runs unfiltered.
        for (int x=0; x<filtersLinLayout.getChildCount(); x++) {

            TextView filterText = (TextView) filtersLinLayout.getChildAt(x);

            if (x == 0) {
                filter = " WHERE " + filterText.getText().toString();
            } else {
                filter += " AND " + filterText.getText().toString();
            }

        }

        String query = query_part_1 + filter + query_part_2;
        cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        // For scatterplots, this title is replaced below by the correlation text.
        titleEditText.setText(chart_title);

        if (format.equals("Table")) {

            // show the results as a table
            chartLayout.removeAllViews();
            // generateTable also receives chart_type, so the table can depend on the kind of
            // chart.
            chartLayout.addView(graphHelper.generateTable(cursor,chart_type));

        } else { // format = "Chart"

            // format chart for specific chart_type
            if (chart_type.equals("Histogram")) {

                graphHelper.generateHistogram(cursor);

            } else if (chart_type.equals("Pareto")) {

                graphHelper.generatePareto(cursor);

            } else if (chart_type.equals("TimeSeries")) {

                graphHelper.generateTimeSeries(cursor);

            } else if (chart_type.equals("Scatterplot")) {

                graphHelper.generateScatterPlot(cursor);

                // update chart title with rough correlation
                double correlation = graphHelper.linearCorrelation(cursor);
                // The correlation is rounded to a whole number and shown with a percent sign in
                // the title box, in place of chart_title.
                String correlationText = Math.round(correlation) + "% Linear Correlation";

                titleEditText.setText(correlationText);

            }
        }

    }

}

package com.galratia.phonecharts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

class GraphHelper {
    private Context ctx;
    private LinearLayout linLayout;
    /**
     * These three SimpleDateFormat instances are shared by every method. SimpleDateFormat is not
     * thread-safe, so one GraphHelper must not be used from several threads at once.
     */
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-mm", Locale.US);
    final SimpleDateFormat month_format = new SimpleDateFormat("mmm");
    final SimpleDateFormat year_format = new SimpleDateFormat("yyyy");

    /**
     * Class Constructor
     * @param context Application context
     * @param linearlayout LinearLayout object to contain generated plot
     */
    public GraphHelper(Context context, LinearLayout linearlayout) {
        ctx = context;
        linLayout = linearlayout;
    }

    /**
     * Generate and draw Histogram plot with provided data
     * @param cursor Cursor object containing desired data
     * @return Generated XYPlot object
     */
    public XYPlot generateHistogram(Cursor cursor) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);

        // Reads the cursor with moveToNext from its current position. The cursor must be
        // positioned before its first row, or leading rows are skipped. The same applies to the
        // other cursor readers here.
        ArrayList<ArrayList<Double>> histogram_series_array = generateHistogramSeriesArray(cursor);
        final ArrayList<Double> bins = histogram_series_array.get(0);
        ArrayList<Double> counts = histogram_series_array.get(1);

        // inflate with a non-null root attaches the layout and returns that root. Clearing it
        // first leaves only one R.id.plot, so findViewById finds the new plot and not an older
        // one.
        linLayout.removeAllViews();
        View plot_view = inflater.inflate(R.layout.plot, linLayout);
        XYPlot plot = (XYPlot) plot_view.findViewById(R.id.plot);

        //Various aesthetic changes to graph
        plot.setPlotMargins(0, 0, 0, 0);
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.getGraphWidget().setSize(
                new SizeMetrics(
                        0, SizeLayoutType.FILL,
                        0, SizeLayoutType.FILL));
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 2);
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 2);
        // Fixing the lower bound at 0 keeps bar heights proportional to the counts.
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED); // Require range axis to start at zero
        plot.setRangeValueFormat(new DecimalFormat("###,###")); // Allows for range ticks to use commas

        // Create and add series to plot
        XYSeries series = new SimpleXYSeries(
                counts,
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                "series2");
        plot.addSeries(
                series,
                new BarFormatter(Color.parseColor("#3B7AD7"), Color.TRANSPARENT));

        //Set parameters of histogram
        BarRenderer barRenderer = (BarRenderer) plot.getRenderer(BarRenderer.class);
        barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);

        // Customize x axis domain labels to demonstrate bin boundaries
        plot.getGraphWidget().setDomainValueFormat((new Format() {
            // Create a formatter to use for domain values.
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The tick value is rounded to an index into bins, so a bar at x = i is labelled
                // with its upper edge. With 0..100, bar 1 shows "5.0". Tick values must stay
                // within 0..21.
                int index =  Math.round(Float.parseFloat(object.toString()));
                String number = String.format(Locale.US, "%.1f", bins.get(index));
                buffer.append(number);
                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                return (Arrays.asList(bins)).indexOf(string);
            }
        }));

        return plot;
    }

    /**
     * Generate and draw Pareto Chart plot with provided data
     * @param cursor Cursor object containing desired data
     * @return Generated XYPlot object
     */
    public XYPlot generatePareto(Cursor cursor) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);

        // Data needs to be in sorted order from database
        final List<String> categories = new ArrayList<>();
        final List<Integer> count = new ArrayList<>();

        linLayout.removeAllViews();

        // Rows are plotted in cursor order; no sorting is done here.
        while (cursor.moveToNext()) {
            categories.add( cursor.getString(0) );
            count.add( cursor.getInt(1) );
        }

        // Add empty strings to category array and zero's to count array
        // in order to allow space at beginning and end of axis
        categories.add(0, "");
        categories.add("");
        count.add(0, 0);
        count.add(0);

        View plot_view = inflater.inflate(R.layout.plot, linLayout);
        XYPlot plot = (XYPlot) plot_view.findViewById(R.id.plot);

        //Various aesthetic changes to graph
        plot.setPlotMargins(0, 0, 0, 0);
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.getGraphWidget().setSize(
                new SizeMetrics(
                        0, SizeLayoutType.FILL,
                        0, SizeLayoutType.FILL));
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().setDomainLabelOrientation(-30);
        plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 2);
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED); // Require range axis to start at zero
        plot.setRangeValueFormat(new DecimalFormat("###,###")); // Allows for range ticks to use commas

        // Create and add series to plot
        XYSeries series = new SimpleXYSeries(
                count,
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                "series2");
        plot.addSeries(
                series,
                new BarFormatter( Color.parseColor("#3B7AD7"), Color.BLACK ));

        //Set parameters of Pareto chart
        BarRenderer barRenderer = (BarRenderer) plot.getRenderer(BarRenderer.class);
        barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
        // Sets the gap between the bars. It applies together with the VARIABLE_WIDTH style set
        // just above.
        barRenderer.setBarGap(30);

        // Customize x axis domain labels to show category names
        plot.getGraphWidget().setDomainValueFormat((new Format() {
            // Create a formatter to use for domain values.
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The tick value rounds to an index into the padded categories list. That list
                // always has the same length as count.
                int index =  Math.round(Float.parseFloat(object.toString()));
                String label = categories.get(index);
                // Truncate axis labels to 10 characters
                if ( label.length() > 10 ) {
                    label = label.substring(0,10) + "...";
                }
                buffer.append(label);
                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                return (Arrays.asList(categories)).indexOf(string);
            }
        }));

        return plot;
    }

    /**
     * Generate table for provided data
     * @param cursor Cursor object containing desired data
     * @param chart_type String representation of what chart type to generate
     * @return TableLayout object containing the desired data
     */
    public TableLayout generateTable(Cursor cursor, String chart_type) {
        TableLayout table = new TableLayout(ctx);
        ArrayList<Double> counts = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        table.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Grab appropriate data values given chart type
        if (chart_type.equals("Pareto")) {
            while (cursor.moveToNext()) {
                labels.add(cursor.getString(0));
                counts.add(Double.valueOf(cursor.getString(1)));
            }
        }
        else if (chart_type.equals("Histogram")) {
            ArrayList<ArrayList<Double>> htgm_series_array = generateHistogramSeriesArray(cursor);
            ArrayList<Double> bins = htgm_series_array.get(0);
            counts = htgm_series_array.get(1);

            // Drops the two 0.0 pads added by generateHistogramSeriesArray, leaving 20 counts.
            // Label x is "bins[x] - bins[x+1]", so with 0..100 the first row reads "0.0 - 5.0"
            // beside the count of values up to 5.
            counts.remove(0);
            counts.remove(counts.size() - 1);

            // bins holds 22 entries, so this makes 20 labels, one per remaining count.
            for (int x = 0; x < bins.size() - 2; x++) {
                labels.add(String.format(Locale.US, "%.1f - %.1f",
                        bins.get(x),
                        bins.get(x + 1)));
            }
        }
        else if (chart_type.equals("TimeSeries")) {
            ArrayList<ArrayList<String>> time_series_array = generateTimeSeriesArray(cursor);
            labels = time_series_array.get(0);

            // Convert strings to proper format
            ArrayList<String> counts_str = time_series_array.get(1);

            for (String count_str : counts_str) {
                counts.add(Double.valueOf(count_str));
            }
        }

        // Add rows and cells to table such that labels and data appear in appropriate columns
        for (int x = 0; x < labels.size(); x++) {
            TableRow row = new TableRow(ctx);
            TableRow divider = new TableRow(ctx);

            TextView label = new TextView(ctx);
            TextView count = new TextView(ctx);

            label.setText(labels.get(x));
            // Counts are shown rounded to whole numbers, so 2.5 is shown as 3.
            count.setText(String.valueOf(Math.round(counts.get(x))));
            count.setPadding(50, 0, 0, 0);
            count.setGravity(Gravity.END);

            row.addView(label);
            row.addView(count);

            divider.setMinimumHeight(1);
            divider.setBackgroundColor(Color.GRAY);

            table.addView(row);
            // Each data row is followed by a 1-pixel gray row, so the table has two children per
            // label.
            table.addView(divider);
        }

        return table;
    }

    /**
     * Generate and draw Scatter plot with provided data
     * @param cursor Cursor object containing desired data
     * @return Generated XYPlot object
     */
    public XYPlot generateScatterPlot(Cursor cursor) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View plot_view;
        XYPlot plot;
        String field_1_name;
        String field_2_name;
        ArrayList<String> field_1_values = new ArrayList<>();
        ArrayList<String> field_2_values = new ArrayList<>();

        // The first two columns give both the data and the axis titles. A cursor with fewer than
        // two columns throws here.
        String[] column_names = cursor.getColumnNames();
        field_1_name = column_names[0];
        field_2_name = column_names[1];

        linLayout.removeAllViews();

        while (cursor.moveToNext()) {
            field_1_values.add(cursor.getString(0));
            field_2_values.add(cursor.getString(1));
        }

        plot_view = inflater.inflate(R.layout.plot, linLayout);
        plot = (XYPlot) plot_view.findViewById(R.id.plot);

        //Various aesthetic changes to graph
        plot.setPlotMargins(0, 0, 0, 0);
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.getGraphWidget().setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL));
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getDomainLabelWidget().position(
                0,XLayoutStyle.ABSOLUTE_FROM_CENTER,
                0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.BOTTOM_MIDDLE );
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 2);
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 2);
        plot.setDomainValueFormat(new DecimalFormat("###,###")); // Allows for domain ticks to use commas
        plot.setRangeValueFormat(new DecimalFormat("###,###")); // Allows for range ticks to use commas
        plot.setDomainLabel(field_1_name);
        plot.setRangeLabel(field_2_name);

        // create a series using a formatter
        XYSeries series1 = generateScatterSeries("series", field_1_values, field_2_values);

        plot.addSeries(series1,
                new LineAndPointFormatter(null, Color.parseColor("#3B7AD7"), null, null));

        return plot;
    }

    /**
     * Generate scatter series data given two series arrays
     * @param title Desired title for series
     * @param x_values ArrayList containing desired x-axis values
     * @param y_values ArrayList containing desired y-axis values
     * @return XYSeries object
     */
    private XYSeries generateScatterSeries(String title, ArrayList<String> x_values,
                                           ArrayList<String> y_values) {
        SimpleXYSeries series = new SimpleXYSeries(title);
        Random    rand = new Random();

        // Improves performance by limiting number of internal points
        if (x_values.size() > 5000) {
            for (int x = 0; x < 5000; x++) {
                int index = rand.nextInt(x_values.size() - 1);
                try {
                    series.addLast(Double.valueOf(x_values.get(index)), Double.valueOf(y_values.get(index)));
                }
                catch (NumberFormatException e) { }
            }
        }
        else {
            for (int x = 0; x < x_values.size(); x++) {
                try {
                    series.addLast(Double.valueOf(x_values.get(x)), Double.valueOf(y_values.get(x)));
                }
                catch (NumberFormatException e) { }
            }
        }

        return series;
    }

    /**
     * Determine statistical correlation between two data series
     * @param cursor Desired data to be used in correlation test
     * @return Absolute coefficient of linear correlation as a percentage
     */
    public double linearCorrelation(Cursor cursor) {
        double sum_x = 0;
        double sum_x2 = 0;
        double sum_y = 0;
        double sum_y2 = 0;
        double sum_xy = 0;
        double correlation;
        Random rand = new Random();
        ArrayList<Double[]> data_points = new ArrayList<>();

        // Improves performance by limiting number of points used in calculation
        if (cursor.getCount() > 5000) {
            for (int x = 0; x < 5000; x++) {
                int index = rand.nextInt(cursor.getCount() - 1);

                try {
                    cursor.moveToPosition(index);
                    data_points.add(new Double[] {
                            Double.valueOf(cursor.getString(0)),
                            Double.valueOf(cursor.getString(1))
                    });
                }
                catch (NumberFormatException e) { }
            }
        }
        else {
            for (int x = 0; x < cursor.getCount(); x++) {
                try {
                    cursor.moveToPosition(x);
                    data_points.add(new Double[] {
                            Double.valueOf(cursor.getString(0)),
                            Double.valueOf(cursor.getString(1))
                    });
                }
                catch (NumberFormatException e) { }
            }
        }

        int n = data_points.size();

        for (int x = 0; x < n; x++) {
            sum_x += data_points.get(x)[0];
            sum_x2 += (data_points.get(x)[0] * data_points.get(x)[0]);
            sum_y += data_points.get(x)[1];
            sum_y2 += (data_points.get(x)[1] * data_points.get(x)[1]);
            sum_xy += data_points.get(x)[0] * data_points.get(x)[1];
        }

        // This is the Pearson coefficient. For the points (1,2), (2,4), (3,6): n = 3, sum_x = 6,
        // sum_x2 = 14, sum_y = 12, sum_y2 = 56, sum_xy = 28. The numerator is 84 - 72 = 12 and the
        // denominator is sqrt(6) * sqrt(24) = 12, so the result is 1. When n is 0, or either
        // column has zero variance, the result is NaN.
        correlation = ((n * sum_xy - sum_x * sum_y) / (Math.sqrt(n * sum_x2 - sum_x * sum_x ) * Math.sqrt(n * sum_y2 - sum_y * sum_y)));

        // A coefficient of -0.8 is returned as 80. The sign is dropped, so the caller cannot tell
        // a positive correlation from a negative one.
        return Math.abs(correlation) * 100; // * 100 => convert double to percentage
    }

    /**
     * Generate and draw Time Series plot with provided data
     * @param cursor Cursor object containing desired data
     * @return Generated XYPlot object
     */
    public XYPlot generateTimeSeries(Cursor cursor) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        ArrayList<String> counts_str;

        // Get datasets
        ArrayList<ArrayList<String>> time_series_array = generateTimeSeriesArray(cursor);
        final ArrayList<String> months = time_series_array.get(0);
        ArrayList<Double> counts = new ArrayList<>();

        //Convert strings to proper format
        counts_str = time_series_array.get(1);

        for (String count_str : counts_str) {
            counts.add(Double.valueOf(count_str));
        }

        // Clear graph space
        linLayout.removeAllViews();

        // Create new plot
        View plot_view = inflater.inflate(R.layout.plot, linLayout);
        XYPlot plot = (XYPlot) plot_view.findViewById(R.id.plot);
        plot.setPlotMargins(0, 0, 0, 0);
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.getGraphWidget().setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL));
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getDomainLabelWidget().position(
                0,XLayoutStyle.ABSOLUTE_FROM_CENTER,
                0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.BOTTOM_MIDDLE );
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 2);
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 2);
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        plot.setDomainLabel("Month");
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());
        plot.setRangeValueFormat(new DecimalFormat("###,###")); // Allows for range ticks to use commas

        // create a series using a formatter
        XYSeries series = new SimpleXYSeries(
                counts,
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                "series2");
        plot.addSeries(
                series,
                new LineAndPointFormatter(Color.parseColor("#3B7AD7"), null, null, null ));

        // Configure domain labels
        plot.getGraphWidget().setDomainValueFormat((new Format() {
            // Create a formatter to use for domain values.
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The rounded tick value indexes months. There is one entry per month step,
                // including the filled gaps, matching the counts series.
                int index =  Math.round(Float.parseFloat(object.toString()));
                String month = months.get(index);
                buffer.append(month);
                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                return (Arrays.asList(months)).indexOf(string);
            }
        }));

        return plot;
    }

    /**
     * Generate histogram series data for provided raw data
     * @param cursor Cursor object containing desired data
     * @return ArrayList containing both the bins and counts to be associated
     */
    public ArrayList<ArrayList<Double>> generateHistogramSeriesArray(Cursor cursor) {
        ArrayList<ArrayList<Double>> histogram_series_array = new ArrayList<>();
        ArrayList<Double> data = new ArrayList<>();
        ArrayList<Double> bins = new ArrayList<>();
        ArrayList<Double> counts = new ArrayList<>();
        Double max;
        Double min;
        Double bin_size;
        int bin_spot = 0;

        while (cursor.moveToNext()) {
            // Ignore blank cells and non-numeric data
            try {
                data.add(Double.valueOf(cursor.getString(0)));
            }
            catch (NumberFormatException e) { }
        }

        // Ensure that data is sorted
        Collections.sort(data);

        // Throws IndexOutOfBoundsException when no row holds a number. When all values are equal,
        // bin_size is 0 and every value falls into the first bin.
        min = data.get(0);
        max = data.get(data.size() - 1);
        bin_size = (max - min) / 20;

        // Binning process
        bin_spot = 0;
        double data_value = data.get(0);

        // Twenty bins of equal width run from min upward. Each pass counts the sorted values up to
        // and including bin_max, so a value equal to an edge lands in the lower bin. With min 0
        // and max 100, bin_size is 5 and the first bin holds values up to 5.0. The last edge is
        // max itself, since min + 20 * bin_size can round below it.
        for (int x = 1; x <= 20; x++) {
            Double bin_max = x == 20 ? max : min + x * bin_size;
            double bin_count = 0;

            while (data_value <= bin_max) {
                // After the last value is counted, data_value keeps its old value and bin_spot
                // equals data.size(). This check is what stops the loop from counting that value
                // again.
                if (bin_spot >= data.size()) {
                    break;
                }
                bin_count += 1;
                bin_spot += 1;
                if (bin_spot < data.size()) {
                    data_value = data.get(bin_spot);
                }
            }

            bins.add(bin_max);
            counts.add(bin_count);
        }

        // The bins list ends with 22 entries: min, the 20 upper edges, then max. The counts list
        // gets a 0.0 at each end below, so it also has 22 entries and index i of counts lines up
        // with index i of bins. For 0..100 the bins are 0, 5, 10, ..., 100, 100.
        bins.add(0, min);
        bins.add(max);

        counts.add(0, 0.0);
        counts.add(0.0);

        histogram_series_array.add(bins); // index 0
        histogram_series_array.add(counts); // index 1

        return histogram_series_array;
    }

    /**
     * Generates time series array given raw data
     * @param cursor Cursor object containing desired data
     * @return ArrayList containing both the month labels and counts to be associated
     */
    public ArrayList<ArrayList<String>> generateTimeSeriesArray(Cursor cursor) {
        ArrayList<ArrayList<String>> time_series_array = new ArrayList<>();
        Date previous_month = new Date(0);
        ArrayList<String> months = new ArrayList<>();
        ArrayList<String> counts = new ArrayList<>();

        while (cursor.moveToNext()) {
            try {
                Date current_month = df.parse(cursor.getString(0));
                Double count = Double.valueOf(cursor.getString(1));

                // A Date(0) value marks "no row seen yet". The first parseable row becomes its own
                // predecessor, so no gap filler is added before it.
                if (previous_month.equals(new Date(0))) {
                    // Programmer friendly way of saying empty value
                    previous_month = current_month;
                }

                int prev_month = Integer.valueOf(month_format.format(previous_month));
                int prev_year = Integer.valueOf(year_format.format(previous_month));
                int curr_month = Integer.valueOf(month_format.format(current_month));
                int curr_year = Integer.valueOf(year_format.format(current_month));

                // In case of non-regular months fill in missing months with blanks
                while (prev_month != curr_month || prev_year != curr_year) {
                    if (prev_month == 12) {
                        prev_year += 1;
                        prev_month = 1;
                    } else {
                        prev_month += 1;
                    }

                    if (prev_month != curr_month || prev_year != curr_year) {
                        String string_month = String.valueOf(prev_month);
                        if (string_month.length() == 1) {
                            months.add(convertToMonthName(String.valueOf(prev_year) + "-0" + string_month));
                        } else {
                            months.add(convertToMonthName(String.valueOf(prev_year) + "-" + string_month));
                        }
                        // Counts are kept as strings, and callers convert them back with
                        // Double.valueOf. months and counts are always appended together, so they
                        // stay the same length.
                        counts.add("0.0");
                    }
                }

                months.add(convertToMonthName(cursor.getString(0)));
                counts.add(String.valueOf(count));
                previous_month = current_month;
            }
            catch (ParseException e) { } //date in wrong format
            catch (NullPointerException e) { } //date doesn't exist
        }

        time_series_array.add(months);
        time_series_array.add(counts);

        return time_series_array;
    }

    /**
     * Converts month strings in yyyy-MM format to more user readable format: MMM YYYY
     * @param month String object containing in 'raw' format
     * @return String of converted month name
     */
    public String convertToMonthName(String month) {
        // The empty string is returned when the text does not parse or the number read falls
        // outside 1..12.
        String converted_name = "";

        try {
            Date dt = df.parse(month);
            switch (Integer.valueOf(month_format.format(dt))) {
                case 1:
                    converted_name = "Jan " + year_format.format(dt);
                    break;
                case 2:
                    converted_name = "Feb " + year_format.format(dt);
                    break;
                case 3:
                    converted_name = "Mar " + year_format.format(dt);
                    break;
                case 4:
                    converted_name = "Apr " + year_format.format(dt);
                    break;
                case 5:
                    converted_name = "May " + year_format.format(dt);
                    break;
                case 6:
                    converted_name = "Jun " + year_format.format(dt);
                    break;
                case 7:
                    converted_name = "Jul " + year_format.format(dt);
                    break;
                case 8:
                    converted_name = "Aug " + year_format.format(dt);
                    break;
                case 9:
                    converted_name = "Sep " + year_format.format(dt);
                    break;
                case 10:
                    converted_name = "Oct " + year_format.format(dt);
                    break;
                case 11:
                    converted_name = "Nov " + year_format.format(dt);
                    break;
                case 12:
                    converted_name = "Dec " + year_format.format(dt);
                    break;
            }
        }
        catch (ParseException e) { } //date in wrong format

        return converted_name;
    }
}

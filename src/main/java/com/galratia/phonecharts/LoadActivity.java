/*
 * Reads a CSV, either from the intent's data URI or from a file_path extra, into the csv_data
 * table, then unhides the three entry points. onCreate shows a progress dialog and starts
 * LoadDataTask. Its doInBackground drops the table and rebuilds it from the header row, then
 * inserts each following row. onPostExecute then reads the table's column names and wires the
 * click listeners. The task and the activity share the CSV reader, the DB helper and the intent.
 * An unreadable file or a failed insert calls finish(), which onPostExecute checks before touching
 * the table.
 */
package com.galratia.phonecharts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Loads a CSV into the csv_data table and then shows the three entry points to the charts and the
 * models. Each load replaces the table, except when the path of the last good load is opened again.
 */
public class LoadActivity extends AppCompatActivity {
    // load data into SQLite database

    TextView autoChartsText, customChartText, machineLearningText;
    Context ctx = this;
    DBHelper dbHelper = new DBHelper(ctx);
    Intent intent;
    CSVReader csvReader;
    Cursor cursor;
    BufferedReader reader;
    AssetManager assetManager;
    Uri uri;
    ProgressDialog progress;

    /**
     * Used as a pair in doInBackground: a cell that us_df can parse is rewritten with iso_df.
     */
    SimpleDateFormat iso_df = new SimpleDateFormat("yyyy-mm-dd", Locale.US);
    SimpleDateFormat us_df = new SimpleDateFormat("mm/dd/yyyy", Locale.US);
    /**
     * Parses US currency text. For example, "$1,234.50" parses to 1234.5 and is stored as
     * "1234.5".
     */
    NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);

    String[] ml_algorithms = {"Naive Bayes", "Linear Regression"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        assetManager = getApplicationContext().getAssets();
        intent = getIntent();
        uri = intent.getData();

        autoChartsText = (TextView) findViewById(R.id.autoChartsText);
        customChartText = (TextView) findViewById(R.id.customChartText);
        machineLearningText = (TextView) findViewById(R.id.machineLearningText);
        progress = new ProgressDialog(ctx);

        // The entry points stay hidden until onPostExecute has a table to offer, so none can be
        // tapped mid-load.
        autoChartsText.setVisibility(View.INVISIBLE);
        customChartText.setVisibility(View.INVISIBLE);
        machineLearningText.setVisibility(View.INVISIBLE);

        progress.setTitle("Loading Data");
        progress.setMessage("Please wait...");
        progress.show();

        // The load runs off the UI thread. The progress dialog is dismissed in onPostExecute on
        // both the success path and the finished path.
        LoadDataTask task = new LoadDataTask();
        task.execute();
    }

    /**
     * The fields are initialised when the task is built in onCreate. new_file decides whether the
     * table is rebuilt, and line_number lets the error toast point at the failing row.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        int line_number = 1;
        boolean new_file = true;

        /**
         * Says the selected file can't be read and closes this screen. Nothing was read, so the
         * table from the last good load is kept.
         */
        private void unreadableFile() {
            // Toasts must be shown on the UI thread, and this method is called from
            // doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "App encountered the following error with selected file", Toast.LENGTH_LONG).show();
                }
            });
            new_file = false;
            finish();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A data URI is read through the content resolver. This branch never reads or writes
            // the "Last Read File" key, so it rebuilds the table unless opening fails.
            if (uri != null){
                try {
                    InputStream csvStream = getContentResolver().openInputStream(uri);
                    csvReader = new CSVReader(new InputStreamReader(csvStream));
                } catch (FileNotFoundException e) {
                    unreadableFile();
                }
            }
            else{
                try {
                    // With no extras or no file_path, this or the FileReader below throws
                    // NullPointerException, which is caught below and keeps the existing table.
                    String file_path = intent.getExtras().getString("file_path");
                    String last_file = sharedPref.getString("Last Read File", "");

                    reader = new BufferedReader(new FileReader(file_path));
                    csvReader = new CSVReader(reader);

                    // A repeat of the last good path means the table already holds this file, so
                    // parsing is skipped. For example, opening a.csv twice in a row reads it once.
                    if (file_path.equals(last_file)){
                        new_file = false;
                    }else{
                        // Saved before the load is tried; the catch block removes it again if the
                        // load fails.
                        editor.putString("Last Read File", file_path);
                        editor.commit();
                    }

                } catch (IOException e) {
                    unreadableFile();
                }
                catch (NullPointerException e) {
                    new_file = false;
                }
            }
            // if not reading same file as before
            if (new_file){
                try {
                    // Dropped before the header is even read, so once this runs the previous data
                    // is gone whether or not this load succeeds.
                    dbHelper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS csv_data;");
                    String[] column_names = csvReader.readNext();
                    int columns = 0;
                    String create_table_sql = "CREATE TABLE IF NOT EXISTS csv_data(";
                    String insert_sql = "INSERT INTO csv_data(";

                    // Empty header cells are skipped, quotes are stripped, and every column is
                    // TEXT. For example, the header Date,"Amount", gives columns = 2, CREATE TABLE
                    // IF NOT EXISTS csv_data('Date' TEXT,'Amount' TEXT); and INSERT INTO
                    // csv_data('Date','Amount') VALUES(?,?).
                    for (String column_name : column_names) {
                        if (column_name.length() > 0) {
                            column_name = column_name.replace("\"", ""); // column names shouldn't have quotes
                            column_name = column_name.replace("'", "");
                            create_table_sql += "'" + column_name + "' TEXT,";
                            insert_sql += "'" + column_name + "',";
                            ++columns;
                        }
                    }

                    // Cuts the trailing comma left by the loop. If no header cell was kept, this
                    // cuts the opening parenthesis instead, and the resulting SQL fails as an
                    // SQLiteException that the catch below handles.
                    create_table_sql = create_table_sql.substring(0, create_table_sql.length() - 1) + ");";
                    insert_sql = insert_sql.substring(0, insert_sql.length() - 1) + ") VALUES(";
                    // There is one placeholder per kept column, and values bind by position.
                    for (int x = 0; x < columns; x++) {
                        insert_sql += "?,";
                    }
                    insert_sql = insert_sql.substring(0, insert_sql.length() - 1) + ")";

                    dbHelper.getWritableDatabase().execSQL(create_table_sql);

                    // insert all rows in one transaction
                    dbHelper.getReadableDatabase().beginTransaction();
                    String[] lineArr;
                    while ((lineArr = csvReader.readNext()) != null) {
                        String[] insert_values = new String[columns];
                        for (int x = 0; x < columns; x++) {
                            // Cells are taken by position from the start of the row. Each is tried
                            // first as a date, then as currency, and is otherwise stored as read.
                            String value = lineArr[x];

                            // DateFormat.parse reads from the start of the text and does not
                            // require the whole cell to match.
                            try {
                                Date dt = us_df.parse(value);
                                value = iso_df.format(dt); // format to yyyy-mm-dd
                            } catch (ParseException e) {
                                // not dates
                            }

                            // Runs on the value that may already have been reformatted. Text that
                            // does not parse as US currency is left unchanged.
                            try {
                                value = nf.parse(value).toString(); // parse currency if it is an amount, convert to number
                            } catch (ParseException e) {
                                // not currency
                            }

                            insert_values[x] = value;
                        }

                        // Runs inside the open transaction, so nothing is committed until
                        // setTransactionSuccessful and endTransaction below.
                        dbHelper.getWritableDatabase().execSQL(insert_sql, insert_values);
                        ++line_number;
                    }

                    // Reached only when every row was inserted; endTransaction then commits them
                    // together.
                    dbHelper.getWritableDatabase().setTransactionSuccessful();
                    dbHelper.getWritableDatabase().endTransaction();

                } catch (SQLiteException | IOException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                    // A row shorter than the header, or an empty file with no header, fails here
                    // too. The rows read so far are rolled back, and the path is forgotten so that
                    // opening it again reads it again.
                    if (dbHelper.getWritableDatabase().inTransaction()) {
                        // Ending without setTransactionSuccessful rolls the inserts back.
                        dbHelper.getWritableDatabase().endTransaction();
                    }
                    editor.remove("Last Read File");
                    editor.commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The four toasts are queued and shown one after another, and the last
                            // one shows the exception text.
                            Toast.makeText(ctx, "Error at line " + line_number, Toast.LENGTH_LONG).show();
                            Toast.makeText(ctx, "Make sure data set format is correct and there are no commas within data values", Toast.LENGTH_LONG).show();
                            Toast.makeText(ctx, "See Tips section to learn more about formatting", Toast.LENGTH_LONG).show();
                            Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                    finish();
                }
            }
            // The reader is closed whether the file was read, kept or failed.
            try {
                if (csvReader != null) {
                    csvReader.close();
                }
            } catch (IOException e) {
                // nothing is left to read
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed load has already closed this screen and may have left no csv_data table.
            if (isFinishing()) {
                progress.dismiss();
                return;
            }
            // LIMIT 1 is enough, because the column names come from the result's columns even when
            // the table has no rows.
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM csv_data LIMIT 1;", null);
            final String[] column_names = cursor.getColumnNames();
            cursor.close();

            // AutoCharts on click listener
            autoChartsText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent autoChartsIntent = new Intent(ctx, AutoChartsActivity.class);
                    startActivity(autoChartsIntent);
                }
            });

            // CustomChart on click listener
            customChartText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // get list item by field name
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Pick A Field");

                    // The items are the table's column names in table order, so which indexes
                    // straight into column_names.
                    builder.setItems(column_names, new DialogInterface.OnClickListener() {
                        @Override
                        // which is based on 0 indexing
                        public void onClick(DialogInterface dialog, int which) {
                            String field_name = column_names[which];
                            Intent customChartIntent = new Intent(ctx, CustomChartActivity.class);
                            customChartIntent.putExtra("field_name", field_name);
                            startActivity(customChartIntent);
                        }
                    });

                    builder.show();
                }
            });

            // machine learning OCl
            machineLearningText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Select Algorithm");

                    builder.setItems(ml_algorithms, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mlIntent = new Intent(ctx, MachineLearningActivity.class);
                            // Passes the exact string that MachineLearningActivity compares
                            // against "Linear Regression".
                            mlIntent.putExtra("algorithm", ml_algorithms[which]);
                            startActivity(mlIntent);
                        }
                    });

                    builder.show();
                }
            });

            // Shown only after every listener is set.
            customChartText.setVisibility(View.VISIBLE);
            autoChartsText.setVisibility(View.VISIBLE);
            machineLearningText.setVisibility(View.VISIBLE);
            progress.dismiss();
        }
    }
}

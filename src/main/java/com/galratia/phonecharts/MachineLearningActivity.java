/*
 * Builds the inputs for a model run from the csv_data table. onCreate reads one row to choose
 * which columns may be picked and fills the target spinner with them. Each spinner selection
 * rebuilds one checkbox per remaining column. The run button turns the checked boxes and the
 * selected target into a SELECT query and passes it, with the algorithm and the feature names, to
 * ModelOutputActivity.
 */
package com.galratia.phonecharts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MachineLearningActivity extends AppCompatActivity {
    /*  Lets the user select a target (what to predict) and the features used for training,
    then opens the model output for the chosen algorithm when the run button is clicked.
     */

    Context ctx = this;
    /**
     * selectable_features backs both the spinner and the checkboxes; selected_features is rebuilt
     * on each run click.
     */
    ArrayList<String> selectable_features, selected_features;
    DBHelper dbHelper = new DBHelper(this);
    String algorithm, target;
    Cursor cursor;
    Spinner targetSpinner;
    ArrayAdapter targetSpinnerAdapter;
    LinearLayout featuresLinLayout;
    Button runButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_learning);
        selectable_features = new ArrayList<>();
        featuresLinLayout = (LinearLayout) findViewById(R.id.featuresLinLayout);
        runButton = (Button) findViewById(R.id.runButton);

        targetSpinner = (Spinner) findViewById(R.id.targetSpinner);

        Intent mlIntent = getIntent();
        algorithm = mlIntent.getStringExtra("algorithm");

        // One row is enough to test which columns hold numbers.
        cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM csv_data LIMIT 1;", null);
        cursor.moveToFirst();

        for (int x = 0;x < cursor.getColumnCount();++x){
            // For "Linear Regression", a column is offered only if its first row's value parses as
            // a double. A loaded amount such as "$1,234.50" was stored as "1234.5", so it
            // qualifies. Any other algorithm offers every column.
            if (algorithm.equals("Linear Regression")){
                // Trainable values can only be numeric
                try{
                    Double.valueOf(cursor.getString(x));
                    selectable_features.add(cursor.getColumnName(x));
                }catch (NumberFormatException | CursorIndexOutOfBoundsException e){
                    // not a number, or no row to tell, don't use for target or features
                }
            }
            else{
                selectable_features.add(cursor.getColumnName(x));
            }
        }
        cursor.close();

        // The adapter wraps the same list, so the spinner shows selectable_features in table
        // order.
        targetSpinnerAdapter = new ArrayAdapter<>(this, R.layout.blank_list_view_format,
                R.id.blankText, selectable_features);


        // target Spinner selection set
        targetSpinner.setAdapter(targetSpinnerAdapter);

        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null)
                    target = selectable_features.get(0);
                else
                    target = ((TextView) MachineLearningActivity.this.findViewById(R.id.blankText)).getText().toString();
                // The checkboxes are rebuilt on each selection, so earlier ticks are cleared and
                // the new target is never offered as a feature. For example, columns A, B and C
                // with target B give boxes for A and C.
                featuresLinLayout.removeAllViews();
                for (String value : selectable_features) {
                    // can't use target field for training
                    if (!value.equals(target)) {
                        CheckBox cb = new CheckBox(ctx);
                        cb.setText(value);
                        featuresLinLayout.addView(cb);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent outputIntent = new Intent(ctx, ModelOutputActivity.class);
                // The query uses the spinner's selected item, not the `target` field. With no
                // selectable column there is no item, and no feature to check either.
                String _target = String.valueOf(targetSpinner.getSelectedItem());
                outputIntent.putExtra("target", _target);

                // The unquoted name already went into the extra above; only the query gets the
                // quotes.
                _target = "\"" + _target + "\""; // quoted as an SQL identifier

                String fields = "";
                selected_features = new ArrayList<>();
                int feature_count = 0;
                // Get all checked values
                for (int x = 0; x < featuresLinLayout.getChildCount(); ++x) {
                    CheckBox checkBox = (CheckBox) featuresLinLayout.getChildAt(x);
                    if (checkBox.isChecked()) {
                        fields += "\"" + checkBox.getText().toString() + "\", ";
                        selected_features.add(checkBox.getText().toString());
                        ++feature_count;
                    }
                }

                if (feature_count > 0){
                    // Each field ends in ", ", so the target closes the list. For example,
                    // features Amount and Qty with target Price give SELECT "Amount", "Qty",
                    // "Price" FROM csv_data; and the target is always the last column.
                    String query = "SELECT " + fields + _target + " FROM csv_data;";
                    outputIntent.putExtra("algorithm", algorithm);
                    // Passed as an ArrayList extra, in the same order as the query's feature
                    // columns.
                    outputIntent.putExtra("features", selected_features);
                    outputIntent.putExtra("query", query);
                    startActivity(outputIntent);
                }
                else{
                    Toast.makeText(ctx, "Select at least 1 feature", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

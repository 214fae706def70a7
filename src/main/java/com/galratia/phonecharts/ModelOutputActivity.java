/*
 * Reads rows from an SQL query passed in the launching intent, splits them into training and test
 * sets, and fits one of two models on a background task. One model predicts the most frequent
 * label among training rows whose features match exactly; the other is ordinary least squares
 * linear regression. onCreate builds one input field per feature, shows a progress dialog and
 * starts the task. The task calls train_test_split, which fills the shared x/y lists and closes
 * the cursor, then fits and scores the model. Its onPostExecute reports accuracy or mean squared
 * error, wires predictButton to predict from the typed values, makes the button visible and
 * dismisses the dialog.
 */
package com.galratia.phonecharts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ModelOutputActivity extends AppCompatActivity {

    DBHelper dbHelper = new DBHelper(this);
    String algorithm;
    ArrayList<String> features;

    /**
     * Each x row holds the feature strings of one query row in column order, without the last
     * column; the y lists hold that last column. Index i of an x list pairs with index i of its y
     * list.
     */
    ArrayList<ArrayList<String>> x_train = new ArrayList<ArrayList<String>>();
    ArrayList<String> y_train = new ArrayList<String>();
    ArrayList<ArrayList<String>> x_test = new ArrayList<ArrayList<String>>();
    ArrayList<String> y_test = new ArrayList<String>();

    Cursor cursor;
    TextView predictionText, accuracyText;
    LinearLayout featureLinLayout;
    Button predictButton;
    ProgressDialog progress;
    /**
     * Set to the mode of the training labels before any prediction is made, and returned when no
     * training row matches the input.
     */
    String[] base_rate;
    /**
     * Unseeded, so the test rows, and with them the reported score, can differ between runs on the
     * same data.
     */
    Random rand = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_output);

        //Get variables from the launching intent
        Intent intent = getIntent();
        // The query is expected to return the feature columns first and the target last, because
        // train_test_split treats the final column as the label. The feature list must follow the
        // same column order, since inputs are read by position.
        String target = intent.getStringExtra("target");
        algorithm = intent.getStringExtra("algorithm");
        features = intent.getStringArrayListExtra("features");
        String query = intent.getStringExtra("query");

        //Query data using given query and get cursor
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(query, null);

        predictionText = (TextView) findViewById(R.id.predictionText);
        featureLinLayout = (LinearLayout) findViewById(R.id.featuresLinLayout);
        accuracyText = (TextView) findViewById(R.id.accuracyText);
        TextView targetText = (TextView) findViewById(R.id.targetText);
        predictButton = (Button) findViewById(R.id.predictButton);

        progress = new ProgressDialog(this);

        targetText.setText(target + ":");
        // Stays hidden until onPostExecute has attached a listener, so no prediction can run
        // before the model is built.
        predictButton.setVisibility(View.INVISIBLE);

        //Add EditTexts for entering features
        for (String feature : features) {
            EditText featureEditText = new EditText(this);
            featureEditText.setHint(feature);
            // Only regression limits the keyboard to signed decimals; for the other model the
            // typed text is compared as a raw string.
            if (algorithm.equals("Linear Regression")) {
                featureEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            featureLinLayout.addView(featureEditText);
        }


        progress.setTitle("Executing Machine Learning Algorithm");
        progress.setMessage("Please wait...");
        progress.show();

        // Any algorithm value other than this exact string runs linear regression.
        if (algorithm.equals("Naive Bayes")) {
            new NaiveBayes().execute();
        }

        else {
            new LinearRegression().execute();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action_handled;
        // Only the up/home button is handled; returning false leaves other items to other
        // handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                action_handled = true;
                break;
            default:
                action_handled = false;
        }
        return action_handled;
    }

    //Multiply two matrices
    public ArrayList<ArrayList<Double>> multiply_matrix(
            ArrayList<ArrayList<Double>> matrix_1, ArrayList<ArrayList<Double>> matrix_2) {

        // Row-by-column product; the inner loop runs over row_1's length, so matrix_2 needs at
        // least that many rows. Example: [[1,2]] times [[3],[4]] gives [[11]].
        ArrayList<ArrayList<Double>> new_matrix = new ArrayList<ArrayList<Double>>();

        for (ArrayList<Double> row_1 : matrix_1) {
            ArrayList<Double> new_matrix_row = new ArrayList<Double>();
            //Loop through columns
            for (int x = 0; x < matrix_2.get(0).size(); x++) {
                Double dot_product = 0.0;
                for (int y = 0; y < row_1.size(); y++) {
                    Double matrix_1_value = row_1.get(y);
                    Double matrix_2_value = matrix_2.get(y).get(x);
                    dot_product += matrix_1_value * matrix_2_value;
                }
                new_matrix_row.add(dot_product);
            }
            new_matrix.add(new_matrix_row);
        }
        return new_matrix;
    }


    public ArrayList<ArrayList<Double>> transpose_matrix(ArrayList<ArrayList<Double>> matrix) {

        ArrayList<ArrayList<Double>> tr_matrix = new ArrayList<ArrayList<Double>>();

        // The width is taken from the first row, so the input must be non-empty with rows of equal
        // length.
        for (int x = 0; x < matrix.get(0).size(); x++) {
            ArrayList<Double> transposed_row = new ArrayList<Double>();
            for (ArrayList<Double> row : matrix) {
                transposed_row.add(row.get(x));
            }
            tr_matrix.add(transposed_row);
        }

        return tr_matrix;
    }

    /**
     * Laplace expansion along the first row with alternating signs, recursing until a 2x2 base
     * case. Example: [[1,2,3],[0,1,4],[5,6,0]] gives 1·(−24) − 2·(−20) + 3·(−5) = 1.
     */
    public double find_determinant(ArrayList<ArrayList<Double>> matrix) {
        double det = 0;
        int multiplier = 1;

        if (matrix.size() == 2) {
            det = (matrix.get(0).get(0) * matrix.get(1).get(1)) - (matrix.get(0).get(1) * matrix.get(1).get(0));
        }

        else {
            for (int y = 0; y < matrix.size(); y++){
                ArrayList<ArrayList<Double>> submatrix = new ArrayList<ArrayList<Double>>();
                for (int x = 1; x < matrix.size(); x++) {
                    ArrayList<Double> submatrix_row = new ArrayList<Double>();
                    for (int y2 = 0; y2 < matrix.size(); y2++) {
                        if (y2 != y) {
                            submatrix_row.add(matrix.get(x).get(y2));
                        }
                    }
                    submatrix.add(submatrix_row);
                }

                det += matrix.get(0).get(y) * find_determinant(submatrix) * multiplier;
                multiplier *= -1;
            }
        }

        return det;
    }

    public ArrayList<ArrayList<Double>> inverted_matrix(ArrayList<ArrayList<Double>> og_matrix) {

        ArrayList<ArrayList<Double>> inverted_matrix = new ArrayList<ArrayList<Double>>();
        ArrayList<ArrayList<Double>> cofactors_matrix = new ArrayList<ArrayList<Double>>();
        double multiplier = 1;
        Double determinant = 0.0;

        // 2x2 uses the closed form [[d,−b],[−c,a]] divided by the determinant. Larger sizes build
        // the cofactor matrix, transpose it and divide by the determinant. A zero determinant
        // yields Infinity or NaN entries, since double division does not throw.
        if (og_matrix.size() == 2) {
            determinant = find_determinant(og_matrix);
            Double a = og_matrix.get(0).get(0);
            Double b = og_matrix.get(0).get(1);
            Double c = og_matrix.get(1).get(0);
            Double d = og_matrix.get(1).get(1);
            inverted_matrix.add(new ArrayList<Double>(Arrays.asList(d / determinant, (b / determinant) * -1)));
            inverted_matrix.add(new ArrayList<Double>(Arrays.asList((c / determinant) * -1, a / determinant)));
        }


        else {

            for (int x = 0; x < og_matrix.size(); x++) {
                // multiplier flips after every column, so for odd sizes each row already starts
                // with the right sign. For even sizes row 0 ends back at +1, so an extra flip is
                // needed to keep the (−1)^(x+y) pattern. For example, in 4x4 row 1 must start at
                // −.
                if (x > 0 && og_matrix.size() % 2 == 0) {
                    multiplier *= -1;
                }
                ArrayList<Double> cofactors_row = new ArrayList<Double>();
                for (int y = 0; y < og_matrix.size(); y++) {
                    ArrayList<ArrayList<Double>> submatrix = new ArrayList<ArrayList<Double>>();
                    for (int x2 = 0; x2 < og_matrix.size(); x2++) {
                        if (x2 != x) {
                            ArrayList<Double> submatrix_row = new ArrayList<Double>();
                            for (int y2 = 0; y2 < og_matrix.size(); y2++) {
                                if (y2 != y) {
                                    submatrix_row.add(og_matrix.get(x2).get(y2));
                                }
                            }
                            submatrix.add(submatrix_row);
                        }
                    }
                    cofactors_row.add(find_determinant(submatrix) * multiplier);
                    multiplier *= -1;
                }
                cofactors_matrix.add(cofactors_row);
            }


            for (int x = 0; x < og_matrix.size(); x++) {
                // Expands along the first row using the cofactors just computed, so no second
                // recursive pass is needed.
                determinant += og_matrix.get(0).get(x) * cofactors_matrix.get(0).get(x);
            }

            // The transposed cofactor matrix is the adjugate.
            for (ArrayList<Double> row : transpose_matrix(cofactors_matrix)) {
                ArrayList<Double> inverted_row = new ArrayList<Double>();
                for (Double val : row) {
                    inverted_row.add(val / determinant);
                }
                inverted_matrix.add(inverted_row);
            }
        }

        return inverted_matrix;
    }

    //Split main dataset into training and test datasets totalling 80% and 20% of the data, respectively
    public void train_test_split() {
        while (cursor.moveToNext()) {
            ArrayList<String> row = new ArrayList<String>();
            Boolean add_row = true;
            for (int x = 0; x < cursor.getColumnCount(); x++) {
                // The last column is the label and is kept out of the feature row.
                if (x != cursor.getColumnCount() - 1) {
                    row.add(cursor.getString(x));
                }
                // For regression every column, the label included, must parse as a double; one bad
                // value drops the whole row.
                if (algorithm.equals("Linear Regression")) {
                    try {
                        Double.valueOf(cursor.getString(x));
                    }
                    catch (NumberFormatException e) {
                        add_row = false;
                    }
                }

            }
            if (add_row){
                x_train.add(row);
                y_train.add(cursor.getString(cursor.getColumnCount() - 1));
            }
        }
        cursor.close();

        // Integer division: 24 rows give 4 test rows, while 4 or fewer rows give none.
        int test_size = x_train.size() / 5;

        for (int x = 0; x < test_size; x++) {
            // Draws without replacement. Removing the same index from both lists keeps features
            // and labels paired.
            int index = rand.nextInt(x_train.size());
            x_test.add(x_train.get(index));
            y_test.add(y_train.get(index));
            x_train.remove(index);
            y_train.remove(index);

        }
    }



    /**
     * Collects the labels of training rows equal to vector; List.equals compares length and each
     * element. It returns their mode and confidence, or base_rate when nothing matches.
     */
    public String[] predict_naive_bayes(ArrayList<String> vector){


        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < x_train.size(); i++) {
            ArrayList<String> train_row = x_train.get(i);
            if (train_row.equals(vector)) {
                values.add(y_train.get(i));
            }

        }

        String[] prediction = mode(values);

        // mode returns this sentinel when its list is empty, meaning no training row matched.
        if (prediction[0].equals("No prediction")) {
            prediction = base_rate;
        }

        return prediction;

    }

    /**
     * Counts each value against the whole list. Only a strictly larger count replaces the best, so
     * ties go to the value seen first. Example: [a,b,b,a] gives a with 50.
     */
    public String[] mode(ArrayList<String> values) {
        // Calculate the mode
        int i = 0;
        int z = 0;
        int count = 0;
        int maxCount = 0;
        String maxValue = "No prediction";

        for (i = 0; i < values.size(); i++) {
            count = 0;
            for (z = 0; z < values.size(); z++) {
                if (values.get(z).equals(values.get(i))) {
                    count++;
                }
            }
            if (count > maxCount) {
                maxCount = count;
                maxValue = values.get(i);
            }

        }

        // Share of the winning value, for example [a,b,b] gives 2/3, rounded to "67". An empty
        // list gives 0/0 = NaN, and Math.round(NaN) is 0.
        Double confidence = (double) maxCount / (double) values.size();
        String conf = String.valueOf(Math.round(100 * confidence));
        return new String[]{maxValue, conf};
    }

    /**
     * doInBackground fills the shared lists off the UI thread, and views are touched only in
     * onPostExecute.
     */
    private class NaiveBayes extends AsyncTask<Void, Void, Void>  {

        double accuracy;

        @Override
        protected Void doInBackground(Void... voids) {
            train_test_split();
            // Drawn from training labels only, and set before any test row is scored, since
            // predictions may fall back to it.
            base_rate = mode(y_train);

            int correct = 0;

            for (int x = 0; x < x_test.size(); x++) {
                ArrayList<String> row = x_test.get(x);
                String actual = y_test.get(x);
                if (actual.equals(predict_naive_bayes(row)[0])) {
                    correct += 1;
                }
            }
            // An empty test set makes this NaN, which Math.round turns into "0% Accurate".
            accuracy = (double) correct / (double) y_test.size();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            accuracyText.setText(String.valueOf(Math.round(100 * accuracy)) + "% Accurate");

            predictButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> predict_vector = new ArrayList<String>();
                    // Children were added in feature order in onCreate, so position x matches
                    // column x. The strings are compared raw, so "5" and "5.0" do not match.
                    for (int x = 0; x < featureLinLayout.getChildCount(); x++) {
                        EditText featureInputEditText = (EditText) featureLinLayout.getChildAt(x);
                        String feature_input = featureInputEditText.getText().toString();
                        predict_vector.add(feature_input);
                    }
                    String[] prediction = predict_naive_bayes(predict_vector);
                    predictionText.setText(prediction[0] + " (" + prediction[1] + "% Confidence)");
                }
            });

            predictButton.setVisibility(View.VISIBLE);

            progress.dismiss();
        }


    }

    private class LinearRegression extends AsyncTask<Void, Void, Void> {

        /**
         * y_train_matrix is an n×1 column of labels. input_matrix is the design matrix with a
         * leading column of ones, and coefficients exclude the intercept.
         */
        ArrayList<ArrayList<Double>> y_train_matrix = new ArrayList<ArrayList<Double>>();
        ArrayList<ArrayList<Double>> multiplied_matrix;
        ArrayList<ArrayList<Double>> input_matrix = new ArrayList<ArrayList<Double>>();
        ArrayList<ArrayList<Double>> input_matrix_transposed = new ArrayList<ArrayList<Double>>();
        ArrayList<ArrayList<Double>> inverted_matrix = new ArrayList<ArrayList<Double>>();
        ArrayList<Double> coefficients = new ArrayList<Double>();
        Double y_intercept, mean_squared_error;



        @Override
        protected Void doInBackground(Void... voids) {
            train_test_split();

            for (int x = 0; x < x_train.size(); x++) {
                ArrayList<String> input_row = x_train.get(x);
                String target_value = y_train.get(x);
                ArrayList<Double> numeric_row = new ArrayList<Double>();
                // The constant 1.0 column makes row 0 of the solution the intercept; rows 1 onward
                // are the feature coefficients in feature order.
                numeric_row.add(1.0);
                for (String value : input_row) {
                    numeric_row.add(Double.valueOf(value));
                }

                input_matrix.add(numeric_row);
                y_train_matrix.add(new ArrayList<Double>(Arrays.asList(Double.valueOf(target_value))));
            }

            // Least squares: (X^T X)^-1 X^T y
            input_matrix_transposed = transpose_matrix(input_matrix);
            // XᵀX is square with size equal to the feature count plus one, so with one feature
            // inversion takes the 2x2 closed form.
            multiplied_matrix = multiply_matrix(input_matrix_transposed, input_matrix);
            inverted_matrix = inverted_matrix(multiplied_matrix);
            multiplied_matrix = multiply_matrix(inverted_matrix, input_matrix_transposed);
            // The result is a single column with one entry per column of the design matrix.
            multiplied_matrix = multiply_matrix(multiplied_matrix, y_train_matrix);
            y_intercept = multiplied_matrix.get(0).get(0);

            for (int x = 1; x < multiplied_matrix.size(); x++) {
                coefficients.add(multiplied_matrix.get(x).get(0));
            }

            // Test data
            Double sum_squared_errors = 0.0;
            Double count_squared_errors = 0.0;
            for (int x = 0; x < x_test.size(); x++) {
                Double actual = Double.valueOf(y_test.get(x));
                ArrayList<String> input = x_test.get(x);
                Double prediction = 0.0;
                for (int y = 0; y < input.size(); y++) {
                    Double value = Double.valueOf(input.get(y));
                    // Test rows lack the leading 1.0, so feature y lines up with coefficients
                    // index y.
                    Double coef = coefficients.get(y);
                    prediction += value * coef;
                }
                prediction += y_intercept;

                sum_squared_errors += Math.pow(actual - prediction, 2.0);
                count_squared_errors += 1;

            }
            // With no test rows this is 0.0/0.0, which gives NaN.
            mean_squared_error = sum_squared_errors / count_squared_errors;



            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            predictButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Double prediction = 0.0;
                    for (int x = 0; x < featureLinLayout.getChildCount(); x++) {
                        EditText featureInputEditText = (EditText) featureLinLayout.getChildAt(x);
                        // Child order matches the feature order used to build the matrix. An empty
                        // or non-numeric field leaves the prediction as it was.
                        Double value;
                        try {
                            value = Double.valueOf(featureInputEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(ModelOutputActivity.this, "Enter a number for each feature", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Double coef = coefficients.get(x);
                        prediction += value * coef;
                    }
                    // Example: with coefficient [2.0], intercept 1.0 and input 3, this shows
                    // "7.00".
                    prediction +=y_intercept;
                    predictionText.setText(String.format("%.2f", prediction));
                }
            });


            String equation = "y = ";
            // Every term is written as plain x without an index. For coefficients [1.5, −2] and
            // intercept 0.25 this gives "y = 1.50x + -2.00x + 0.25".
            for (Double coeff : coefficients) {
                equation += String.format("%.2f", coeff) + "x + ";
            }
            equation += String.format("%.2f", y_intercept);

            accuracyText.setText("Mean Squared Error: " + String.format("%.2f", mean_squared_error) + ", Equation: " + equation);

            predictButton.setVisibility(View.VISIBLE);

            // Dismissed only after the button is wired and visible, so the dialog covers the whole
            // fitting step.
            progress.dismiss();
        }
    }
}

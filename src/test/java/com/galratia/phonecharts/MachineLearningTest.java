/*
 * Robolectric tests of the machine learning setup and output screens: a CSV is loaded, an
 * algorithm is picked by list position (0 Naive Bayes, 1 Linear Regression), a target is chosen,
 * all features are checked and the output screen trains a model in the background. Tests check the
 * reported accuracy or equation, predictions and input checks. They also call the output
 * activity's matrix, mode and split helpers directly on an activity that was built but not set up.
 */
package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MachineLearningTest {
    private static final int NAIVE_BAYES = 0, LINEAR_REGRESSION = 1;

    /** Loads the CSV and opens the setup screen of the algorithm from the load screen. */
    private static MachineLearningActivity setup(int algorithm, String... csv) throws Exception {
        LoadActivity load = TestSupport.load(TestSupport.writeCsv(csv));
        load.machineLearningText.performClick();
        TestSupport.pick(algorithm);
        return TestSupport.started(load, MachineLearningActivity.class);
    }

    private static void selectTarget(MachineLearningActivity ml, int position) {
        ml.targetSpinner.setSelection(position);
        // Idling delivers the spinner selection, after which the feature list is rebuilt without
        // the new target.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> features(MachineLearningActivity ml) {
        return TestSupport.texts(ml.featuresLinLayout);
    }

    /** Checks all features, presses run and waits for the output screen's model. */
    private static ModelOutputActivity run(MachineLearningActivity ml, Random split) {
        for (int x = 0; x < ml.featuresLinLayout.getChildCount(); x++) {
            ((CheckBox) ml.featuresLinLayout.getChildAt(x)).setChecked(true);
        }
        ml.runButton.performClick();
        // The controller is created but not set up, so a replacement Random can be put in place
        // before the activity starts and splits the rows.
        ActivityController<ModelOutputActivity> controller = TestSupport.starting(ml, ModelOutputActivity.class);
        if (split != null) {
            controller.get().rand = split;
        }
        final ModelOutputActivity output = controller.setup().get();
        // The visible predict button is taken as the sign that background training has finished.
        TestSupport.waitFor(() -> output.predictButton.getVisibility() == View.VISIBLE);
        return output;
    }

    private static String predict(ModelOutputActivity output, String... vector) {
        for (int x = 0; x < vector.length; x++) {
            ((EditText) output.featureLinLayout.getChildAt(x)).setText(vector[x]);
        }
        output.predictButton.performClick();
        return output.predictionText.getText().toString();
    }

    /** Always takes the last row, so the test rows are the file's last rows. */
    private static final Random LAST_ROWS = new Random() {
        @Override
        public int nextInt(int bound) {
            return bound - 1;
        }
    };

    @Test
    public void naiveBayesReportsAccuracyAndPredictsWithConfidence() throws Exception {
        MachineLearningActivity ml = setup(NAIVE_BAYES, "outlook,play",
                "sunny,yes", "sunny,yes", "sunny,no", "rain,no", "rain,no",
                "rain,yes", "overcast,yes", "overcast,yes", "sunny,yes", "rain,yes");
        // Position 1 makes play the target and leaves outlook as the only feature.
        selectTarget(ml, 1);

        ModelOutputActivity output = run(ml, LAST_ROWS);

        assertEquals("play:", ((android.widget.TextView) output.findViewById(R.id.targetText)).getText().toString());
        // The last two rows, sunny/yes and rain/yes, are tested against the first eight: sunny is
        // yes 2 of 3 times and is predicted correctly, rain is no 2 of 3 times and is predicted
        // wrongly, giving 50%.
        assertEquals("50% Accurate", output.accuracyText.getText().toString());
        assertEquals("yes (67% Confidence)", predict(output, "sunny"));
        // Snow never occurs in training, and the 63% matches yes in 5 of the 8 training rows,
        // 62.5% rounded.
        assertEquals("yes (63% Confidence)", predict(output, "snow"));
    }

    @Test
    public void linearRegressionFindsEquationOfOneFeature() throws Exception {
        List<String> csv = new ArrayList<>(Arrays.asList("name,x,y"));
        for (int x = 1; x <= 10; x++) {
            // Rows follow y = 2x + 1 exactly, so the fit must give slope 2, intercept 1 and zero
            // error.
            csv.add("p" + x + "," + x + "," + (2 * x + 1));
        }
        MachineLearningActivity ml = setup(LINEAR_REGRESSION, csv.toArray(new String[0]));
        // With name, x and y, only y is listed as a feature before a target is chosen.
        assertEquals(Arrays.asList("y"), features(ml));
        selectTarget(ml, 1);

        ModelOutputActivity output = run(ml, null);

        assertEquals("Mean Squared Error: 0.00, Equation: y = 2.00x + 1.00", output.accuracyText.getText().toString());
        assertEquals("21.00", predict(output, "10"));
        // A non-number shows a toast and leaves the previous prediction, 21.00, in place.
        assertEquals("21.00", predict(output, "-"));
        assertEquals("Enter a number for each feature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linearRegressionOfTwoFeaturesUsesThreeByThreeInverse() throws Exception {
        List<String> csv = new ArrayList<>(Arrays.asList("x,z,y"));
        for (int x = 1; x <= 10; x++) {
            // z is x squared mod 7, which does not move in step with x, so both coefficients, 2
            // and 3, can be recovered.
            int z = x * x % 7;
            csv.add(x + "," + z + "," + (2 * x + 3 * z + 1));
        }
        // This row would break the exact fit, so the zero error shows that rows with a non-number
        // are left out.
        csv.add("11,n/a,5");
        MachineLearningActivity ml = setup(LINEAR_REGRESSION, csv.toArray(new String[0]));
        selectTarget(ml, 2);
        assertEquals(Arrays.asList("x", "z"), features(ml));

        ModelOutputActivity output = run(ml, null);

        assertEquals("Mean Squared Error: 0.00, Equation: y = 2.00x + 3.00x + 1.00", output.accuracyText.getText().toString());
        // 2·1 + 3·1 + 1 = 6.
        assertEquals("6.00", predict(output, "1", "1"));
    }

    @Test
    public void runNeedsAFeatureAndTargetIsNeverAFeature() throws Exception {
        MachineLearningActivity ml = setup(NAIVE_BAYES, "a,b,c", "1,2,3");
        assertEquals(Arrays.asList("b", "c"), features(ml));
        selectTarget(ml, 1);
        // With three columns, each target choice lists the other two as features.
        assertEquals(Arrays.asList("a", "c"), features(ml));

        ml.runButton.performClick();

        assertEquals("Select at least 1 feature", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ml).getNextStartedActivity());

        ml = setup(LINEAR_REGRESSION, "a,b");
        assertEquals(Arrays.asList(), features(ml));
        ml.runButton.performClick();
        // A header-only file with two columns leaves no feature, and run shows a second toast and
        // starts nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(ml).getNextStartedActivity());
    }

    @Test
    public void upButtonOfOutputReturnsToSetup() throws Exception {
        MachineLearningActivity ml = setup(NAIVE_BAYES, "a,b", "1,2", "3,4");
        ModelOutputActivity output = run(ml, null);

        assertTrue((output.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(output).clickMenuItem(android.R.id.home));
        assertTrue(output.isFinishing());
    }

    private static ArrayList<ArrayList<Double>> matrix(double[]... rows) {
        ArrayList<ArrayList<Double>> matrix = new ArrayList<>();
        for (double[] row : rows) {
            ArrayList<Double> values = new ArrayList<>();
            for (double value : row) {
                values.add(value);
            }
            matrix.add(values);
        }
        return matrix;
    }

    /**
     * Compares element by element with tolerance 1e-9, over the rows and columns of the expected
     * matrix.
     */
    private static void assertMatrix(ArrayList<ArrayList<Double>> expected, ArrayList<ArrayList<Double>> actual) {
        assertEquals(expected.size(), actual.size());
        for (int x = 0; x < expected.size(); x++) {
            for (int y = 0; y < expected.get(x).size(); y++) {
                assertEquals(expected.get(x).get(y), actual.get(x).get(y), 1e-9);
            }
        }
    }

    @Test
    public void determinantAndInverseOfTwoByTwoAndThreeByThree() {
        ModelOutputActivity model = Robolectric.buildActivity(ModelOutputActivity.class).get();
        ArrayList<ArrayList<Double>> two = matrix(new double[]{1, 2}, new double[]{3, 4});
        ArrayList<ArrayList<Double>> three = matrix(new double[]{2, 0, 1}, new double[]{1, 3, 2}, new double[]{1, 1, 2});

        assertEquals(-2, model.find_determinant(two), 1e-9);
        // det = 1·4 − 2·3 = −2, so the inverse is [[4, −2], [−3, 1]] divided by −2.
        assertMatrix(matrix(new double[]{-2, 1}, new double[]{1.5, -0.5}), model.inverted_matrix(two));
        // Expanding along the first row: 2·(3·2 − 2·1) − 0 + 1·(1·1 − 3·1) = 8 − 2 = 6; the
        // inverse is checked by multiplying back to the identity.
        assertEquals(6, model.find_determinant(three), 1e-9);
        assertMatrix(matrix(new double[]{1, 0, 0}, new double[]{0, 1, 0}, new double[]{0, 0, 1}),
                model.multiply_matrix(three, model.inverted_matrix(three)));
    }

    @Test
    public void modeTakesFirstValueOnTiesAndSplitKeepsOneFifthAligned() {
        ModelOutputActivity model = Robolectric.buildActivity(ModelOutputActivity.class).get();
        assertEquals(Arrays.asList("a", "67"), Arrays.asList(model.mode(new ArrayList<>(Arrays.asList("a", "b", "a")))));
        // b and a each appear twice and b wins the tie because it comes first; the second entry is
        // its share as a rounded percent.
        assertEquals(Arrays.asList("b", "50"), Arrays.asList(model.mode(new ArrayList<>(Arrays.asList("b", "a", "a", "b")))));
        assertEquals(Arrays.asList("No prediction", "0"), Arrays.asList(model.mode(new ArrayList<String>())));

        android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[]{"f", "t"});
        for (int x = 0; x < 23; x++) {
            rows.addRow(new Object[]{"f" + x, "t" + x});
        }
        model.cursor = rows;
        model.algorithm = "Naive Bayes";
        // The cursor and algorithm name are set by hand instead of through the setup screen; 23
        // rows split into 4 test rows (23 / 5 rounded down) and 19 training rows.
        model.train_test_split();

        assertEquals(19, model.x_train.size());
        assertEquals(4, model.x_test.size());
        for (int x = 0; x < 4; x++) {
            // Each test target t<k> must come from the same row as its feature f<k>, so the split
            // moves features and targets together.
            assertEquals(model.y_test.get(x).replace('t', 'f'), model.x_test.get(x).get(0));
        }
    }
}

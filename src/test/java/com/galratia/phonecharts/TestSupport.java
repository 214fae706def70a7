package com.galratia.phonecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app the way a user does: from the start screen through the screens it opens. */
final class TestSupport {
    private TestSupport() {
    }

    static File writeCsv(String... lines) throws IOException {
        File csv = File.createTempFile("data", ".csv");
        csv.deleteOnExit();
        Files.write(csv.toPath(), Arrays.asList(lines));
        return csv;
    }

    /** Runs the main looper until the background work the screens start has ended. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the path on the start screen, presses Open and returns the load screen it opens. */
    static LoadActivity open(File csv) {
        Activity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ((EditText) main.findViewById(R.id.pathEditText)).setText(csv.getPath());
        main.findViewById(R.id.openButton).performClick();
        return started(main, LoadActivity.class);
    }

    /** Opens the CSV from the start screen and waits until the load screen offers its options. */
    static LoadActivity load(File csv) {
        final LoadActivity load = open(csv);
        waitFor(() -> load.autoChartsText.getVisibility() == View.VISIBLE);
        return load;
    }

    /** Starts the activity that the manifest registers for the intent, as the system would. */
    static Activity launch(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A controller of the activity that the given one started last, not yet created. */
    static <T extends Activity> ActivityController<T> starting(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent);
    }

    /** Builds the activity that the given one started last, from the intent it started. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        return starting(from, type).setup().get();
    }

    /** The texts of the layout's children, in order. */
    static List<String> texts(ViewGroup layout) {
        List<String> texts = new ArrayList<>();
        for (int x = 0; x < layout.getChildCount(); x++) {
            texts.add(((TextView) layout.getChildAt(x)).getText().toString());
        }
        return texts;
    }

    /** The label=count rows of the table shown in the layout. */
    static List<String> tableRows(ViewGroup layout) {
        TableLayout table = (TableLayout) layout.getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int x = 0; x < table.getChildCount(); x += 2) {
            TableRow row = (TableRow) table.getChildAt(x);
            rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    /** Picks an item of the list dialog shown last. */
    static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests of the k-factor screen, each on a fresh activity from start(): typed test-bend
 * values must give the k-factor in resultView, one wrong field must give "0", and the export,
 * restart, home-arrow, banner and permission paths must behave as on the main screen. The static
 * helpers type, export, answer and runOnTimerThread come from MainActivityTest, so a change there
 * affects both classes.
 */
package ru.ralbefen.bending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ralbefen.bending.MainActivityTest.export;
import static ru.ralbefen.bending.MainActivityTest.runOnTimerThread;
import static ru.ralbefen.bending.MainActivityTest.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

import handlers.AdRefreshTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KFactorTest {

    /**
     * Gives each test its own folder, removed afterwards, for the documents that the picker
     * answers with.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<kfactor> controller;

    private kfactor activity;

    @Before
    public void start() {
        // Set before the activity is built; MainActivityTest shows that without mounted storage
        // the export writes nothing and shows "Error".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(kfactor.class).setup();
        activity = controller.get();
    }

    /** L, A, B, r, t, alpha. */
    private void fill(String... values) {
        // Each value is typed on its own, so any recalculation after an earlier field sees a mix
        // of new and old values; only the state after alpha, typed last, is checked.
        type(activity.dataLInput, values[0]);
        type(activity.dataAInput, values[1]);
        type(activity.dataBInput, values[2]);
        type(activity.radInput, values[3]);
        type(activity.thickInput, values[4]);
        type(activity.alphaInput, values[5]);
    }

    private String k() {
        return activity.resultView.getText().toString();
    }

    @Test
    public void typedTestBendGivesTheKFactor() {
        // The main screen's corner example turned round: 77.77 long at 90 degrees.
        fill("77.77", "50", "30", "2", "1", "90");
        // Trace: tan 45° = 1, so the arc is 77.77 − 80 + 2·3·1 = 3.77; 3.77·180/(π·90) = 2.4001,
        // less r = 2 gives 0.4001 over t = 1, which rounds to 0.40 and strips to "0.4".
        assertEquals("0.4", k());
        // At 60 degrees the neutral arc π·2.4·60/180 = 2.513 gives L = 80 − 6·tan 30° + 2.513.
        type(activity.dataLInput, "79.05");
        type(activity.alphaInput, "60");
        // Here 79.05 − 80 + 6·0.5774 = 2.5141 and 2.5141·3/π = 2.4008, so k = 0.4008; rounding to
        // two places absorbs what rounding L to 79.05 leaves.
        assertEquals("0.4", k());
    }

    @Test
    public void wrongInputShowsZero() {
        // "0" and "-3" fail the positivity check, while the empty string, a lone sign, a lone
        // point and letters cannot be read as numbers; every case must end in "0" rather than an
        // exception.
        String[] wrong = {"", "-", ".", "0", "-3", "abc"};
        for (int field = 0; field < 6; field++) {
            for (String value : wrong) {
                // Rebuilt on each pass so only one field is wrong at a time and fill overwrites
                // the previous wrong value.
                String[] values = {"77.77", "50", "30", "2", "1", "90"};
                values[field] = value;
                fill(values);
                assertEquals(field + "=" + value, "0", k());
            }
        }
    }

    /**
     * Cp1251 fits the TXT and RTF documents and UTF-16 the CSV; the file stays empty until the
     * activity writes it.
     */
    private String answer(ShadowActivity.IntentForResult picker, int resultCode, Charset charset) throws Exception {
        return new String(MainActivityTest.answer(activity, picker, resultCode, folder.newFile()), charset);
    }

    @Test
    public void exportWritesAllThreeFormats() throws Exception {
        fill("77.77", "50", "30", "2", "1", "90");
        ShadowActivity.IntentForResult picker = export(activity, R.id.txt);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).startsWith("Bending_"));
        String txt = answer(picker, Activity.RESULT_OK, Charset.forName("Cp1251"));
        assertTrue(txt, txt.startsWith("Расчёт K-фактора по пробному гибу\r\nИсходные данные\r\nДлина развёртки L 77.77мм\r\n"));
        assertTrue(txt, txt.contains("Угол гиба 90°\r\n\r\nРезультаты\r\nK-фактор 0.4\r\n"));
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast());

        picker = export(activity, R.id.xls);
        assertEquals("text/csv", picker.intent.getType());
        String csv = answer(picker, Activity.RESULT_OK, StandardCharsets.UTF_16);
        // Label, value and unit sit in three comma-separated columns with CRLF row ends; the
        // result row leaves the unit column empty.
        assertTrue(csv, csv.contains("\"Длина развёртки L \",77.77,мм\r\nПолка A ,50,мм\r\n"));
        assertTrue(csv, csv.contains("K-фактор ,0.4,\r\n"));

        picker = export(activity, R.id.rtf);
        assertEquals("application/rtf", picker.intent.getType());
        String rtf = answer(picker, Activity.RESULT_OK, Charset.forName("Cp1251"));
        assertTrue(rtf, rtf.startsWith("{\\rtf1\\ansi\\ansicpg1251"));
        assertTrue(rtf.contains("{\\pict\\pngblip") && rtf.contains("\\b K-фактор \\b0"));
        assertTrue(rtf.contains("\\f1\\fs24 Угол гиба \\cell"));

        // A cancelled picker writes nothing.
        assertEquals("", answer(export(activity, R.id.txt), Activity.RESULT_CANCELED, StandardCharsets.UTF_8));
    }

    @Test
    public void oldStyleResultWritesTheSameWay() throws Exception {
        fill("77.77", "50", "30", "2", "1", "90");
        File file = folder.newFile();
        // Request code 2 goes through the older onActivityResult entry and still writes the CSV
        // form, read back as UTF-16.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
        assertTrue(csv, csv.startsWith("Расчёт K-фактора по пробному гибу,,\r\n"));
    }

    @Test
    public void inputsAreKeptAcrossAFreshStart() {
        fill("77.77", "50", "30", "2", "1", "90");
        // The new activity gets no saved-instance bundle, so the typed values must come from
        // storage that outlives the first one, and the result must show 0.4 again.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(kfactor.class).setup().get();
        assertEquals("77.77", activity.dataLInput.getText().toString());
        assertEquals("90", activity.alphaInput.getText().toString());
        assertEquals("0.4", k());
    }

    @Test
    public void homeArrowClosesTheScreen() {
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adTaskAndPermissionAnswerAsOnTheMainScreen() throws Exception {
        // Cancelled first so no scheduled refresh runs during the test and adds to banner.loads.
        activity.timer.cancel();
        MainActivityTest.RecordingBanner banner = new MainActivityTest.RecordingBanner(activity);
        activity.adView = banner;
        // Mode 1 casts the activity to kfactor; mode 0 would throw ClassCastException on this
        // screen.
        runOnTimerThread(new AdRefreshTask(activity, new AdRequest.Builder().build(), 1));
        // Exactly one load, made on the main thread, shows that the task posted through the
        // handler instead of loading on its own thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), banner.loads);

        // Request code 1 with a granted permission opens the RTF picker, the same pairing as
        // writeExport mode 1.
        activity.onRequestPermissionsResult(1, new String[]{"w"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("application/rtf", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }
}

/*
 * Robolectric tests of the main screen, each on a fresh activity built with storage mounted:
 * picking a profile swaps pictures and rows and reruns the k-factor lookup, thickness and radius
 * fill k from a table keyed by r/t, and the legs give a developed length that, by the numbers
 * checked here, loses 2·(r + t) and gains an arc π·(r + k·t)/2 per bend. Export, restart, menu,
 * banner timer and permission paths follow. The static helpers type, export, answer,
 * RecordingBanner and runOnTimerThread are shared with KFactorTest.
 */
package ru.ralbefen.bending;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.yandex.mobile.ads.banner.BannerAdView;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;

    private MainActivity activity;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * setText fires the field's TextWatchers at once; idling the main looper then runs anything
     * posted meanwhile, so the caller's assertions see the settled screen.
     */
    static void type(EditText input, String text) {
        input.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The spinner's selection listener may be delivered through the main looper, hence the idle
     * before any assertion.
     */
    private void pick(int profile) {
        activity.spinner.setSelection(profile);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Corner example: t=1, r=2 and own k=0.4, legs A=50, B=30. */
    private void fillCorner() {
        // Ticked first so typing thickness and radius keeps the typed k = 0.4 instead of letting
        // the table replace it, as tickedBoxKeepsTheTypedKFactor shows.
        activity.kChangeCheckBox.setChecked(true);
        type(activity.thicknessInput, "1");
        type(activity.radiusInput, "2");
        type(activity.kFactorInput, "0.4");
        type(activity.dataAInput, "50");
        type(activity.dataBInput, "30");
    }

    private String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheWholeScreen() {
        assertTrue(activity.getSupportActionBar().isShowing());
        // The popup serves only as a source of an empty Menu for onCreateOptionsMenu to inflate
        // into.
        Menu menu = new PopupMenu(activity, activity.spinner).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.info));
        assertEquals(5, activity.spinner.getCount());
        assertEquals("Уголок (L)", activity.spinner.getSelectedItem().toString());
        assertEquals(R.drawable.ll, shadowOf(activity.topImage.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.l2, shadowOf(activity.bottomImage.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
        assertNotNull(activity.adView);
        assertEquals(View.GONE, activity.row4Row.getVisibility());
    }

    @Test
    public void pickingAProfileSwapsPicturesAndSectionsAndLooksUpK() {
        type(activity.thicknessInput, "1");
        type(activity.radiusInput, "2");
        // Typed after thickness and radius so it overwrites the table value; the pick below must
        // restore the table value for r/t = 2, which is 0.45.
        type(activity.kFactorInput, "0.1");
        pick(2);
        assertEquals(R.drawable.cc, shadowOf(activity.topImage.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.c1, shadowOf(activity.middleImage.getDrawable()).getCreatedFromResId());
        for (View row : new View[]{activity.row4Row, activity.line6Row, activity.row12Row}) {
            assertEquals(View.VISIBLE, row.getVisibility());
        }
        assertEquals("0.45", activity.kFactorInput.getText().toString());
        pick(3);
        assertEquals(View.VISIBLE, activity.row11Row.getVisibility());
        assertEquals(View.GONE, activity.line7Row.getVisibility());
        pick(4);
        assertEquals(R.drawable.uz1, shadowOf(activity.middleImage.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.row5Row.getVisibility());
        assertEquals(View.VISIBLE, activity.line5Row.getVisibility());
    }

    @Test
    public void thicknessAndRadiusFillTheKFactorFromTheTableAndRecalculate() {
        type(activity.dataAInput, "50");
        type(activity.dataBInput, "30");
        type(activity.thicknessInput, "2.5");
        // A and B are already set, so the recalculation has legs; typing the radius triggers the
        // lookup, r/t = 2/2.5 = 0.8 lies on a key giving 0.4, and the total is 80 − 2·4.5 + 4.712
        // = 75.712, shown as 75.71.
        type(activity.radiusInput, "2");
        assertEquals("0.4", activity.kFactorInput.getText().toString());
        // r=2, t=2.5, k=0.4: inside 4.5, arc π·3/2 = 4.712.
        assertEquals("75.71", text(R.id.result1));
    }

    @Test
    public void tableLookupEdges() {
        // Keys are ratios r/t; by these cases the lookup takes the first key at or above the
        // ratio, keeps the last value above the top key, and leaves k empty when thickness is
        // zero.
        String[][] cases = {
                {"10", "0.5", "0.23"},  // ratio 0.05, below the first key
                {"2", "2", "0.41"},     // exactly on a key
                {"3", "2", "0.4"},      // 0.67 takes the next key up, 0.8
                {"1", "10", "0.5"},     // above the last key keeps the last value
                {"0", "2", ""},         // no thickness, no k-factor
        };
        for (String[] c : cases) {
            // Thickness is typed first, so the lookup after the radius is the one checked; the one
            // after thickness still uses the previous radius.
            type(activity.thicknessInput, c[0]);
            type(activity.radiusInput, c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], activity.kFactorInput.getText().toString());
        }
    }

    @Test
    public void tickedBoxKeepsTheTypedKFactor() {
        fillCorner();
        // With the box ticked a new radius leaves k alone; unticking runs the lookup at once, and
        // r/t = 3 gives 0.46.
        type(activity.radiusInput, "3");
        assertEquals("0.4", activity.kFactorInput.getText().toString());
        activity.kChangeCheckBox.setChecked(false);
        assertEquals("0.46", activity.kFactorInput.getText().toString());
    }

    @Test
    public void legsGiveTheCornerExample() {
        fillCorner();
        // Corner trace with arc π·(2 + 0.4·1)/2 = 3.77: L = 50 + 30 − 2·3 + 3.77 = 77.77; each leg
        // with half the arc is 50 − 3 + 1.885 = 48.885 and 28.885; the straight parts 47 and 27
        // lose r + t = 3.
        assertEquals("77.77", text(R.id.result1));
        assertEquals("48.885", text(R.id.result2));
        assertEquals("28.885", text(R.id.result3));
        assertEquals("3.77", text(R.id.result7));
        assertEquals("47", text(R.id.result8));
        assertEquals("27", text(R.id.result9));
    }

    @Test
    public void everyProfileGivesItsTotalAndLegs() {
        fillCorner();
        type(activity.dataCInput, "40");
        type(activity.dataDInput, "60");
        type(activity.dataEInput, "20");
        // A=50 B=30 C=40 D=60 E=20; inside 3, arc 3.77, half arc 1.885.
        String[][] expected = {
                // total, result2 .. result6, result8 .. result12 (null: not computed)
                {"115.54", "48.885", "28.885", "37.77", null, null, "47", "27", "34", null, null},
                {"191.08", "48.885", "27.77", "37.77", "57.77", "18.885", "47", "24", "34", "54", "17"},
                {"173.31", "48.885", "27.77", "37.77", "58.885", null, "47", "24", "34", "57", null},
                {"115.54", "48.885", "28.885", "37.77", null, null, "47", "27", "34", null, null},
        };
        // Each bend removes 2·3 and adds an arc of 3.77: three legs with two bends give 120 − 12 +
        // 7.54 = 115.54, five legs with four bends 200 − 24 + 15.08 = 191.08, four legs 180 − 18 +
        // 11.31 = 173.31; a middle leg such as C loses 6 and gains a whole arc, 40 − 6 + 3.77 =
        // 37.77.
        int[] ids = {R.id.result1, R.id.result2, R.id.result3, R.id.result4, R.id.result5, R.id.result6,
                R.id.result8, R.id.result9, R.id.result10, R.id.result11, R.id.result12};
        for (int profile = 1; profile <= 4; profile++) {
            // Cleared before each pick so fields the new profile does not compute read "0" rather
            // than the previous profile's values.
            activity.clearResults();
            pick(profile);
            for (int i = 0; i < ids.length; i++) {
                String want = expected[profile - 1][i] == null ? "0" : expected[profile - 1][i];
                assertEquals("profile " + profile + " field " + i, want, text(ids[i]));
            }
        }
    }

    @Test
    public void pressBrakeBranchForThickSheet() {
        fillCorner();
        type(activity.thicknessInput, "4");
        // Press brake: an arc of about 5.93 instead of π·(2 + 0.4·4)/2 = 5.655 by the plain rule.
        assertEquals("5.933", text(R.id.result7));
        // At t = 2.9 the plain rule still holds, π·(2 + 0.4·2.9)/2 = π·3.16/2 = 4.964, so the
        // switch to the press-brake branch lies above 2.9 and no higher than 4.
        type(activity.thicknessInput, "2.9");
        assertEquals("4.964", text(R.id.result7));
    }

    @Test
    public void wrongInputGivesZeroAndKeepsRunning() {
        // Each case starts from a full corner and spoils one field with an empty value, a lone
        // sign or point, zero or a negative leg; the total must fall to "0" each time.
        String[][] cases = {
                {"A", ""}, {"A", "-5"}, {"A", "0"}, {"t", ""}, {"t", "-"}, {"A", "."}, {"k", ""}, {"k", "-"},
        };
        for (String[] c : cases) {
            fillCorner();
            // The letter picks the field to spoil: A for leg A, t for thickness, anything else for
            // the k-factor.
            EditText input = c[0].equals("A") ? activity.dataAInput : c[0].equals("t") ? activity.thicknessInput
                    : activity.kFactorInput;
            type(input, c[1]);
            assertEquals(c[0] + "=" + c[1], "0", text(R.id.result1));
        }
        // Picking a profile and ticking the box run the lookup directly, not through a watcher; the
        // last case left the k-factor at "-".
        type(activity.dataCInput, "40");
        // Picking a profile with k still at "-" must not throw and must leave the total at "0".
        pick(1);
        assertEquals("0", text(R.id.result1));
        fillCorner();
        type(activity.thicknessInput, "-");
        // Unticking runs the lookup straight away with the spoiled thickness; the total must again
        // be "0".
        activity.kChangeCheckBox.setChecked(false);
        assertEquals("0", text(R.id.result1));
    }

    /** Clicks the export button and the popup's item; returns the picker that it opens. */
    static ShadowActivity.IntentForResult export(Activity activity, int item) {
        // The item listener is taken from the latest popup's shadow and called with the chosen
        // item, as a tap on it would do.
        activity.findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Answers the picker with a new document and returns what was written into it. */
    static byte[] answer(Activity activity, ShadowActivity.IntentForResult picker, int resultCode, File file) throws Exception {
        // receiveResult routes the answer to the launcher that started that picker intent; the
        // data Uri points at the temporary file, and the idle lets posted writing finish before
        // the file is read.
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // The file was created empty, so a skipped write reads as zero bytes.
        return Files.readAllBytes(file.toPath());
    }

    private ShadowActivity.IntentForResult export(int item) {
        return export(activity, item);
    }

    private byte[] answer(ShadowActivity.IntentForResult picker) throws Exception {
        return answer(activity, picker, Activity.RESULT_OK, folder.newFile());
    }

    @Test
    public void exportWritesThePickedDocument() throws Exception {
        fillCorner();
        ShadowActivity.IntentForResult picker = export(R.id.txt);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        // The title is Bending_ followed by a four-digit year and five two-digit fields, joined by
        // dots and one underscore.
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).matches("Bending_\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d"));
        String txt = new String(answer(picker), Charset.forName("Cp1251"));
        assertTrue(txt, txt.startsWith("Расчёт развёртки профиля\r\n\r\nИсходные данные\r\n\r\nУголок (L)\r\n"));
        assertTrue(txt, txt.contains("Толщина t 1мм\r\nВнутренний радиус r 2мм\r\nK-фактор 0.4\r\nПолка A 50мм\r\n"));
        assertTrue(txt, txt.contains("Длина развёртки L 77.77мм\r\n"));
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportFormatsAndEncodings() throws Exception {
        fillCorner();
        type(activity.dataCInput, "40");
        // Profile 1 makes leg C count, so the export carries C = 40 and its value with arcs, 40 −
        // 6 + 3.77 = 37.77.
        pick(1);
        ShadowActivity.IntentForResult picker = export(R.id.xls);
        assertEquals("text/csv", picker.intent.getType());
        byte[] csv = answer(picker);
        // 0xFE 0xFF is the UTF-16 big-endian byte-order mark; decoding with UTF_16 reads and drops
        // it.
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xff}, new byte[]{csv[0], csv[1]});
        String text = new String(csv, StandardCharsets.UTF_16);
        assertTrue(text, text.startsWith("Расчёт развёртки профиля,,\r\n,,\r\n"));
        assertTrue(text, text.contains("\"Толщина t\" ,1,мм\r\n") && text.contains("Полка C ,40,мм\r\n"));
        assertTrue(text, text.contains("\"Полка C с долей дуг\" ,37.77,мм\r\n"));

        picker = export(R.id.rtf);
        assertEquals("application/rtf", picker.intent.getType());
        String rtf = new String(answer(picker), Charset.forName("Cp1251"));
        assertTrue(rtf, rtf.startsWith("{\\rtf1\\ansi\\ansicpg1251"));
        assertTrue(rtf.contains("{\\pict\\pngblip"));
        // In RTF, \~ is a non-breaking space between value and unit, and \cell and \row close
        // table cells and rows.
        assertTrue(rtf.contains("\\f1\\fs24 Полка C \\cell") && rtf.contains("37.77\\~мм\\cell\\row"));
        assertTrue(rtf.endsWith("Расчёт приближённый: проверяйте размеры пробным гибом."));

        // A cancelled picker writes nothing.
        shadowOf(activity).receiveResult(export(R.id.txt).intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Without mounted storage nothing is written and the "Error" toast shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, answer(export(R.id.txt)).length);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputsAreKeptAcrossAFreshStart() {
        fillCorner();
        type(activity.dataCInput, "40");
        pick(4);
        controller.pause().stop().destroy();
        // Built with no saved-instance bundle, so the profile, box, fields and picture checked
        // below must come from storage that outlives the destroyed activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, activity.spinner.getSelectedItemPosition());
        assertTrue(activity.kChangeCheckBox.isChecked());
        assertEquals("0.4", activity.kFactorInput.getText().toString());
        assertEquals("40", activity.dataCInput.getText().toString());
        assertEquals(R.drawable.zz, shadowOf(activity.topImage.getDrawable()).getCreatedFromResId());
        assertEquals("115.54", text(R.id.result1));
    }

    @Test
    public void infoOpensTheKFactorScreen() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.info));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(kfactor.class.getName(), next.getComponent().getClassName());
    }

    /** A banner that records the threads that load it. */
    static class RecordingBanner extends BannerAdView {

        /**
         * One entry per loadAd call, holding the calling thread, in place of a real ad request.
         */
        final List<Thread> loads = new ArrayList<>();

        RecordingBanner(Activity activity) {
            super(activity);
        }

        @Override
        public void loadAd(AdRequest request) {
            loads.add(Thread.currentThread());
        }
    }

    /** Runs the task on a thread of its own, as the Timer does, then lets the main thread run. */
    static void runOnTimerThread(Runnable task) throws InterruptedException {
        // join makes sure the task has posted to the handler before idle runs the main looper;
        // without the idle the posted load would never run and loads would stay empty.
        Thread timer = new Thread(task);
        timer.start();
        timer.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adTaskLoadsTheBannerOnTheMainThread() throws Exception {
        activity.timer.cancel();
        RecordingBanner banner = new RecordingBanner(activity);
        activity.adView = banner;
        // Mode 0 casts to MainActivity and reads its handler and adView, here the recording
        // banner.
        runOnTimerThread(new AdRefreshTask(activity, new AdRequest.Builder().build(), 0));
        assertEquals(List.of(Looper.getMainLooper().getThread()), banner.loads);
    }

    @Test
    public void leavingEitherScreenStopsItsBannerTimer() {
        controller.pause().stop().destroy();
        kfactor other = Robolectric.buildActivity(kfactor.class).setup().pause().stop().destroy().get();
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // both throws show that destroying each screen cancelled its timer.
        assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new AdRefreshTask(activity, null, 0), 0));
        assertThrows(IllegalStateException.class, () -> other.timer.schedule(new AdRefreshTask(other, null, 1), 0));
    }

    @Test
    public void grantedPermissionOpensThePickerOfThatMode() {
        // The request code names the export format, 2 being CSV; a denied grant opens no picker at
        // all.
        activity.onRequestPermissionsResult(2, new String[]{"w"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onRequestPermissionsResult(2, new String[]{"w"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("text/csv", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }
}

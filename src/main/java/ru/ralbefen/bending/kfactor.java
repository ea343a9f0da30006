/*
 * Hosts a screen with six numeric inputs and a result text, keeps the inputs in private shared
 * preferences between sessions and exports them with the result to a document the user picks.
 * onCreate wires the views, listeners, a repeating banner task and three document launchers.
 * onStart restores saved text unless the activity was recreated, and onStop writes it back under
 * the same keys. Export runs from launchCreateDocument, which opens the system create-document
 * picker for mode 1 (RTF), 2 (CSV) or 3 (text), to writeExport, which writes to the chosen Uri.
 * onActivityResult and onRequestPermissionsResult take their request code as that mode.
 */
package ru.ralbefen.bending;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import handlers.AdRefreshTask;
import input.InputWatcher;

import helpers.ExportButtonListener;
import helpers.ExportResultCallback;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class kfactor extends AppCompatActivity{


    /**
     * Passed to buildTableRow to get a plain row; any value other than 1 gives the same plain
     * layout.
     */
    public static final int NO_MODE = 0;
    public SharedPreferences prefs;

    public BannerAdView adView;
    public Timer timer;
    public Handler handler;

    public ActivityResultLauncher<Intent> rtfLauncher, csvLauncher, txtLauncher;

    public TextView resultView;
    public EditText thickInput, dataBInput, radInput, alphaInput,  dataAInput, dataLInput ;

    public InputWatcher textWatcher;
    /**
     * Set in onCreate when a saved instance state exists, so onStart leaves the restored field
     * text alone instead of overwriting it with stored preferences.
     */
    public Boolean stateRestored = false;

    public final String readText(EditText edit){
        return edit.getText().toString();
    }

    /**
     * A lone "." is rewritten to "0." with the cursor after it before parsing, so typing a decimal
     * point first parses as 0.0; empty or other non-numeric text still makes Double.parseDouble
     * throw NumberFormatException.
     */
    public final double parseValue(EditText edit){
        String s = edit.getText().toString();
        if (s.length() == 1){
            if (s.equals(".")){
                edit.setText("0.");
                edit.setSelection(2);
            }
        }
        return Double.parseDouble(edit.getText().toString());
    }

    /**
     * Encodes to Cp1251 bytes and decodes them back, so any character Cp1251 cannot represent
     * becomes the charset's replacement character, and the text written into the Cp1251 RTF stays
     * within that code page.
     */
    public final String recodeCp1251(String s){
        return new String(s.getBytes(Charset.forName("Cp1251")), Charset.forName("Cp1251"));
    }

    /**
     * Builds one two-cell RTF table row with right cell edges at 6200 and 8400 twips and top and
     * bottom borders. The label s1 goes left; the right cell is right-aligned and holds s2, a
     * non-breaking space and s3. For example (0, "L", "12.5", "mm") gives "L" on the left and
     * "12.5\~mm" on the right. Mode 1 wraps both cells in bold. Only s1 and s3 pass through
     * recodeCp1251; s2 is appended as given.
     */
    public final String buildTableRow(int mod, String s1, String s2, String s3){
        StringBuilder b = new StringBuilder();
        if (mod == 1){
        b
            .append("\\trowd\\trgaph108\\clvertalc\\clbrdrt\\brdrw10\\brdrs")
            .append("\\clbrdrb\\brdrw10\\brdrs \\cellx6200\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\clbrdrb")
            .append("\\brdrw10\\brdrs \\cellx8400\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\f1\\fs24")
            .append("\\b ").append(recodeCp1251(s1)).append(" \\b0\\cell\\pard\\intbl\\widctlpar")
            .append("\\sl252\\slmult1 \\qr\\f1\\fs24\\lang1033\\b ").append(s2).append("\\~")
            .append(recodeCp1251(s3)).append(" \\b0\\cell\\row");
        }else{
            b
            .append("\\trowd\\trgaph108\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\clbrdrb\\brdrw10\\brdrs")
            .append(" \\cellx6200\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\clbrdrb\\brdrw10\\brdrs")
            .append(" \\cellx8400\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\f1\\fs24 ")
            .append( recodeCp1251(s1) ).append(" \\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1")
            .append(" \\qr\\f1\\fs24\\lang1033 ").append(s2).append("\\~")
            .append(recodeCp1251(s3)).append("\\cell\\row");
        }
        return b.toString();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kfactor);

        // A non-null bundle means the activity is being recreated and the framework restores the
        // field text itself.
        if (savedInstanceState != null) {
            stateRestored = true;
        }

        // The same preferences object is read in onStart and written in onStop.
        prefs = this.getSharedPreferences("savekfaktor", Context.MODE_PRIVATE);

        adView = findViewById(R.id.ad_container);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize( BannerAdSize.fixedSize(this, 320, 50));
        AdRequest adRequest = new AdRequest.Builder().build();

            if(timer == null)
            {
                timer = new Timer();
                handler = new Handler();
                // Runs the refresh task at once and then every 40000 ms on the timer's background
                // thread; onDestroy cancels the timer to stop it.
                timer.schedule(new AdRefreshTask(this, adRequest, 1), 0, 40000);
            }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        thickInput = findViewById(R.id.data7);
        radInput = findViewById(R.id.data6);
        alphaInput = findViewById(R.id.data8);

        dataAInput = findViewById(R.id.data4);
        dataBInput = findViewById(R.id.data5);
        dataLInput = findViewById(R.id.data3);
        resultView = findViewById(R.id.result1);

        Button exportBtn = findViewById(R.id.button);
        exportBtn.setOnClickListener(new ExportButtonListener(9, this));

        // One watcher instance is shared by all six inputs, so an edit to any of them reaches the
        // same listener.
        textWatcher = new InputWatcher(this, 2);
        thickInput.addTextChangedListener(textWatcher);
        radInput.addTextChangedListener(textWatcher);
        alphaInput.addTextChangedListener(textWatcher);
        dataAInput.addTextChangedListener(textWatcher);
        dataBInput.addTextChangedListener(textWatcher);
        dataLInput.addTextChangedListener(textWatcher);

        // One launcher is registered per export format, each with its own callback index (0, 1,
        // 2). Registration happens in onCreate because result launchers must be registered before
        // the activity is started.
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        rtfLauncher = registerForActivityResult(contract, new ExportResultCallback(this, 0));

        ActivityResultContracts.StartActivityForResult contractCsv = new ActivityResultContracts.StartActivityForResult();
        csvLauncher = registerForActivityResult(contractCsv, new ExportResultCallback(this, 1));

        ActivityResultContracts.StartActivityForResult contractTxt = new ActivityResultContracts.StartActivityForResult();
        txtLauncher = registerForActivityResult(contractTxt, new ExportResultCallback(this, 2));

    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow closes this screen instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the repeating banner task so it does not outlive the activity, then releases the
        // ad view.
        timer.cancel();
        adView.destroy();
    }//onDestroy

    @Override
    public final void onStart() {
        super.onStart();
        // On a fresh start each field gets its stored string, or an empty string if none was saved
        // yet.
        if (!stateRestored){
            thickInput.setText(prefs.getString("thick",""));
            radInput.setText(prefs.getString("rad",""));
            alphaInput.setText(prefs.getString("alpha",""));

            dataAInput.setText(prefs.getString("dataA",""));
            dataBInput.setText(prefs.getString("dataB",""));

            dataLInput.setText(prefs.getString("dataL",""));
        }
    }//onStart

    @Override
    public final void onStop() {
        super.onStop();
        // Each value is put and applied in its own editor; the keys must match those read in
        // onStart.
        prefs.edit().putString("thick",readText(thickInput)).apply();
        prefs.edit().putString("rad",readText(radInput)).apply();
        prefs.edit().putString("alpha",readText(alphaInput)).apply();

        prefs.edit().putString("dataA",readText(dataAInput)).apply();
        prefs.edit().putString("dataB",readText(dataBInput)).apply();

        prefs.edit().putString("dataL",readText(dataLInput)).apply();
    }//onStop

    // export result
    public final void writeExport(Uri uri, int ExportMode){
        String rtf;
        BufferedWriter writer;
        String caption1 = getString(R.string.caption1);
        String res_cap1 = getString(R.string.res_cap1);
        String grad = getString(R.string.grad);
        String ed1 = getString(R.string.ed1);
        String caption2 = getString(R.string.caption2);
        String cap3 = getString(R.string.cap3);

        // When external storage is not mounted, only an error toast is shown and nothing is
        // written.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            Toast.makeText(this,"Error",Toast.LENGTH_SHORT).show();
        else {
            // Mode "rwt" truncates the chosen document, so re-exporting to an existing file
            // replaces its old content instead of leaving stale bytes at the end. The descriptor
            // is closed when the write fails too.
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "rwt")) {

                // Modes 1 and 3 write in Cp1251, matching the RTF header's code page. Every other
                // mode, including CSV (2), writes UTF-16, which Java encodes big-endian with a
                // leading byte-order mark.
                if(ExportMode == 3 || ExportMode == 1)
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(descriptor.getFileDescriptor()), "Cp1251" ));
                else
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(descriptor.getFileDescriptor()), StandardCharsets.UTF_16));

                if (ExportMode == 1){
                    rtf = "{\\rtf1\\ansi\\ansicpg1251\\deff0\\nouicompat\\deflang1049\\deflangfe1049{\\fonttbl"
                            + "{\\f0\\fswiss\\fprq2\\fcharset204 Calibri;}"
                            + "{\\f1\\fswiss\\fprq2\\fcharset204 Calibri;}"
                            + "{\\f2\\fnil\\fcharset204 Calibri;}}"
                            + "{\\*\\generator Acme Studio}"
                            + "\\pard\\f0\\fs28\\lang1033 "+recodeCp1251(getString(R.string.text_s2))+" \\par\\par"
                            + "{\\pict\\pngblip\\picw13758\\pich7345\\picwgoal5136\\pichgoal2772\\hex ";
                    writer.write(rtf);
                    //write image
                    ByteArrayOutputStream stream;
                        Bitmap myLogo = BitmapFactory.decodeResource(getResources(), R.drawable.k3);
                        stream = new ByteArrayOutputStream();
                        myLogo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        // The PNG bytes are written as two lowercase hex digits each, as an RTF
                        // hex picture needs; a negative byte such as -1 is formatted unsigned,
                        // giving "ff".
                        for (byte b1 : byteArray) {
                            writer.write(String.format("%02x", b1));
                        }
                    //write table
                    rtf =  "}\\trowd\\trgaph108\\clvertalc\\clbrdrb\\brdrw10\\brdrs \\cellx6200\\clvertalc"
                            +"\\clbrdrb\\brdrw10\\brdrs \\cellx8400 \\pard\\intbl\\widctlpar\\sl252\\slmult1 "
                            +"\\f0\\fs28\\b "+recodeCp1251(caption1)+" \\f0\\fs36\\lang1033\\~ \\b0 "
                            +"\\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\cell\\row";
                    // The six input rows use unit ed1, except the alpha row, whose unit is a
                    // superscript 0. A spacer row with a top border, a second caption row and a
                    // bold result row with an empty unit follow.
                    rtf += buildTableRow(NO_MODE, res_cap1, readText(dataLInput), ed1)
                            + buildTableRow(NO_MODE, getString(R.string.print_1), readText(dataAInput), ed1)
                            + buildTableRow(NO_MODE, getString(R.string.print_2), readText(dataBInput), ed1)
                            + buildTableRow(NO_MODE, getString(R.string.print_4), readText(radInput), ed1)
                            + buildTableRow(NO_MODE, getString(R.string.print_3), readText(thickInput), ed1)
                            + buildTableRow(NO_MODE, getString(R.string.print_5), readText(alphaInput),"\\super\\f1\\lang1033 0 \\nosupersub")
                            + "\\trowd\\trgaph108\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\cellx6200\\clvertalc"
                            +"\\clbrdrt\\brdrw10\\brdrs\\cellx8400\\pard\\intbl\\widctlpar\\sl252\\slmult1"
                            +"\\f0\\fs36\\lang1033\\~\\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1\\cell\\row"
                            + "\\trowd\\trgaph108\\clvertalc\\clbrdrb\\brdrw10\\brdrs \\cellx6200\\clvertalc"
                            +"\\clbrdrb\\brdrw10\\brdrs \\cellx8400 \\pard\\intbl\\widctlpar\\sl252\\slmult1 "
                            +"\\f0\\fs28\\b "+recodeCp1251(caption2)+" \\f0\\fs36\\lang1033\\~ \\b0 "
                            +"\\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\cell\\row"
                            + buildTableRow(1, cap3, resultView.getText().toString(), "");

                    rtf += "\\pard\\f0\\fs28\\lang1033  \\~ \\par\\pard\\f0\\fs22\\lang1033 " + recodeCp1251(getString(R.string.copyright));

                    writer.write(rtf);
                    writer.close();
                    descriptor.close();
                    Toast.makeText(this, getString(R.string.ok),Toast.LENGTH_SHORT).show();
                }else{
                    // CSV (mode 2) uses a comma separator and wraps some labels in double quotes;
                    // plain text (mode 3) leaves both empty. Rows end in CRLF in both.
                    String raz = "", brk = "\r\n", stp = "";
                    if(ExportMode == 2) {
                        raz = ",";
                        stp = "\"";
                    }

                    // With a label "R", value "5" and unit "mm", the radius line reads "R" ,5,mm
                    // in CSV and R 5mm in text, where value and unit join with nothing between.
                    // Trailing separators pad single-value lines to three columns.
                    rtf = getString(R.string.text_s2) + raz+raz + brk
                            + getString(R.string.caption1)+raz+raz + brk
                            + stp + res_cap1+" "+stp+raz + readText(dataLInput)+raz+getString(R.string.ed1) + brk
                            + getString(R.string.print_1)+" "+raz + readText(dataAInput)+raz+ed1 + brk
                            + getString(R.string.print_2)+" "+raz + readText(dataBInput)+raz+ed1 + brk
                            + stp + getString(R.string.print_4)+stp+" "+raz + readText(radInput)+raz+ed1 + brk
                            + stp + getString(R.string.print_3)+stp+" "+raz + readText(thickInput)+raz+ed1 + brk
                            + stp+getString(R.string.print_5)+stp+" "+raz + readText(alphaInput)+raz+grad + brk
                            + raz+raz + brk
                            + caption2 + brk
                            + cap3+" "+raz + resultView.getText().toString()+raz + brk
                            + getString(R.string.copyright) + raz+raz;
                    writer.write(rtf);
                    writer.close();
                    descriptor.close();
                    Toast.makeText(this, getString(R.string.ok),Toast.LENGTH_SHORT).show();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this,"Error",Toast.LENGTH_SHORT).show();
            }
        }
    }//writeExport

    /**
     * Names the file "Bending_" plus the current local time in the pattern yyyy.MM.dd_HH.mm.ss,
     * sets the MIME type for the mode and starts that mode's launcher. A mode other than 1, 2 or 3
     * launches nothing.
     */
    public final void launchCreateDocument(int ExportMode){
        String title = "Bending_";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd'_'HH.mm.ss", Locale.getDefault());
        Date now = new Date();
        title = title+formatter.format(now);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to providers that return a Uri which can be opened
        // as a stream, which writeExport needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, title);

        if (ExportMode == 1) {
            intent.setType("application/rtf");
            rtfLauncher.launch(intent);
        }
        else
        if (ExportMode == 2){
            intent.setType("text/csv");
            csvLauncher.launch(intent);
        }else // text file
        if (ExportMode == 3){
            intent.setType("text/plain");
            txtLauncher.launch(intent);
        }
    }//launchCreateDocument


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result carries no Uri, so nothing is exported.
        if (data == null) {
            return;
        }
        // Only request codes 1 to 3 are taken as export modes and passed to writeExport with the
        // returned document Uri.
        if (requestCode >=1 && requestCode <=3) {
            writeExport(data.getData(), requestCode);
        }
    }//onActivityResult

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A positive request code counts as the export mode; the picker opens only when the first
        // requested permission was granted.
        if (requestCode > 0) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                launchCreateDocument(requestCode);
            }
        }
    }//onRequestPermissionsResult

}

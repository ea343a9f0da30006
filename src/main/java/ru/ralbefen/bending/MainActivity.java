/*
 * A sheet-metal bending calculator screen. onCreate binds the layout's inputs, result views and
 * table rows, loads a k-factor table from a raw resource, and wires text watchers, the profile
 * spinner, the checkbox and three export launchers. The spinner and checkbox call lookupKFactor,
 * which either fills the k-factor field from the table or, with the checkbox ticked, recalculates
 * directly. calculate turns the inputs into a bend length, per-segment sizes and a total, kept
 * only as text in the result views; the export menu opens a document picker whose result reaches
 * writeFile, which reads those views back into RTF, CSV or plain text. Field text, profile and
 * checkbox state go to shared preferences in onStop and come back in onStart, and a timer
 * schedules banner ad refreshes until onDestroy.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import contract.CreateDocumentContract;
import handlers.AdRefreshTask;
import handlers.InputWatcher;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Views are held in public fields, and InputWatcher and AdRefreshTask are built with this
 * activity, so those classes can reach any of them; results live only as text in the result views,
 * which writeFile later reads back.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the k in bend = radius + k × thickness; lookupTable overwrites it unless the checkbox
     * is ticked.
     */
    public EditText kFactorInput;

    public EditText thicknessInput;

    public EditText radiusInput;

    /**
     * Shows the flat length rounded to two decimals; resultView7 shows the bend length and the
     * other result views per-segment sizes.
     */
    public TextView totalView;

    public TextView resultView2;

    public TextView resultView3;

    public TextView resultView4;

    public TextView resultView5;

    public TextView resultView6;

    public TextView resultView7;

    public TextView resultView8;

    public TextView resultView9;

    public TextView resultView10;

    public TextView resultView11;

    public TextView resultView12;

    public BannerAdView adView;

    /**
     * Runs AdRefreshTask from creation until onDestroy cancels it.
     */
    public Timer timer;

    /**
     * Created inside onCreate on the main thread, so the no-argument constructor ties it to the
     * main looper.
     */
    public Handler handler;

    public EditText dataAInput;

    public EditText dataBInput;

    public EditText dataCInput;

    public EditText dataDInput;

    public EditText dataEInput;

    /**
     * Store named "savedata" holding field text, profile position and checkbox state; the keys
     * written in onStop must match those read in onStart.
     */
    public SharedPreferences prefs;

    /**
     * Unit text put after each length in exports, read once from the ed1 string.
     */
    public String lengthUnit;

    public TableRow line5Row;

    public TableRow line6Row;

    public TableRow line7Row;

    public TableRow row4Row;

    public TableRow row5Row;

    public TableRow row6Row;

    public TableRow row10Row;

    public TableRow row11Row;

    public TableRow row12Row;

    public ImageView topImage;

    public ImageView middleImage;

    public ImageView bottomImage;

    public Spinner spinner;

    /**
     * One mode-0 watcher is shared by thickness and radius; a mode-1 watcher sits on the k-factor
     * field and watcher2, in mode 2, on all five data fields.
     */
    public InputWatcher watcher;

    public CheckBox kChangeCheckBox;

    public InputWatcher watcher2;

    /**
     * Set when the info screen is opened; while true, onStart leaves the fields as they are
     * instead of reloading saved text.
     */
    public Boolean infoShown = false;

    /**
     * True when onCreate receives a saved state; onStart then also skips reloading field text from
     * preferences.
     */
    public Boolean isRestored = false;

    /**
     * Registered in onCreate, as activity result launchers must be before the activity starts;
     * each hands the picked document to writeFile with its own flag: 1 RTF, 2 CSV, 3 text.
     */
    public ActivityResultLauncher<Intent> txtSaveLauncher, csvSaveLauncher, rtfSaveLauncher;

    /**
     * Profile position used when preferences hold no saved type; position 0 is the profile that
     * uses only sides A and B.
     */
    public static final int SPINNER_DEFAULT_ITEM = 0;

    /**
     * Ratio-to-k-factor table from the raw kfactor resource, keys and values both as strings;
     * insertion order is file order, which lookupTable walks.
     */
    public final LinkedHashMap<String, String> k = new LinkedHashMap<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A non-null bundle means the activity is being recreated, which onStart checks before
        // reloading text.
        if (savedInstanceState != null) {
            isRestored = true;
        }
        //Prefs
        prefs = getSharedPreferences("savedata", Context.MODE_PRIVATE);
        //String
        lengthUnit = getString(R.string.ed1);
        //Adeed banner
        adView = findViewById(R.id.ad_container_view);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(BannerAdSize.fixedSize(this, 320, 50));
        // Создание объекта запроса рекламы.
        final AdRequest adRequest = new AdRequest.Builder().build();
        // Регулярный запрос рекламы.
        if (timer == null) {
            timer = new Timer();
            //noinspection deprecation
            handler = new Handler();
            // The first refresh runs at once, then every 40 000 ms; TimerTask code runs on the
            // timer's own background thread, not the main thread.
            timer.schedule(new AdRefreshTask(this, adRequest, 0), 0, 40000);
        }
        //Inputs
        thicknessInput = findViewById(R.id.data1);
        radiusInput = findViewById(R.id.data2);
        //Text elements
        line5Row = findViewById(R.id.line5);
        line6Row = findViewById(R.id.line6);
        line7Row = findViewById(R.id.line7);
        //Inputs
        kFactorInput = findViewById(R.id.data);
        row4Row = findViewById(R.id.row4);
        row5Row = findViewById(R.id.row5);
        row6Row = findViewById(R.id.row6);
        //Text elements
        row10Row = findViewById(R.id.row10);
        row11Row = findViewById(R.id.row11);
        row12Row = findViewById(R.id.row12);
        //Images
        topImage = findViewById(R.id.image);
        middleImage = findViewById(R.id.imageView);
        bottomImage = findViewById(R.id.imageView2);
        //Results
        totalView = findViewById(R.id.result1);
        resultView2 = findViewById(R.id.result2);
        resultView3 = findViewById(R.id.result3);
        resultView4 = findViewById(R.id.result4);
        resultView5 = findViewById(R.id.result5);
        resultView6 = findViewById(R.id.result6);
        resultView7 = findViewById(R.id.result7);
        resultView8 = findViewById(R.id.result8);
        resultView9 = findViewById(R.id.result9);
        resultView10 = findViewById(R.id.result10);
        resultView11 = findViewById(R.id.result11);
        resultView12 = findViewById(R.id.result12);
        //Inputs
        dataAInput = findViewById(R.id.data3);
        dataBInput = findViewById(R.id.data4);
        dataCInput = findViewById(R.id.data5);
        dataDInput = findViewById(R.id.data6);
        dataEInput = findViewById(R.id.data7);
        //Button
        Button button = findViewById(R.id.button);
        // Each menu item maps to an export flag: txt to 3, xls to 2 (CSV), rtf to 1; returning
        // false leaves any other item unhandled.
        button.setOnClickListener(v -> {
            //creating a pop-up menu
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.button));
            //inflating menu from xml resource
            popup.inflate(R.menu.result_menu);
            //adding click listener
            popup.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.txt) {
                    launchCreateDocument(3);
                    return true;
                } else if (itemId == R.id.xls) {
                    launchCreateDocument(2);
                    return true;
                } else if (itemId == R.id.rtf) {
                    launchCreateDocument(1);
                    return true;
                }
                return false;
            });
            //displaying the popup
            popup.show();
        });
        //k-faktor list read
        try (InputStream is = getResources().openRawResource(R.raw.kfactor)) {
            // available() sizes the buffer for the single read, and new String decodes it with the
            // platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String text = new String(buffer);
            // The text is split on ';' into entries and each on ':' into key and value. A
            // duplicate key replaces the value but keeps its first position in the LinkedHashMap.
            // Trailing empty pieces after the last ';' are dropped by split, but a piece without
            // ':' throws ArrayIndexOutOfBoundsException; the catch logs it and the entries stored
            // before it stay in k.
            String[] str = text.split(";");

            for (String s : str) {
                String[] txt = s.split(":");
                k.put(txt[0], txt[1]);
            }

        } catch (Exception e) {
            // Reading fails softly: with an empty table lookupTable writes an empty k-factor.
            Log.e("e", "Error read k-faktor");
        }
        //Text watcher
        watcher = new InputWatcher(this, 0);
        thicknessInput.addTextChangedListener(watcher);
        radiusInput.addTextChangedListener(watcher);
        //Spinner
        spinner = findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.type, R.layout.spinner_first_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // The listener is attached in a posted runnable, so it runs later through the view's
        // queue; onStart calls updateImages itself rather than relying on this listener.
        spinner.post(() -> spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Pictures and visible rows change first, then the k-factor is looked up again,
                // which may recalculate.
                updateImages(position);
                lookupKFactor();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));
        //Check box
        kChangeCheckBox = findViewById(R.id.checkBox);
        // Toggling reruns the lookup: ticked keeps the typed k-factor and recalculates, unticked
        // overwrites it from the table.
        kChangeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> lookupKFactor());
        //k-faktor add watcher
        kFactorInput.addTextChangedListener(new InputWatcher(this, 1));
        //Watcher for all data inputs
        this.watcher2 = new InputWatcher(this, 2);
        dataAInput.addTextChangedListener(this.watcher2);
        dataBInput.addTextChangedListener(this.watcher2);
        dataCInput.addTextChangedListener(this.watcher2);
        dataDInput.addTextChangedListener(this.watcher2);
        dataEInput.addTextChangedListener(this.watcher2);
        //Callbacks for results
        CreateDocumentContract createFileContract = new CreateDocumentContract();
        // Each launcher gets its own contract instance, and each callback forwards its fixed flag
        // with the picked uri.
        rtfSaveLauncher = registerForActivityResult(createFileContract, (Uri uri) -> {
            writeFile(uri, 1);
        });
        createFileContract = new CreateDocumentContract();
        csvSaveLauncher = registerForActivityResult(createFileContract, (Uri uri) -> {
            writeFile(uri, 2);
        });
        createFileContract = new CreateDocumentContract();
        txtSaveLauncher = registerForActivityResult(createFileContract, (Uri uri) -> {
            writeFile(uri, 3);
        });
    }

    /**
     * Thickness, radius and k-factor are not checked before they are parsed: when one is empty or
     * not a number, every result shows 0, as clearResults does, and the app goes on.
     */
    public final void calculate() {
        try {
            calculateResults();
        } catch (NumberFormatException | ArithmeticException e) {
            clearResults();
        }
    }

    /**
     * Checks the data fields the selected profile uses, computes the bend length from thickness,
     * radius and k-factor, then writes the total and each segment's sizes as plain decimal text. A
     * required field that is empty or not above zero shows 0 everywhere; text that fails to parse
     * throws NumberFormatException and a division by zero ArithmeticException, both left for
     * calculate.
     */
    public final void calculateResults() {
        // In each || chain the empty check comes before readDouble, so an empty field never
        // reaches parseDouble. Position 0 needs A and B, positions 1 and 4 add C, 3 adds C and D,
        // and 2 needs all five.
        if (spinner.getSelectedItemPosition() == 0) {
            if ((readText(dataAInput).equals("")) || (readDouble(dataAInput) <= 0) || (readText(dataBInput).equals("")) || (readDouble(dataBInput) <= 0)) {
                clearResults();
                return;
            }
        }
        if (spinner.getSelectedItemPosition() == 1) {
            if ((readText(dataAInput).equals("")) || (readDouble(dataAInput) <= 0) || (readText(dataBInput).equals("")) || (readDouble(dataBInput) <= 0) || (readText(dataCInput).equals("")) || (readDouble(dataCInput) <= 0)) {
                clearResults();
                return;
            }
        }
        if (spinner.getSelectedItemPosition() == 2) {
            if ((readText(dataAInput).equals("")) || (readDouble(dataAInput) <= 0) || (readText(dataBInput).equals("")) || (readDouble(dataBInput) <= 0) || (readText(dataCInput).equals("")) || (readDouble(dataCInput) <= 0) || (readText(dataDInput).equals("")) || (readDouble(dataDInput) <= 0) || (readText(dataEInput).equals("")) || (readDouble(dataEInput) <= 0)) {
                clearResults();
                return;
            }
        }
        if (spinner.getSelectedItemPosition() == 3) {
            if ((readText(dataAInput).equals("")) || (readDouble(dataAInput) <= 0) || (readText(dataBInput).equals("")) || (readDouble(dataBInput) <= 0) || (readText(dataCInput).equals("")) || (readDouble(dataCInput) <= 0) || (readText(dataDInput).equals("")) || (readDouble(dataDInput) <= 0)) {
                clearResults();
                return;
            }
        }
        if (spinner.getSelectedItemPosition() == 4) {
            if ((readText(dataAInput).equals("")) || (readDouble(dataAInput) <= 0) || (readText(dataBInput).equals("")) || (readDouble(dataBInput) <= 0) || (readText(dataCInput).equals("")) || (readDouble(dataCInput) <= 0)) {
                clearResults();
                return;
            }
        }
        //Unsupported profile type
        if ((spinner.getSelectedItemPosition() < 0) || (spinner.getSelectedItemPosition() > 4)) {
            clearResults();
            return;
        }
        BigDecimal radius = toBigDecimal(radiusInput);
        BigDecimal thickness = toBigDecimal(thicknessInput);
        // inside = radius + thickness is taken off each segment once per bend it touches in the
        // sizes below.
        BigDecimal inside = radius.add(thickness);
        // Example: radius 2, thickness 1 and k 0.4 give bend 2 + 0.4 = 2.4 and inside 3.
        BigDecimal bend = radius.add(toBigDecimal(kFactorInput).multiply(thickness));
        BigDecimal bendLenght;
        // piMultiplicator is the constant 2, used below both as a divisor and as a multiplier.
        BigDecimal piMultiplicator = new BigDecimal(2);
        BigDecimal bendAngle = new BigDecimal(0);

        BigDecimal total = toBigDecimal(dataAInput).add(toBigDecimal(dataBInput));

        //Bend press
        if ((readDouble(thicknessInput) >= 3) && (readDouble(thicknessInput) >= readDouble(radiusInput))) {
            // Arm = thickness / 2 at three decimals + radius. armLenghtPress is the square root of
            // bend² + arm² − 2·bend·arm·0.7071, leverAngle an arcsine in degrees, pressAngle = 4 ×
            // (90 − leverAngle), and radiusPress = armLenghtPress / (2 cos leverAngle). A negative
            // value under the root gives NaN, and BigDecimal.valueOf(NaN) throws
            // NumberFormatException, so calculate shows zeros.
            BigDecimal armLenght = thickness.divide(piMultiplicator, 3, RoundingMode.HALF_UP).add(radius);
            //Arm of lever
            BigDecimal armLenghtPress = BigDecimal.valueOf(Math.sqrt(bend.multiply(bend).add(armLenght.multiply(armLenght)).subtract(piMultiplicator.multiply(bend).multiply(armLenght).multiply(new BigDecimal("0.7071"))).doubleValue()));
            double leverAngle = Math.toDegrees(Math.asin(armLenght.multiply(new BigDecimal("0.7071")).divide(armLenghtPress, 3, RoundingMode.HALF_UP).doubleValue()));
            BigDecimal pressAngle = new BigDecimal(90).subtract(new BigDecimal(leverAngle)).multiply(new BigDecimal(4));
            BigDecimal radiusPress = armLenghtPress.divide(BigDecimal.valueOf(Math.cos(Math.toRadians(leverAngle))).multiply(piMultiplicator), 3, RoundingMode.HALF_UP);
            // Length = π × radiusPress × pressAngle / 180, rounded half-up to three decimals.
            bendLenght = bendAngle.add(new BigDecimal(Math.PI)).multiply(radiusPress).multiply(pressAngle).divide(new BigDecimal(180), 3, RoundingMode.HALF_UP);
        } else {
            //Press brake bend lenght
            bendLenght = bendAngle.add(new BigDecimal(Math.PI)).multiply(bend).divide(piMultiplicator, 3, RoundingMode.HALF_UP);
        }

        resultView7.setText(bendLenght.stripTrailingZeros().toPlainString());

        //Line A,B,C,D,E total
        if (spinner.getSelectedItemPosition() == 2) {
            total = total.add(toBigDecimal(dataCInput)).add(toBigDecimal(dataDInput)).add(toBigDecimal(dataEInput)).subtract(new BigDecimal(8).multiply(inside)).add((bendLenght).multiply(new BigDecimal(4)));
        } else if (spinner.getSelectedItemPosition() == 3) {
            total = total.add(toBigDecimal(dataCInput)).add(toBigDecimal(dataDInput)).subtract(new BigDecimal(6).multiply(inside)).add((bendLenght).multiply(new BigDecimal(3)));
        } else if ((spinner.getSelectedItemPosition() == 1) || (spinner.getSelectedItemPosition() == 4)) {
            total = total.add(toBigDecimal(dataCInput)).subtract(new BigDecimal(4).multiply(inside)).add((bendLenght).multiply(piMultiplicator));
        } else {
            total = total.subtract(piMultiplicator.multiply(inside)).add((bendLenght));
        }

        //All results view
        if (spinner.getSelectedItemPosition() == 0) {
            resultView2.setText(toBigDecimal(dataAInput).subtract(inside).add((bendLenght).divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());
            resultView3.setText(toBigDecimal(dataBInput).subtract(inside).add((bendLenght).divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());
            resultView8.setText(toBigDecimal(dataAInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView9.setText(toBigDecimal(dataBInput).subtract(inside).stripTrailingZeros().toPlainString());
        } else if (spinner.getSelectedItemPosition() == 1) {
            resultView2.setText(toBigDecimal(dataAInput).subtract(inside).add((bendLenght).divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());
            resultView3.setText(toBigDecimal(dataBInput).subtract(inside).add(bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());
            resultView4.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());

            resultView8.setText(toBigDecimal(dataAInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView9.setText(toBigDecimal(dataBInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView10.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
        } else if (spinner.getSelectedItemPosition() == 2) {
            resultView2.setText(toBigDecimal(dataAInput).subtract(inside).add((bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP))).stripTrailingZeros().toPlainString());
            resultView3.setText(toBigDecimal(dataBInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());
            resultView4.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());
            resultView5.setText(toBigDecimal(dataDInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());
            resultView6.setText(toBigDecimal(dataEInput).subtract(inside).add(bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());

            resultView8.setText(toBigDecimal(dataAInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView9.setText(toBigDecimal(dataBInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
            resultView10.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
            resultView11.setText(toBigDecimal(dataDInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
            resultView12.setText(toBigDecimal(dataEInput).subtract(inside).stripTrailingZeros().toPlainString());
        } else if (spinner.getSelectedItemPosition() == 3) {
            resultView2.setText(toBigDecimal(dataAInput).subtract(inside).add((bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP))).stripTrailingZeros().toPlainString());
            resultView3.setText(toBigDecimal(dataBInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());
            resultView4.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());
            resultView5.setText(toBigDecimal(dataDInput).subtract(inside).add(bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());

            resultView8.setText(toBigDecimal(dataAInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView9.setText(toBigDecimal(dataBInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
            resultView10.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
            resultView11.setText(toBigDecimal(dataDInput).subtract(inside).stripTrailingZeros().toPlainString());
        } else if (spinner.getSelectedItemPosition() == 4) {
            resultView2.setText(toBigDecimal(dataAInput).subtract(inside).add((bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP))).stripTrailingZeros().toPlainString());
            resultView3.setText(toBigDecimal(dataBInput).subtract(inside).add(bendLenght.divide(piMultiplicator, 3, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString());
            resultView4.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).add(bendLenght).stripTrailingZeros().toPlainString());

            resultView8.setText(toBigDecimal(dataAInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView9.setText(toBigDecimal(dataBInput).subtract(inside).stripTrailingZeros().toPlainString());
            resultView10.setText(toBigDecimal(dataCInput).subtract(inside.multiply(piMultiplicator)).stripTrailingZeros().toPlainString());
        }
        // setScale(2) comes before stripping: 77.770 becomes 77.77, and 80.00 strips to 8E+1,
        // which toPlainString still prints as 80.
        totalView.setText(total.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()); //Total size
    }

    /**
     * Each argument switches one group of three table rows: 0 sets GONE, so the rows take no
     * space, and any other value makes them VISIBLE. updateImages passes the pattern for each
     * profile.
     */
    public final void setRowsVisible(int visSection1, int visSection2, int visSection3) {

        if (visSection1 == 0) {
            line5Row.setVisibility(View.GONE);
            row4Row.setVisibility(View.GONE);
            row10Row.setVisibility(View.GONE);
        } else {
            line5Row.setVisibility(View.VISIBLE);
            row4Row.setVisibility(View.VISIBLE);
            row10Row.setVisibility(View.VISIBLE);
        }

        if (visSection2 == 0) {
            line6Row.setVisibility(View.GONE);
            row5Row.setVisibility(View.GONE);
            row11Row.setVisibility(View.GONE);
        } else {
            line6Row.setVisibility(View.VISIBLE);
            row5Row.setVisibility(View.VISIBLE);
            row11Row.setVisibility(View.VISIBLE);
        }

        if (visSection3 == 0) {
            line7Row.setVisibility(View.GONE);
            row6Row.setVisibility(View.GONE);
            row12Row.setVisibility(View.GONE);
        } else {
            line7Row.setVisibility(View.VISIBLE);
            row6Row.setVisibility(View.VISIBLE);
            row12Row.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Writes "0" into all twelve result views, hidden rows included; an export made now reads
     * these zeros.
     */
    public final void clearResults() {
        totalView.setText("0");
        resultView2.setText("0");
        resultView3.setText("0");
        resultView4.setText("0");
        resultView5.setText("0");
        resultView6.setText("0");
        resultView7.setText("0");
        resultView8.setText("0");
        resultView9.setText("0");
        resultView10.setText("0");
        resultView11.setText("0");
        resultView12.setText("0");
    }

    /**
     * Writes the current inputs and results to the picked document: flag 1 builds RTF in Cp1251,
     * flag 2 comma-separated text in UTF-16, flag 3 plain text in Cp1251. Values are read back
     * from the views, so the file holds whatever calculate last displayed.
     */
    public final void writeFile(Uri uri, int flag) {

        // A cancelled picker hands no document: nothing is written.
        if (uri == null) {
            return;
        }
        // Unless external storage reports MEDIA_MOUNTED, an Error toast is shown and nothing is
        // written.
        String extStorage = Environment.getExternalStorageState();
        if (!extStorage.equals(Environment.MEDIA_MOUNTED)) {
            Toast toast = Toast.makeText(this, "Error", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Shown before writing starts; the ok toast follows only once every write and close has
        // succeeded.
        Toast toast = Toast.makeText(this, "Выполняется сохранение ", Toast.LENGTH_SHORT);
        toast.show();

        // "rwt" truncates an existing document, so a shorter export leaves no tail of older
        // content. The descriptor is closed when the write fails too.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rwt")) {

            FileOutputStream fileOutputStream;
            BufferedWriter bw;
            // openFileDescriptor may return null; the method then returns with no file written and
            // no second toast.
            if (pfd == null) {
                return;
            }
            // Java's UTF-16 charset writes a big-endian byte-order mark first; Cp1251 writes one
            // byte per character.
            if ((flag==1)||(flag==3)) {
                fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                bw = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "Cp1251"));
            } else {
                fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                bw = new BufferedWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_16));
            }

            String str;

            //This is Rtf
            if (flag == 1) {
                //Profile picture
                Bitmap bImage;
                // Picks the same top picture updateImages shows for the position; positions
                // outside 1 to 4 get the position 0 picture.
                if (spinner.getSelectedItemPosition() == 1) {
                    bImage = BitmapFactory.decodeResource(getResources(), R.drawable.uu);
                } else if (spinner.getSelectedItemPosition() == 2) {
                    bImage = BitmapFactory.decodeResource(getResources(), R.drawable.cc);
                } else if (spinner.getSelectedItemPosition() == 3) {
                    bImage = BitmapFactory.decodeResource(getResources(), R.drawable.gg);
                } else if (spinner.getSelectedItemPosition() == 4) {
                    bImage = BitmapFactory.decodeResource(getResources(), R.drawable.zz);
                } else {
                    bImage = BitmapFactory.decodeResource(getResources(), R.drawable.ll);
                }
                bw.write("{\\rtf1\\ansi\\ansicpg1251\\deff0\\nouicompat\\deflang1049\\deflangfe1049{\\fonttbl{\\f0\\fswiss\\fprq2\\fcharset204 Calibri;}{\\f1\\fswiss\\fprq2\\fcharset204 Calibri;}{\\f2\\fnil\\fcharset204 Calibri;}}" +
                        "{\\*\\generator Example Soft}\\pard\\f0\\fs28\\lang1033" +
                        " "+toCp1251(getString(R.string.text_s))+" \\par\\par" +
                        " {\\pict\\pngblip\\picw6350\\pich7345\\picwgoal2460\\pichgoal2832\\hex ");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // Each byte becomes two lowercase hex digits; %x prints a negative byte as its
                // unsigned value, so -1 becomes ff.
                for (byte b : byteArray) {
                    bw.write(String.format("%02x",b));
                }
                //Input data
                str = "}" +
                        "\\trowd\\trgaph108\\clvertalc\\clbrdrb\\brdrw10\\brdrs " +
                        "\\cellx6200\\clvertalc\\clbrdrb\\brdrw10\\brdrs " +
                        "\\cellx8400 \\pard\\intbl\\widctlpar\\sl252\\slmult1 \\f0\\fs28\\b " +
                        toCp1251(getString(R.string.caption1)) +
                        " \\f0\\fs36\\lang1033\\~ \\b0 " +
                        "\\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\cell\\row" +
                        rtf(0,spinner.getSelectedItem().toString(),"","")+
                        rtf(0,getString(R.string.print_3),readText(thicknessInput),getString(R.string.ed1)) +
                        rtf(0,getString(R.string.print_4),readText(radiusInput),lengthUnit) +
                        rtf(0,getString(R.string.cap3),readText(kFactorInput),"") +
                        rtf(0,getString(R.string.print_1),readText(dataAInput),lengthUnit)+
                        rtf(0,getString(R.string.print_2),readText(dataBInput),lengthUnit);
                if (spinner.getSelectedItemPosition() == 2) {
                    str = str + rtf(0,getString(R.string.print_6),readText(dataCInput),lengthUnit)+
                    rtf(0,getString(R.string.print_7),readText(dataDInput),lengthUnit)+
                    rtf(0,getString(R.string.print_8),readText(dataEInput),lengthUnit);
                } else if (spinner.getSelectedItemPosition() == 3) {
                    str = str + rtf(0,getString(R.string.print_6),readText(dataCInput),lengthUnit)+
                    rtf(0,getString(R.string.print_7),readText(dataDInput),lengthUnit);
                } else if ((spinner.getSelectedItemPosition() == 1) || (spinner.getSelectedItemPosition() == 4))  {
                    str = str + rtf(0,getString(R.string.print_6),readText(dataCInput),lengthUnit);
                }

                //Results
                String results = rtf(0,getString(R.string.res_cap1),readTextView(totalView),lengthUnit)+
                        rtf(0,getString(R.string.res_cap2),readTextView(resultView2),lengthUnit)+
                        rtf(0,getString(R.string.res_cap3),readTextView(resultView3),lengthUnit);
                String sizes = rtf(0," "," "," ")+
                        rtf(0,getString(R.string.res_cap7),readTextView(resultView7),lengthUnit)+
                        rtf(0,getString(R.string.res_cap8),readTextView(resultView8),lengthUnit)+
                        rtf(0,getString(R.string.res_cap9),readTextView(resultView9),lengthUnit);
                Bitmap bImage1;
                Bitmap bImage2;
                // Pictures and extra rows per position follow updateImages and the total's
                // branches; positions 1 and 4 share the uz1 picture.
                if (spinner.getSelectedItemPosition() == 1) {
                    bImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.uz1);
                    bImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.u2);
                    results = results + rtf(0,getString(R.string.res_cap4),readTextView(resultView4),lengthUnit);
                    sizes = sizes + rtf(0,getString(R.string.res_cap10),readTextView(resultView10),lengthUnit);
                } else if (spinner.getSelectedItemPosition() == 2) {
                    bImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.c1);
                    bImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.c2);
                    results = results + rtf(0,getString(R.string.res_cap4),readTextView(resultView4),lengthUnit)+
                            rtf(0,getString(R.string.res_cap5),readTextView(resultView5),lengthUnit)+
                            rtf(0,getString(R.string.res_cap6),readTextView(resultView6),lengthUnit);
                    sizes = sizes + rtf(0,getString(R.string.res_cap10),readTextView(resultView10),lengthUnit)+
                            rtf(0,getString(R.string.res_cap11),readTextView(resultView11),lengthUnit)+
                            rtf(0,getString(R.string.res_cap12),readTextView(resultView12),lengthUnit);
                } else if (spinner.getSelectedItemPosition() == 3) {
                    bImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.g1);
                    bImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.g2);
                    results = results + rtf(0,getString(R.string.res_cap4),readTextView(resultView4),lengthUnit)+
                            rtf(0,getString(R.string.res_cap5),readTextView(resultView5),lengthUnit);
                    sizes = sizes + rtf(0,getString(R.string.res_cap10),readTextView(resultView10),lengthUnit)+
                            rtf(0,getString(R.string.res_cap11),readTextView(resultView11),lengthUnit);
                } else if (spinner.getSelectedItemPosition() == 4) {
                    bImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.uz1);
                    bImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.z2);
                    results = results + rtf(0,getString(R.string.res_cap4),readTextView(resultView4),lengthUnit);
                    sizes = sizes + rtf(0,getString(R.string.res_cap10),readTextView(resultView10),lengthUnit);
                } else {
                    bImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.l1);
                    bImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.l2);
                }

                //Images
                str = str +
                        "\\trowd\\trgaph108\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\cellx6200\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\cellx8400\\pard\\intbl\\widctlpar\\sl252\\slmult1\\f0\\fs36\\lang1033\\~\\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1\\cell\\row "+
                        "\\trowd\\trgaph108\\clvertalc \\cellx4448 \\clvertalc "+
                        "\\cellx8400 \\pard\\intbl\\widctlpar\\sl252\\slmult1 \\qc "+
                        "{\\pict\\pngblip\\picw6350\\pich4191\\picwgoal2916\\pichgoal1896\\hex ";
                // str is written before the hex picture and reassigned after it, since the hex
                // digits go straight to the writer between the string pieces.
                bw.write(str);
                stream = new ByteArrayOutputStream();
                bImage1.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byteArray = stream.toByteArray();
                for (byte b : byteArray) {
                    bw.write(String.format("%02x",b));
                }

                str  = "} \\cell "+
                        "\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\qc "+
                        "{\\pict\\pngblip\\picw6350\\pich7345\\picwgoal2460\\pichgoal2832\\hex ";
                bw.write(str);

                stream = new ByteArrayOutputStream();
                bImage2.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byteArray = stream.toByteArray();
                for (byte b : byteArray) {
                    bw.write(String.format("%02x",b));
                }
                //Caption
                str = "} \\cell\\row"+
                    "\\trowd\\trgaph108\\clvertalc\\clbrdrb\\brdrw10\\brdrs "+
                    "\\cellx6200\\clvertalc\\clbrdrb\\brdrw10\\brdrs "+
                    "\\cellx8400 \\pard\\intbl\\widctlpar\\sl252\\slmult1 "+
                    "\\f0\\fs28\\b "+
                    toCp1251(getString(R.string.caption2))+
                    " \\f0\\fs36\\lang1033\\~ \\b0 "+
                    "\\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1 "+
                    "\\cell\\row"+
                    results +
                    sizes +
                    "\\pard\\f0\\fs28\\lang1033  \\~ \\par\\pard\\f0\\fs22\\lang1033  "+
                    toCp1251(getString(R.string.copyright));
            } else {
                // For CSV, pref is a comma and pref2 a double quote; for text both stay empty. A
                // quoted CSV row reads "label" ,value,unit, while a text row is label, space,
                // value and the unit with no space; only thickness, radius and result labels are
                // quoted.
                String pref = "";
                String pref2 = "";
                if (flag == 2) {
                    pref = ",";
                    pref2 = "\"";
                }

                // Lines end with CRLF; title and caption lines get two separators, giving them as
                // many CSV fields as a label, value, unit row.
                str = getString(R.string.text_s)+pref+pref+"\r\n" + //Title
                        pref+pref+"\r\n" + //Empty string
                        getString(R.string.caption1)+pref+pref+"\r\n" + //Caption1
                        pref+pref+"\r\n" + //Empty string
                        spinner.getSelectedItem().toString()+pref+pref+"\r\n" + //Type
                        pref2 +getString(R.string.print_3) + pref2 +" "+pref+ readText(thicknessInput) + pref+lengthUnit+"\r\n" + //Thickness
                        pref2 +getString(R.string.print_4) + pref2 +" "+pref+ readText(radiusInput) + pref+lengthUnit+"\r\n" + //Radius
                        getString(R.string.cap3) + " "+pref+ readText(kFactorInput) +pref+ "\r\n" + //k-factor
                        getString(R.string.print_1) + " "+pref+ readText(dataAInput) + pref+lengthUnit+"\r\n" + //AB
                        getString(R.string.print_2) + " "+pref+ readText(dataBInput) + pref+lengthUnit+"\r\n";   //AC
                //Other data inputs
                if (spinner.getSelectedItemPosition() == 2) {
                    str = str + getString(R.string.print_6) + " "+pref+ readText(dataCInput)+pref+lengthUnit + "\r\n" +
                            getString(R.string.print_7) + " "+pref+ readText(dataDInput)+pref+lengthUnit + "\r\n" +
                            getString(R.string.print_8) + " "+pref+ readText(dataEInput)+pref+lengthUnit + "\r\n";
                } else if (spinner.getSelectedItemPosition() == 3) {
                    str = str + getString(R.string.print_6) + " "+pref+ readText(dataCInput)+pref+lengthUnit + "\r\n" +
                            getString(R.string.print_7) + " "+pref+ readText(dataDInput)+pref+lengthUnit + "\r\n";
                } else if ((spinner.getSelectedItemPosition() == 1) || (spinner.getSelectedItemPosition() == 4))  {
                    str = str + getString(R.string.print_6) + " "+pref+ readText(dataCInput)+pref+lengthUnit + "\r\n";
                }
                //Results
                String results = pref+pref+pref+ "\r\n" +
                        pref2 +getString(R.string.res_cap1)+pref2 +" "+pref+ readTextView(totalView)+pref + lengthUnit +"\r\n" +
                        pref2 +getString(R.string.res_cap2)+pref2 +" "+pref+ readTextView(resultView2)+pref + lengthUnit +"\r\n" +
                        pref2 +getString(R.string.res_cap3)+pref2 +" "+pref+ readTextView(resultView3)+pref+ lengthUnit +"\r\n";
                String sizes = pref+pref+pref+ "\r\n" +
                        pref2 +getString(R.string.res_cap7)+pref2 +" "+pref+ readTextView(resultView7)+pref+ lengthUnit +"\r\n" +
                        pref2 +getString(R.string.res_cap8)+pref2 +" "+pref+ readTextView(resultView8)+pref+ lengthUnit +"\r\n" +
                        pref2 +getString(R.string.res_cap9)+pref2 +" "+pref+ readTextView(resultView9)+pref+ lengthUnit +"\r\n";

                if (spinner.getSelectedItemPosition() == 2) {
                    results = results + pref2 +getString(R.string.res_cap4)+pref2 +" "+pref+ readTextView(resultView4)+pref+ lengthUnit +"\r\n" +
                            pref2 +getString(R.string.res_cap5)+pref2 +" "+pref+ readTextView(resultView5)+pref+ lengthUnit +"\r\n" +
                            pref2 +getString(R.string.res_cap6)+pref2 +" "+pref+ readTextView(resultView6)+pref+ lengthUnit +"\r\n";
                    sizes = sizes + pref2 +getString(R.string.res_cap10)+pref2 +" "+pref+ readTextView(resultView10)+pref+ lengthUnit +"\r\n" +
                            pref2 +getString(R.string.res_cap11)+pref2 +" "+pref+ readTextView(resultView11)+pref+ lengthUnit +"\r\n" +
                            pref2 +getString(R.string.res_cap12)+pref2 +" "+pref+ readTextView(resultView12)+pref+ lengthUnit +"\r\n";
                } else if (spinner.getSelectedItemPosition() == 3) {
                    results = results + pref2 +getString(R.string.res_cap4)+pref2 +" "+pref+ readTextView(resultView4)+pref+ lengthUnit +"\r\n" +
                            pref2 +getString(R.string.res_cap5)+pref2 +" "+pref+ readTextView(resultView5)+pref+ lengthUnit +"\r\n";
                    sizes = sizes + pref2 +getString(R.string.res_cap10)+pref2 +" "+pref+ readTextView(resultView10)+pref+ lengthUnit +"\r\n" +
                            pref2 +getString(R.string.res_cap11)+pref2 +" "+pref+ readTextView(resultView11)+pref+ lengthUnit +"\r\n";
                } else if ((spinner.getSelectedItemPosition() == 1) || (spinner.getSelectedItemPosition() == 4))  {
                    results = results + pref2 +getString(R.string.res_cap4)+pref2 +" "+pref+ readTextView(resultView4)+pref+ lengthUnit +"\r\n";
                    sizes = sizes + pref2 +getString(R.string.res_cap10)+pref2 +" "+pref+ readTextView(resultView10)+pref+ lengthUnit +"\r\n";
                }

                str = str + pref+pref+"\r\n" +
                        getString(R.string.caption2)+pref+pref+"\r\n" +
                        results +
                        sizes +
                        pref+pref+"\r\n" +
                        getString(R.string.copyright)+pref+pref;
            }

            // Writes the last RTF piece, or the whole text for CSV and plain text.
            bw.write(str);
            // Closing the writer flushes it and closes the FileOutputStream; the descriptor is
            // closed afterwards. An IOException shows "Error" in place of the done toast.
            bw.close();
            pfd.close();

            toast = Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_SHORT);
            toast.show();

        } catch (IOException e) {
            // The stack trace goes to the log; the user only sees the Error toast.
            e.printStackTrace();
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the system picker for a new document named Bending_ plus the current time as
     * year.month.day_hour.minute.second in the default locale. Flag 1, 2 or 3 picks the RTF, CSV
     * or text MIME type and the launcher whose callback writes that format; any other flag builds
     * the intent but launches nothing.
     */
    public final void launchCreateDocument(int flag) {

        String pattern = "yyyy.MM.dd'_'HH.mm.ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
        // writeFile needs for openFileDescriptor.
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.putExtra(Intent.EXTRA_TITLE, "Bending_" + format.format(new Date()));

        if (flag == 2) {
            saveIntent.setType("text/csv");
            csvSaveLauncher.launch(saveIntent);
        } else if (flag == 1) {
            saveIntent.setType("application/rtf");
            rtfSaveLauncher.launch(saveIntent);
        } else if (flag == 3) {
            saveIntent.setType("text/plain");
            txtSaveLauncher.launch(saveIntent);
        }
    }

    @Override
    public final void onStart() {
        // Restores checkbox and profile on every start, and field text only on a fresh start.
        super.onStart();
        //Check box (k-factor calculation)
        kChangeCheckBox.setChecked(prefs.getBoolean("kchange", false));
        //Select spinner and set picture
        int type = prefs.getInt("type", SPINNER_DEFAULT_ITEM);
        // Called directly because the spinner listener may not be attached yet or may not fire for
        // an unchanged position.
        updateImages(type);
        spinner.setSelection(type);
        //K-faktor
        if ((!isRestored) && (!infoShown)) {
            //Thickness
            thicknessInput.setText(prefs.getString("thick", ""));
            //Radius
            radiusInput.setText(prefs.getString("rad", ""));
            // After thickness and radius: their lookup clears the k-factor while either is empty.
            kFactorInput.setText(prefs.getString("kfactor", ""));
            //Data A
            dataAInput.setText(prefs.getString("dataA", ""));
            //Data B
            dataBInput.setText(prefs.getString("dataB", ""));
            //Data C
            dataCInput.setText(prefs.getString("dataC", ""));
            //Data D
            dataDInput.setText(prefs.getString("dataD", ""));
            //Data E
            dataEInput.setText(prefs.getString("dataE", ""));
        }
    }

    @Override
    public final void onStop() {
        // Saves profile, checkbox and each field's raw text, empty or not, under the keys onStart
        // reads; each apply commits asynchronously.
        super.onStop();
        //Select spinner
        prefs.edit().putInt("type", spinner.getSelectedItemPosition()).apply(); //Save spinner type section
        //Get text and save
        //Thickness
        prefs.edit().putString("thick", readText(thicknessInput)).apply();
        //Get text and save
        //Radius
        prefs.edit().putString("rad", readText(radiusInput)).apply();
        //Check box
        prefs.edit().putBoolean("kchange", kChangeCheckBox.isChecked()).apply();
        //K-faktor
        prefs.edit().putString("kfactor", readText(kFactorInput)).apply();
        //Data A
        prefs.edit().putString("dataA", readText(dataAInput)).apply();
        //Data B
        prefs.edit().putString("dataB", readText(dataBInput)).apply();
        //Data C
        prefs.edit().putString("dataC", readText(dataCInput)).apply();
        //Data D
        prefs.edit().putString("dataD", readText(dataDInput)).apply();
        //Data E
        prefs.edit().putString("dataE", readText(dataEInput)).apply();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening the info activity sets infoShown, so later onStart calls leave the fields
        // untouched.
        if (id == R.id.info) {
            Intent info = new Intent(this, kfactor.class);
            startActivity(info);
            infoShown = true;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A thickness or radius that is not a number, such as a lone "-", shows 0 in every result.
     */
    public final void lookupKFactor() {
        try {
            lookupTable();
        } catch (NumberFormatException e) {
            clearResults();
        }
    }

    /**
     * Sets the k-factor field from the table using the ratio radius / thickness, or clears it when
     * either is empty or not above zero. With the checkbox ticked and valid inputs it calculates
     * at once and leaves the field alone. Setting the field's text fires the TextWatcher on that
     * field.
     */
    public final void lookupTable() {
        String kFactor = "";
        if ((!readText(thicknessInput).equals("")) && (!readText(radiusInput).equals("")) && (readDouble(thicknessInput) > 0) && (readDouble(radiusInput) > 0)) {
            if (kChangeCheckBox.isChecked()) {
                calculate();
                return;
            }
            // The ratio is rounded half-up to two decimals: radius 3 with thickness 2 gives 1.50.
            // A zero thickness never gets here because of the > 0 check.
            BigDecimal key = toBigDecimal(radiusInput).divide(toBigDecimal(thicknessInput), 2, RoundingMode.HALF_UP);
            // Walks entries in file order and keeps the value of the first whose key is not below
            // the ratio; if no key is, the last entry's value stays. With keys 1.0 and 2.0, ratio
            // 1.50 stops at 2.0, ratio 1.00 at 1.0, and 2.50 ends with the 2.0 value. An empty
            // table leaves the field empty.
            for (Map.Entry<String, String> entry : k.entrySet()) {
                kFactor = entry.getValue();
                // Keys are parsed on each walk; a key that is not a number throws
                // NumberFormatException, which lookupKFactor catches.
                BigDecimal value = new BigDecimal(entry.getKey());
                int res = key.compareTo(value);
                if (res <= 0) {
                    break;
                }
            }
        }
        kFactorInput.setText(kFactor);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ad refresh tasks; a task already running is left to finish.
        timer.cancel();
        adView.destroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) { //permissions
        // The request code doubles as the export flag, so a grant for code 1, 2 or 3 reopens the
        // matching picker; code 0 and denials do nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        if (requestCode > 0) {
            if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
                launchCreateDocument(requestCode);
            }
        }
    }

    /**
     * Throws NumberFormatException on empty or non-numeric text, the case calculate and
     * lookupKFactor catch.
     */
    public static BigDecimal toBigDecimal(EditText text) {
        return new BigDecimal(text.getText().toString());
    }

    public final String readText(EditText text) {
        return text.getText().toString();
    }

    public final String readTextView(TextView text) {
        return text.getText().toString();
    }

    /**
     * A lone "." becomes "0." with the cursor after it, so it parses as 0; this setText fires the
     * field's watchers again. Other text goes straight to parseDouble, which throws
     * NumberFormatException on empty or non-numeric input.
     */
    public final double readDouble(EditText text) {
        String readData = text.getText().toString();
        if (readData.length() == 1) {
            if (readData.equals(".")) {
                text.setText("0.");
                text.setSelection(2);
            }
        }
        return Double.parseDouble(text.getText().toString());
    }

    /**
     * Encodes to Cp1251 and back: characters Cp1251 cannot hold come back as '?', and the rest are
     * unchanged, matching what the Cp1251 writer can output.
     */
    public final String toCp1251(String out) {
        return new String(out.getBytes(Charset.forName("Cp1251")), Charset.forName("Cp1251"));
    }

    /**
     * Builds one bordered two-cell table row: colA on the left, colB and colC right-aligned with a
     * non-breaking space between them. colA and colC go through toCp1251, colB does not.
     */
    public final String rtf(int invisible, String colA, String colB, String colC) {
        return "\\trowd\\trgaph108\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\clbrdrb\\brdrw10\\brdrs \\cellx6200\\clvertalc\\clbrdrt\\brdrw10\\brdrs\\clbrdrb\\brdrw10\\brdrs \\cellx8400\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\f1\\fs24 " +
                toCp1251(colA) + " \\cell\\pard\\intbl\\widctlpar\\sl252\\slmult1 \\qr\\f1\\fs24\\lang1033 " + colB + "\\~" + toCp1251(colC) + "\\cell\\row";
    }

    /**
     * Shows the three pictures for a profile position and the row groups it uses: 0 none, 1 and 4
     * the first, 3 the first two, 2 all three, the same fields calculateResults requires. Other
     * positions change nothing.
     */
    public final void updateImages(int position) {
        switch (position) {
            //Uu profile
            case 1:
                topImage.setImageResource(R.drawable.uu);
                middleImage.setImageResource(R.drawable.uz1);
                bottomImage.setImageResource(R.drawable.u2);
                setRowsVisible(1, 0, 0);
                break;
            //C profile
            case 2:
                topImage.setImageResource(R.drawable.cc);
                middleImage.setImageResource(R.drawable.c1);
                bottomImage.setImageResource(R.drawable.c2);
                setRowsVisible(1, 1, 1);
                break;
            //G profile
            case 3:
                topImage.setImageResource(R.drawable.gg);
                middleImage.setImageResource(R.drawable.g1);
                bottomImage.setImageResource(R.drawable.g2);
                setRowsVisible(1, 1, 0);
                break;
            //Z profile
            case 4:
                topImage.setImageResource(R.drawable.zz);
                middleImage.setImageResource(R.drawable.uz1);
                bottomImage.setImageResource(R.drawable.z2);
                setRowsVisible(1, 0, 0);
                break;
            //Corner profile
            case 0:
                topImage.setImageResource(R.drawable.ll);
                middleImage.setImageResource(R.drawable.l1);
                bottomImage.setImageResource(R.drawable.l2);
                setRowsVisible(0, 0, 0);
                break;
            default:
                break;
        }
    }
}

package input;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.ralbefen.bending.kfactor;

/**
 * k-factor screen's text watcher. Case 2 computes the k-factor of a test bend from the measured
 * flat length L, the outer legs A and B, the inner radius r, the thickness t and the bend angle
 * alpha in degrees:
 * k = ((L − A − B + 2·(r + t)·tan(alpha/2))·180/(π·alpha) − r)/t.
 * Example: L=77.77, A=50, B=30, r=2, t=1, alpha=90 gives 0.4.
 */
public class InputWatcher implements TextWatcher {

    public final kfactor activity;

    public final int mode;

    public InputWatcher(kfactor activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mode == 2) {
            activity.resultView.setText(computeKFactor());
        }
    }

    /**
     * Empty or non-numeric input, a value that is not positive or a k that is not finite gives "0".
     */
    public final String computeKFactor() {
        try {
            double length = activity.parseValue(activity.dataLInput);
            double legA = activity.parseValue(activity.dataAInput);
            double legB = activity.parseValue(activity.dataBInput);
            double radius = activity.parseValue(activity.radInput);
            double thickness = activity.parseValue(activity.thickInput);
            double alpha = activity.parseValue(activity.alphaInput);
            if ((length <= 0) || (legA <= 0) || (legB <= 0) || (radius <= 0) || (thickness <= 0) || (alpha <= 0)) {
                return "0";
            }
            // Arc of the neutral layer: the measured length less the straight parts of both legs.
            double arc = length - legA - legB + 2 * (radius + thickness) * Math.tan(Math.toRadians(alpha / 2));
            double k = (arc * 180 / (Math.PI * alpha) - radius) / thickness;
            return BigDecimal.valueOf(k).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return "0";
        }
    }
}

package handlers;

import android.app.Activity;
import android.os.Handler;

import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import ru.ralbefen.bending.MainActivity;
import ru.ralbefen.bending.kfactor;

/**
 * Runs on the Timer's thread and posts the banner's load to the main thread through the
 * activity's handler. Case 0 is the main screen, case 1 the k-factor screen.
 */
public class AdRefreshTask extends java.util.TimerTask {

    public final Activity activity;

    public final AdRequest adRequest;

    public final int mode;

    public AdRefreshTask(Activity activity, AdRequest adRequest, int mode) {
        this.activity = activity;
        this.adRequest = adRequest;
        this.mode = mode;
    }

    @Override
    public void run() {
        final Handler handler;
        final BannerAdView adView;
        switch (mode) {
            case 0:
                handler = ((MainActivity) activity).handler;
                adView = ((MainActivity) activity).adView;
                break;
            case 1:
                handler = ((kfactor) activity).handler;
                adView = ((kfactor) activity).adView;
                break;
            default:
                return;
        }
        handler.post(() -> adView.loadAd(adRequest));
    }
}

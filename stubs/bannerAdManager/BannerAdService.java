package bannerAdManager;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the first-install banner ad service, which this build does not have; no ad
 * server is reached. process only logs the request.
 */
public class BannerAdService {

    private final Context context;

    public BannerAdService(Context context) {
        this.context = context;
    }

    public void process() {
        Log.i("BannerAdService", "first install banner for " + context.getPackageName());
    }
}

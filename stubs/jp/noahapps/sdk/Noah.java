package jp.noahapps.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the Noah ad SDK, which this build does not have; no ad server is reached and no
 * callback is made. It keeps what the app asked for (connection, GUID, commits, the banner it
 * handed out, the offer wall request) in the public fields below, and getBanner gives a plain
 * placeholder View.
 */
public class Noah {

    public interface On15minutesListener { void on15minutes(); }
    public interface OnBannerListener { void onBanner(int result); }
    public interface OnBannerViewListener { void onBannerView(int result, View view); }
    public interface OnCommittedListener { void onCommit(int result, String actionId); }
    public interface OnConnectedListener { void onConnect(int result); }
    public interface OnDeletedListener { void onDelete(int result); }
    public interface OnGetPointListener { void onGetPoint(int result, int point); }
    public interface OnGUIDListener { void onGUID(int result); }
    public interface OnPurchasedListener { void onPurchased(int result, List<String> itemIdList); }
    public interface OnReviewListener { void onReview(int result); }
    public interface OnRewardViewListener { void onRewardView(int result, View view); }
    public interface OnUsePointListener { void onUsedPoint(int result, int afterPoint); }

    public static boolean debugMode;
    public static int connectCount;
    public static int guidCount;
    public static int commitCount;
    public static String guid;
    public static String appId;
    public static String offerGuid;
    public static int offerOrientation;
    public static int bannerMarker;
    private static boolean connected;
    private static Activity activity;
    private static View banner;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void connect(Activity act, String id, String secretKey, int flag, String actionId) {
        activity = act;
        appId = id;
        connected = true;
        connectCount++;
    }

    public static boolean isConnect() {
        return connected;
    }

    public static void onPause() {
        connected = false;
    }

    public static String getNoahID() {
        return connected ? appId : null;
    }

    public static void setGUID(String id) {
        guid = id;
        guidCount++;
    }

    public static void commit(String actionId) {
        commitCount++;
    }

    public static View getBanner(int markerId) {
        if (activity == null) {
            return null;
        }
        bannerMarker = markerId;
        TextView view = new TextView(activity);
        view.setText("AD");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(40, 90, 200));
        banner = view;
        return view;
    }

    public static boolean isBannerShown() {
        return banner != null && banner.getParent() != null;
    }

    public static void closeBanner() {
        if (isBannerShown()) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }

    public static void startOfferActivity(String id, int orientation) {
        offerGuid = id;
        offerOrientation = orientation;
    }

    public static boolean isOfferShown() {
        return offerGuid != null;
    }

    /** No ad server answers here, so no new offer is ever reported. */
    public static boolean hasNewOffer() {
        return false;
    }
}

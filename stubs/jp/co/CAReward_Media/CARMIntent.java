package jp.co.CAReward_Media;

import android.app.Activity;

/**
 * Stand-in for the CAReward offer-wall screen, which this build does not have: a plain Activity
 * that the app starts with the offer wall's extras.
 */
public class CARMIntent extends Activity {
}

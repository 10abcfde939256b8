/*
 * Hosts a native OpenGL game view and wires it to push messaging, in-app billing, a chat SDK, the
 * Noah ad/reward SDK and a CAReward campaign, all set up in onCreate. Public static flags and
 * strings form shared state that static helpers such as login and game_start set for other code to
 * poll. Noah work is posted onto a main-looper Handler, and Noah results come back through the
 * listener callbacks at the end, several of which retry through one shared counter. Lifecycle
 * calls are forwarded to the GL view, and Noah and the unread observer are stopped and restarted
 * around pause and resume.
 */
package com.ixvalio.cookrecipe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bannerAdManager.BannerAdService;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.kayac.libnakamap.utils.NakamapBroadcastManager;
import com.kayac.nakamap.sdk.Nakamap;
import com.jalriLor.v3.IabActivity;
import com.fenrorio.jniGLSurfaceView;
import com.solbelia.jnicall;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import jp.co.CAReward_Ack.CARController;
import jp.co.CAReward_Media.CARMIntent;
import jp.noahapps.sdk.Noah;

/**
 * One activity that also acts as every Noah listener it declares, so Noah.connect(this, ...) sends
 * all result callbacks back to the methods below.
 */
public class StartActivity extends Activity implements Noah.On15minutesListener,
        Noah.OnBannerListener, Noah.OnBannerViewListener, Noah.OnCommittedListener, Noah.OnConnectedListener,
        Noah.OnDeletedListener, Noah.OnGetPointListener, Noah.OnGUIDListener, Noah.OnPurchasedListener, Noah.OnReviewListener,
        Noah.OnRewardViewListener, Noah.OnUsePointListener
{
	/**
	 * Public static fields shared across the process; the static helpers below only set or reset
	 * them, and nothing in this class reads most of them back.
	 */
	public static String security_token="";
	public static boolean is_login=false;
	public static boolean is_login_open_webview=false;
	public static boolean is_makeRequest_complete=false;
	public static String makeRequest_result_data="";
	public static int makeRequest_result=0;
	public static boolean is_game_starting=false;
	public static boolean is_game_success=false;
	public static boolean is_invite_open_view=false;
	public static boolean is_nhn_id_complite=false;
	public static int inview_result=0;
	/**
	 * Copy of the last app_link_data received by the chat broadcast receiver, reset to null before
	 * each new link arrives.
	 */
	public String nakamapMessage = null;

	/**
	 * Filled in onCreate only when GCMRegistrar already holds a non-empty registration id.
	 */
	public static String GCM_register_id="";
	/**
	 * True from onCreate and each onResume until onPause clears it, so it marks that the activity
	 * is in the foreground.
	 */
	public static boolean is_booting=false;
	private static final String TAG = "StartActivity";

	/**
	 * The native GL view; most lifecycle forwarding checks it for null, but pressBackKey calls it
	 * directly.
	 */
	private jniGLSurfaceView mView = null;
	private FrameLayout base_layout = null;


	
    final String gameKey = "YOUR_GAME_KEY";
    // Handlerの入れ物
    private Handler handler;
    
    /**
     * One retry counter shared by onGUID, onConnect, onCommit and onBanner; any non-retry result
     * resets it to 0, and once it reaches NOAH_RETRY_MAX the retrying callbacks stop retrying.
     */
    private int retry_count = 0;
    private LinearLayout mBannerLayout = null;
    private static final String NOAH_APP_ID = "YOUR_NOAH_APP_ID";
    private static final String NOAH_SECRET_KEY = "YOUR_NOAH_SECRET_KEY";
    private static final String NOAH_ACTION_ID = "YOUR_NOAH_ACTION_ID";
    private static final int NOAH_RETRY_MAX = 10;

    private static final boolean NOAH_DEBUG_MODE = false;
// プレゼントキャンペーン他 アプリ開始パラメータ
    private static final String CAR_APPKEY = "YOUR_CAR_APPKEY";
    private static final String CAR_CID = "YOUR_CAR_CID";
    private static final String CAR_PID = "1";
//プレゼントキャンペーン他 広告枠数表示応答用パラメータ
    private static final String CAR_APIKEY = "YOUR_CAR_APIKEY";
    private static final String CAR_MID = "YOUR_CAR_MID";
    
    private static final String CAR_OWNERID = "YOUR_CAR_OWNERID";
   
//プラットホーム起動URL
    private static final String CAR_LOAD_URL_BASE = "http://car.mobadme.jp/spg/spnew/";
    private static final String CAR_LOAD_URL_PHP = "index.php";
    private static final String CAR_NEW_APK_NUM_URL = "http://api.ca-reward.jp/reward/newapi/api_new/ApiNew.php";
private static final String CAR_CPI = "1";
    private static String NOAH_user_id = null;
    /** 接続済か？ */
    private boolean mIsConnected = false;
    private IabActivity IabInstance = null ;
    /**
     * Overwritten in onCreate by the native key just before the billing helper is built from it.
     */
    private static String publicKey = "";
	/**
	 * Screen diagonal in inches, computed once in onCreate and read by showBanner to choose a
	 * banner marker.
	 */
	private double m_inch=0;

	/**
	 * Handles both chat broadcasts registered in onCreate, telling them apart by action string.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

  // 新しいメッセージ受信通知
  if ("received_new_message".equals(action)) {
     /* データ構築 */
     String badgeValue = Nakamap.sharedClient().badgeValue();

     // Any badge value other than "0" (compared ignoring case) sets the view's chat flag; "0"
     // clears it.
     if (!badgeValue.equalsIgnoreCase("0"))
        mView.m_bNakamapChat=true;
     else
        mView.m_bNakamapChat=false;
  }
/* アプリケーションリンククリック通知 */

  else if ("app_link_clicked".equals(action)) {
     /* データ構築 */
	   nakamapMessage=null;
	   String linkData = intent.getStringExtra("app_link_data");
		   // A new String is made from the link data, so a missing extra throws here instead of
		   // storing null.
		   nakamapMessage=new String(linkData);
		   Log.v("nakamap-sdk", "data: " + linkData);
		   Log.v("nakamap-sdk", "data: " + nakamapMessage);
	   }
     }
  };

    /**
     * Setup runs in a fixed order: window flags and features, then content and the GL view, then
     * chat, billing, campaign, push and Noah, then the banner container.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);
		///////////////////////////////////////////////////
	Window window = getWindow();
    // スクリーンサイズ固定
	window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	// Keep-screen-on is cleared, so the display may sleep during play.
	window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	// タイトルバー非表示
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	// The no-title feature is requested just above because Android requires window features before
	// content is added.
	setContentView(R.layout.main);
	jnicall.set_native_app_path(this);
	////////////////////////////////////////////////////
	// GLサーフェースの作製
	base_layout = (FrameLayout)findViewById(R.id.GLFrame);
	// The GL view is given the frame it lives in, then added to that same frame.
	mView = new jniGLSurfaceView(this,base_layout);

	// GLサーフェースをActivityに追加
	base_layout.addView(mView);
	//ボリューム操作用
	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	////////////ここまで
	//to communicate with other thread
	//Looper.getMainLooper() will get the UI looper.
	handler = new Handler(getMainLooper());

    	// The same receiver is registered twice, once per filter, so it gets both message and link
    	// broadcasts.
    	NakamapBroadcastManager manager = NakamapBroadcastManager.getInstance(this);

  // 新しいメッセージ受信通知
	  IntentFilter filter_message = new IntentFilter();
	  filter_message.addAction("received_new_message");
	  manager.registerReceiver(mBroadcastReceiver, filter_message);

  // アプリケーションリンククリック通知
	  IntentFilter filter_link = new IntentFilter("app_link_clicked");
	  manager.registerReceiver(mBroadcastReceiver, filter_link);
	  
	  
	  
      // The billing helper is created with the main-thread handler and the key the native side
      // returns, then started.
      publicKey = jnicall.jni_call_get_public_key();
    IabInstance = IabActivity.getInstance(this, handler, publicKey);
        IabInstance.startSetUp() ;
	// キャンペーンユーザ意思確認
    setCARController(CAR_PID, "");

    String regId = null;
try {
    
    // If checkDevice or checkManifest throws UnsupportedOperationException, regId stays null and
    // registration is attempted below.
    GCMRegistrar.checkDevice(this);
    GCMRegistrar.checkManifest(this);
    regId = GCMRegistrar.getRegistrationId(this);
} catch (UnsupportedOperationException e) {
    e.printStackTrace();
}
    
// A null or empty id means the device has no registration yet, so one is requested; otherwise the
// existing id is copied into GCM_register_id.
if (regId == null || regId.equals("")) {
	
    GCMRegistrar.register(this,"YOUR_GCM_SENDER_ID");
}
else {
	Log.v(TAG, "registID:" + regId);
	GCM_register_id=new String(regId);
	}	
    is_booting=true;
	// Gives the push service the GL view.
	GCMIntentService.setjniGLView(mView);

        // デバッグ用ログを出力
        Noah.setDebugMode(NOAH_DEBUG_MODE);
        // Noahに接続
        Noah.connect(this,NOAH_APP_ID,NOAH_SECRET_KEY,0,NOAH_ACTION_ID);
          
          // The banner container sits at the top centre of the relative layout and starts empty;
          // showBanner fills it.
          RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
          RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

          mBannerLayout = new LinearLayout(this);
          relativeLayout.addView(mBannerLayout, bannerParams);
          // Must be set before showBanner runs, because showBanner picks its marker from this
          // value.
          m_inch = getInch();
          // When the asset check reports a first install, the banner ad service is started once
          // with the application context.
          if(isFirstTimeInstall()){  //自作のメソッド
              BannerAdService svc = new BannerAdService(getApplicationContext());
              svc.process();
          }
    }
    @Override
    public void onStart() {
    	  super.onStart();
    	  
    	  // The unread observer is started here and in onResume and stopped in onPause; its
    	  // broadcasts update m_bNakamapChat.
    	  Nakamap.sharedClient().startUnreadObserver();
    	}
    
    @Override
    public void onRestart() {
            super.onRestart();
         
            if(mView!=null)
            	mView.onRestart();

    }
     
    /**
     * Unregisters the chat receiver, destroys the native view, then ends the whole process with
     * System.exit(0).
     */
    @Override
    public void onDestroy() {
          // リスナー解除
          NakamapBroadcastManager manager = NakamapBroadcastManager.getInstance(this);

          // 新しいメッセージ受信通知
          manager.unregisterReceiver(mBroadcastReceiver);         

          super.onDestroy();

          if(mView!=null)
          	mView.onDestroy();
          System.exit(0);
    }
    
    @Override
    public void onResume()
    {
          super.onResume();
          
          Nakamap.sharedClient().startUnreadObserver();

          if(mView!=null)
          	mView.onResume();
		is_booting=true;
		// Reconnects to Noah only when onPause saw a live connection, and clears the flag so a
		// later resume does not reconnect twice.
		if (mIsConnected) {
			Noah.setDebugMode(NOAH_DEBUG_MODE);
			Noah.connect(this,NOAH_APP_ID,NOAH_SECRET_KEY,0,NOAH_ACTION_ID);
			mIsConnected = false;
		}
          
    }

    @Override
    public void onPause()
    {
          super.onPause();
          Nakamap.sharedClient().stopUnreadObserver();
          
          if(mView!=null)
          	mView.onPause();
         
          is_booting=false;
  		// The connection state is saved before Noah.onPause so onResume can tell whether to
  		// reconnect.
  		mIsConnected = Noah.isConnect();
 		Noah.onPause();      
          
    }
    
    @Override
    public void onStop()
    {
          super.onStop();
          
      	  if(mView!=null)
      	  {
      		  mView.onStop();
      	  }
          
    }

    /** 
     * ユーザーがアプリケーションを離れる場合に呼び出される。
     */
    @Override
    public void onUserLeaveHint() 
    {
    }    

    /**
     * キー入力を取得します。
     * Backキーはユーザー確認を実行し、それ以外は既定の処理に渡します。
     */
    private boolean pressedBackKey = false;
    /**
     * The native view gets each key first; if hwkey_event_poll returns true the event is consumed
     * here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(  (mView!=null) && (mView.hwkey_event_poll(event)) ) return true;
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		// pressedBackKey blocks re-entry: the first Back event opens the confirmation, and
    		// later Back events pass to the default dispatch until a dialog button or an active
    		// native dialog clears the flag.
    		if(!pressedBackKey){
	    		pressedBackKey = true;
	    		return pressBackKey();
    		}
    	}
        return super.dispatchKeyEvent(event);
    }
    
    
    /**
     * 「戻る」ボタン押下時の処理
     */
    private boolean pressBackKey()
    {
        //native側へダイアログの生存確認
            if(!mView.jni_is_dialog_active()){
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
                confirmBuilder
                    .setTitle(R.string.confirm)
                    .setIcon(R.drawable.icon)
                    .setMessage(R.string.app_finish)
                    .setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Either button clears the flag so the next Back press can open the
                            // dialog again; only Yes calls appFinish.
                            pressedBackKey = false;
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            pressedBackKey = false;
                            appFinish();
                        }
                    });
    
                AlertDialog confirmDialog = confirmBuilder.create();
                confirmDialog.show();

            }
            else
            {
                pressedBackKey = false;
            }
        return true;
    }
    
    /**
     * Finishing leads to onDestroy, which exits the process.
     */
    public void appFinish()
    {
    	finish();
    }
    
//public 変数にアクセス出来るメソッドを追加
    public static void login() 
    {
    	is_login_open_webview=true;
    	is_nhn_id_complite=false;
    }
    public static void logout()
    {
    	is_login=false;
    	is_nhn_id_complite=false;
    }
    /**
     * Starting a game clears the success flag and the security token so stale values from an
     * earlier run are not seen.
     */
    public static void game_start()
    {
    	is_game_starting=true;
    	is_game_success=false;
    	security_token="";
    }
    public static void invite()
    {
    	is_invite_open_view=true;
    	inview_result=0;
    }
    public static void setGooglePublicKey(String key)
    {
      publicKey = key ;
        }

    /**
     * Sets CARController's static configuration before sending launch and analytics notices;
     * onCreate calls it with an empty user id, so ext_track is left unset there.
     */
    public void setCARController(String pid,String user_id){
    	//アプリキーを入力します。
    	CARController.appkey = CAR_APPKEY;
    	//プレゼントキャンペーン案件の際、CARControllerのcidを入力します。
    	CARController.cid = CAR_CID;
    	//プレゼントキャンペーン案件の際、CARControllerのpidを入力します。
    	CARController.pid = pid;
    	//噴きだしタイミングを変更したい場合の指定です。
    	CARController.mcwait = false;
    	//URL(GoogleStoreのパッケージ名から選出します。)が存在しない場合NGURLを表示します。
    	//1に設定した場合NGURLの表示アリとなります。
    	//プレゼントキャンペーン案件の場合のみ1にしてください。
    	CARController.nor = 1;
    	//CPI案件表示のみの場合0、CPI案件のコンバージョン計測も必要な場合1をセットします。
    	CARController.cpi = CAR_CPI;
    	// The tracking id is only set for a non-empty user id, so an empty string keeps any
    	// earlier ext_track.
    	if(user_id.length() > 0){
        	CARController.ext_track = user_id;
    	}
    	//コンバージョン計測のみを行うかの設定です。
		CARController.analytics = false;
    	//CARControllerにConversionパラメータを送信いたします。
    	CARController.notifyAppLaunch(getApplicationContext(), getIntent());
		CARController.notifyAnalyticsStart(getApplicationContext());

    }
    /**
     * Opens the offer wall screen, with its page address built as base, owner id, "/", media id,
     * "/", then the PHP page name.
     */
    public void setCAROfferWall(String user_id) {

    	Intent intent = new Intent(this, CARMIntent.class);
	intent.putExtra("m_id", CAR_MID);
	intent.putExtra("m_owner_id", CAR_OWNERID);
	intent.putExtra("user_id", user_id);
	intent.putExtra("url", CAR_LOAD_URL_BASE + CAR_OWNERID + "/" + CAR_MID + "/" + CAR_LOAD_URL_PHP);
	intent.putExtra("api_key",CAR_APIKEY);
	intent.putExtra("app_key",CAR_APPKEY);
	intent.putExtra("loading_msg", "Now Loading...");
	       	// Intentの発行
    	startActivity(intent);
        }
    /**
     * Builds the count query by appending api_key, m_id and a fixed content_manage_category of 1
     * to the base address.
     */
    public static String getCARNewApkNumUrl(){
    	String url = new String();
		url += CAR_NEW_APK_NUM_URL;
		url += "?api_key=" + CAR_APIKEY;
		url += "&m_id=" + CAR_MID;
		url += "&content_manage_category=1";
		return url;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Results go to the superclass unless the billing helper exists and claims them as a
        // purchase result.
        if ( IabInstance == null) {
            // データ未設定
            // pass onActivityResult to super class.
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!IabInstance.isPurchaseResult(requestCode, resultCode, data)) {
            // pass onActivityResult to super class.
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

        	
       	/**
       	 * Diagonal in inches from pixel size and per-axis dpi: a 1080 by 1920 screen at 480 dpi
       	 * gives 2.25 and 4.0 inches, so sqrt(5.0625 + 16) is about 4.59.
       	 */
       	double getInch() {
               DisplayMetrics metrics = new DisplayMetrics();
               getWindowManager().getDefaultDisplay().getMetrics(metrics);

               int widthPx = metrics.widthPixels;
               int heightPx = metrics.heightPixels;
               float xdpi = metrics.xdpi;
               float ydpi = metrics.ydpi;

             // 画面サイズを算出
               float widthIn = widthPx / xdpi;
               float heightIn = heightPx / ydpi;
               double in = Math.sqrt(widthIn*widthIn + heightIn*heightIn);
              // 画面サイズを表示
              Log.d("inch", String.valueOf(in));
  return in;
}
    /**
     * Returns true when the asset resource folder has at least as many entries as the app's
     * private files; for example 5 assets and 3 files gives true, 2 assets and 3 files gives
     * false, and an IOException gives false.
     */
    boolean isFirstTimeInstall(){
            boolean exists = false;
            AssetManager am = this.getAssets();
            try {
                String[] assetfilelist = am.list("resource"); //assetフォルダ内のresourceフォルダに存在する全ファイルをリストアップします。
                String[] fileList = fileList(); //端末内のファイルを全てリストアップします。
                if(assetfilelist.length >= fileList.length){
                   //assetフォルダ内のファイル数が、端末内のファイル数以上かどうかをチェックします。
                    exists = true;
                    return exists;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

      return exists;
}
///////////スマートフォン用バナー広告処理
public void setGUID(String user_id) {
	// Only the first non-null id is kept: setGUID("a") then setGUID("b") still sends "a", and a
	// null first call sends null.
	if (user_id != null && NOAH_user_id == null)
		NOAH_user_id = new String(user_id);
	// Noah calls are posted to the main-looper handler so this method may be called from any
	// thread.
	handler.post(new Runnable(){        
	   @Override
	   public void run(){
		   Noah.setGUID(NOAH_user_id);
	   }
	});
}
/**
 * Clears the container on the main thread and adds the Noah banner for a marker chosen by screen
 * size; onBanner calls this again when the result is 800.
 */
public void showBanner() {
		// バナーを取得して表示
		handler.post(new Runnable(){
		  @Override
		  public void run(){
		      mBannerLayout.removeAllViews();
		      
	    	  int markerId;

	    	   // Thresholds are checked largest first: about 4.59 inches fails 7.5 but passes 4.0,
	    	   // giving marker 301.
	    	   if( m_inch >= 7.5 )
		            markerId = 303;
		    else if( m_inch >= 4.0 )
		            markerId = 301;
		    else
		            markerId = 201;

		    View child = Noah.getBanner(markerId);
    	// A null banner leaves the container empty.
    	if (child != null) {
    	    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(0, 0);
	    	    relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	    mBannerLayout.addView(child);
    	}
	}
	});


}
public void startOffer() {
                              		
	// Does nothing until setGUID has stored a user id.
	if (NOAH_user_id != null) {
		handler.post(new Runnable(){
			@Override
			public void run(){
				Configuration config = getResources().getConfiguration();
				int orientation = 0;			//画面向き(必須)
				// Landscape passes 5 to startOfferActivity and any other orientation passes 4.
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
					orientation = 5;
				else
					orientation = 4;
				Noah.startOfferActivity(NOAH_user_id , orientation);
		}});
	}
}

////////////スマートフォン用バナー広告処理
	      @Override
            public void onUsedPoint(int result, int afterPoint) {
                  Log.d(TAG, "method: use 10 point　result: " + getResultString(result) + "\nbalance: " + afterPoint + "\n");
            }

            @Override
            public void onRewardView(int result, View view) {
                  Log.d(TAG, "method: get reward view　result: " + getResultString(result) + "\n");
                  // Only a 900 result, shown as SUCCESS, builds layout parameters for the reward
                  // view.
                  if (result == 900) {
                        // 広告設定用のLayoutを作成 (RelativeLayoutを使用)
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }
             }
            
            @Override
            public void onReview(int result) {
                  Log.d(TAG, "method: get review dialog　result: " + getResultString(result));
            }
            
            @Override
            public void onPurchased(int result, List<String> itemIdList) {
                  Log.d(TAG, "method: get purchased item list　result: " + getResultString(result));
                  // Item ids are logged one per line only on a 900 result.
                  if (result == 900) {
                        Log.d(TAG, "Number of items: " + itemIdList.size());
                        Iterator<String> it = itemIdList.iterator();
                        while(it.hasNext()){
                              Log.d(TAG, "Item ID: " + it.next());
                        }
                        Log.d(TAG, "END of ITEM LIST");
                }
            }
            
            @Override
            public void onGUID(int result) {
                  Log.d(TAG, "method: set GUID　result: " + getResultString(result));
                  // 901, shown as FAILURE, resends the stored GUID while the shared counter is
                  // below NOAH_RETRY_MAX; other results reset the counter.
                  if(result == 901) {
                        if (retry_count < NOAH_RETRY_MAX) {
                              // connectが完了していないため、retry
                              retry_count++;
                              Noah.setGUID(NOAH_user_id);
                        }
                  } else {
                        retry_count = 0;
                  }
            }
            
            @Override
            public void onGetPoint(int result, int point) {
                  Log.d(TAG, "method: get point　result: " + getResultString(result) + "\nbalance: " + point);
            }
            
            @Override
            public void onDelete(int result) {
                  Log.d(TAG, "method: delete user info　result: " + getResultString(result));
            }
            
            @Override
            public void onConnect(int result) {
  		Log.d(TAG, "method: connect　result: " + getResultString(result) + "\nNoah ID: " + Noah.getNoahID());
 		// A 901 result reconnects, again with this activity as listener, until 10 retries are
 		// used; after that the counter stays at 10 and no further retries happen until another
 		// callback resets it.
 		if(result == 901) {
                        if (retry_count < NOAH_RETRY_MAX) {
    				// connectが完了していないため、retry
                                retry_count++;
                                Noah.setDebugMode(NOAH_DEBUG_MODE);
                      		Noah.connect(this,NOAH_APP_ID,NOAH_SECRET_KEY,0,NOAH_ACTION_ID);
                        }
    		} else {
    			retry_count = 0;
     		}
   }
            
            @Override
            public void onCommit(int result, String actionId) {
                  Log.d(TAG, "method: commit　result: " + getResultString(result) + "\nActionId: " + actionId);
  		// A failed commit is resent with the same action id under the same shared retry limit.
  		if(result == 901) {
                        if (retry_count < NOAH_RETRY_MAX) {
  				// connectが完了していないため、retry
                                retry_count++;
                      		Noah.commit( NOAH_ACTION_ID);
                        }
    		} else {
    			retry_count = 0;
     		}          
            }
            
            @Override
            public void onBannerView(int result, View view) {
                  Log.d(TAG, "method: get banner view　result: " + getResultString(result));
            }
            
            @Override
            public void onBanner(int result) {
   		Log.d(TAG, "method: get banner　result: " + getResultString(result));
   		// Here the retry trigger is 800, shown as UNCONNECTED, not 901, and the retry calls
   		// showBanner again.
   		if(result == 800) {
   			if (retry_count < NOAH_RETRY_MAX) {
   				// connectが完了していないため、retry
   				retry_count++;
   				showBanner();
   			}
   		} else {
   			retry_count = 0;
    		}                
            }
            
            @Override
            public void on15minutes() {
                  Log.d(TAG, "NOTICE: Past 15 min from commit");
            }
            
            /**
             * Maps Noah result codes to labels used only in log messages; any other code gives
             * "UNKNOWN".
             */
            private static String getResultString(int result){
                  switch(result){
                  case 900:
                        return "SUCCESS";
                  case 901:
                        return "FAILURE";
                  case 800:
                        return "UNCONNECTED";
                  case 902:
                        return "TOUCHED";
                  case 600:
                        return "COMMIT OVER";
                  case 903:
                        return "CLOSE";
                  case 701:
                        return "MISMATCHING";
                  case 700:
                        return "LACK OF POINT";
                  case 904:
                        return "CHANGED";
                  default:
                        return "UNKNOWN";
                  }
            }

      }

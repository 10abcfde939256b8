/*
 * Plays looping background music and one-shot sound effects with MediaPlayer. The constructor
 * creates one player per bundled raw resource and stores it in one of two maps keyed by
 * registration order. A play call uses the pooled player for its number and otherwise opens a
 * numbered .ogg file from the app's files directory, in a single extra player per kind, m_bgm or
 * m_se. last_req records the BGM number last requested, and stop_bgm, pause_bgm and continue_bgm
 * use it to find the player to act on. release frees every player and empties both maps.
 */
package com.fenrorio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.ixvalio.cookrecipe.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("UseSparseArrays") 
public class sound {

    //サウンドデータのコンテナクラス
    public class SoundData {
        /**
         * Raw resource id passed to MediaPlayer.create.
         */
        int m_raw;
        /**
         * Map key under which the created player is stored.
         */
        int m_soundID;
    }

    /**
     * Files directory path used to build the file names for numbers that have no pooled player.
     */
    public static String m_path = null;

    private HashMap<Integer, MediaPlayer> m_bgmHash;
    private HashMap<Integer, MediaPlayer> m_seHash;
    
    
    private Context context;    
    
    //コンストラクタ 
    public sound( Context con ){
        context = con;
        m_bgmHash = new HashMap<Integer, MediaPlayer>();
        m_seHash = new HashMap<Integer, MediaPlayer>();       
        
        // m_path is static and is overwritten by each new instance.
        m_path = context.getFilesDir().getPath();

        {
        
            {	//BGM用の初期化
            	//リソース情報を使ってデフォルトで読み込むBGM指定

                ArrayList<SoundData> bgm_list = new ArrayList<SoundData>();
                                 
                // BGM keys follow the order of registration: 0 for bgm_challenge_01 and 1 for
                // bgm_floor_01.
                int i=0;
                AddDataList(i++,R.raw.bgm_challenge_01,bgm_list);               
                
                AddDataList(i++,R.raw.bgm_floor_01,bgm_list);
                
                //データ入れ替え                
                for(i=0;i<bgm_list.size();i++)
                {
                    SoundData	tmp = bgm_list.get(i);                  
                	MediaPlayer mediaPlayer = MediaPlayer.create(context, tmp.m_raw);      
                    // MediaPlayer.create returns null when it cannot make a player; that key is
                    // left out of the map, so play_bgm looks for a file for it instead.
                    if (mediaPlayer != null ){
                        mediaPlayer.setLooping(true);
                        m_bgmHash.put(tmp.m_soundID, mediaPlayer);
                    }
                }
                
            	//SE用の初期化
            	
               	ArrayList<SoundData> se_list = new ArrayList<SoundData>();
                
               	// SE keys are positions in this list, not the digits in the resource names: the 26
               	// entries take keys 0 to 25, so key 7 is se07_01_mas, key 11 is se08_mas and key
               	// 25 is se35_mas.
               	i=0;
            	AddDataList(i++,R.raw.se01_mas,se_list);
            	AddDataList(i++,R.raw.se02_mas,se_list);
            	AddDataList(i++,R.raw.se03_mas,se_list);
            	AddDataList(i++,R.raw.se04_mas,se_list);
            	AddDataList(i++,R.raw.se05_mas,se_list);
            	AddDataList(i++,R.raw.se06_mas,se_list);
            	AddDataList(i++,R.raw.se07_mas,se_list);
            	AddDataList(i++,R.raw.se07_01_mas,se_list);
            	AddDataList(i++,R.raw.se07_04_mas,se_list);
            	AddDataList(i++,R.raw.se07_05_mas,se_list);
            	AddDataList(i++,R.raw.se07_06_mas,se_list);
            	AddDataList(i++,R.raw.se08_mas,se_list);
            	AddDataList(i++,R.raw.se09_mas,se_list);
            	AddDataList(i++,R.raw.se10_mas,se_list);
            	AddDataList(i++,R.raw.se11_mas,se_list);
            	AddDataList(i++,R.raw.se12_mas,se_list);
            	AddDataList(i++,R.raw.se14_mas,se_list);
            	AddDataList(i++,R.raw.se17_mas,se_list);
            	AddDataList(i++,R.raw.se18_mas,se_list);
            	AddDataList(i++,R.raw.se19_mas,se_list);
            	AddDataList(i++,R.raw.se20_mas,se_list);
            	AddDataList(i++,R.raw.se21_mas,se_list);
            	AddDataList(i++,R.raw.se24_mas,se_list);
            	AddDataList(i++,R.raw.se30_mas,se_list);
            	AddDataList(i++,R.raw.se31_mas,se_list);
            	AddDataList(i++,R.raw.se35_mas,se_list);

                //データ入れ替え                
                for(i=0;i<se_list.size();i++)
                {
                    SoundData	tmp = se_list.get(i);                  
                	MediaPlayer mediaPlayer = MediaPlayer.create(context, tmp.m_raw);      
                    // As with BGM, a resource that yields no player leaves its key unmapped, and
                    // play_se then tries a file.
                    if (mediaPlayer != null ){
                        mediaPlayer.setLooping(false);
                        m_seHash.put(tmp.m_soundID, mediaPlayer);
                    }
                }                
            	
            }

        }        
    }

    //デストラクタ
    public void release(){
        // Every pooled player is stopped if it is playing, then reset and released; the maps are
        // then emptied, so later play calls fall through to the file path.
        Iterator<Integer> ite = m_bgmHash.keySet().iterator();
        while(ite.hasNext()){
            MediaPlayer p = m_bgmHash.get(ite.next());
            if ( p.isPlaying() ) {
                p.stop();
            }
            try {
                p.reset();
                p.setOnCompletionListener(null);
                p.release();
            } catch(Exception e){
                //例外を投げるみたいなのでtry-catchが必要
            }
        }
        m_bgmHash.clear();
        
        ite = m_seHash.keySet().iterator();
        while(ite.hasNext()){
            MediaPlayer p = m_seHash.get(ite.next());
            if ( p.isPlaying() ) {
                p.stop();
            }
            try {
                p.reset();
                p.setOnCompletionListener(null);
                p.release();
            } catch(Exception e){
                //例外を投げるみたいなのでtry-catchが必要
            }
        }
        m_seHash.clear();
        
        // The file-backed players are freed last.
        releaseBGM();
        releaseSE();        

    }
    
    //リストのみにしてアドいれるとき用
    private void AddDataList( int id, int res,ArrayList<SoundData> list )
    {
	    // id becomes the map key and res the resource the player is created from.
	    SoundData	tmp = new SoundData();
	    tmp.m_soundID = id;
	    tmp.m_raw = res;
	    list.add(tmp);

    }    

    /**
     * m_bgm is set to null even if one of the calls throws, so the next file-backed BGM always
     * gets a fresh player.
     */
    private void releaseBGM(){
        if( m_bgm != null ){
            try {
                if ( m_bgm.isPlaying() ) {
                    m_bgm.stop();
                }
                m_bgm.reset();
                m_bgm.setOnCompletionListener(null);
                m_bgm.release();
            } catch(Exception e){
            }
            m_bgm = null;
        }       
    }

    /**
     * Same steps as releaseBGM, for the file-backed sound effect.
     */
    private void releaseSE(){
        if( m_se != null ){
            try {
                if ( m_se.isPlaying() ) {
                    m_se.stop();
                }
                m_se.reset();
                m_se.setOnCompletionListener(null);
                m_se.release();
            } catch(Exception e){
            }
            m_se = null;
        }       

    }

    /**
     * -1 means no BGM is recorded; otherwise it holds the number last passed to play_bgm, or 1
     * after a fallback.
     */
    private int last_req = -1;

    /**
     * Player for a BGM read from a file; at most one exists at a time.
     */
    private MediaPlayer m_bgm = null;

    private static final String BGM_NAME = "bgm_floor_";
    private static final String BGM_KIND = ".ogg";
    
    public void play_bgm(final int number) {
        // Only one BGM plays at a time, so whatever plays now stops first.
        stop_bgm();
        // A pooled player is rewound, so each request starts the track from the beginning.
        MediaPlayer p = m_bgmHash.get(number);
        if ( p!= null ){
            try {
                p.seekTo(0);
                p.start();
                last_req = number; 
            }catch(Exception e){
            }          
        }else{

            FileInputStream fis = null;
            try {
                // 2ケタの数字・・10以上はこの処理でOK
                if(number < 10){
                    // Numbers below 10 get a leading zero: 3 opens "<files dir>/bgm_floor_03.ogg"
                    // and 12 opens bgm_floor_12.ogg.
                    fis = new FileInputStream(m_path + "/" + BGM_NAME + "0"+ number + BGM_KIND);
                }else{
                    fis = new FileInputStream(m_path + "/" + BGM_NAME + number + BGM_KIND);  
                }

                // Any previous file-backed player is freed before the new one is created.
                releaseBGM();
                m_bgm = new MediaPlayer();
                m_bgm.setDataSource(fis.getFD());
                // prepare is synchronous, so start can follow straight away.
                m_bgm.prepare();
                m_bgm.setLooping(true);
                m_bgm.start();
                // On completion, the track recorded in last_req is requested again through
                // play_bgm.
                m_bgm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer m) { 
                        play_bgm(last_req); 
                     }} );
                // Set only after start succeeded; when an exception is caught, the catch blocks
                // set it to 1 instead.
                last_req = number;                                               
                
            } catch (FileNotFoundException e) {
                // A missing or unreadable file falls back to the pooled BGM under key 1,
                // bgm_floor_01, played from its start.
                e.printStackTrace();
                Log.i("###sound###", "play_bgm error number [" + number + "]");
                
                //１番にかえる
                MediaPlayer p2 = m_bgmHash.get(1);
                p2.seekTo(0);
                p2.start();
                // Key 1 plays instead, and last_req names it, so stop, pause and continue act on it.
                last_req = 1;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.i("###sound###", "play_bgm error number [" + number + "]");
                
                //１番にかえる
                MediaPlayer p2 = m_bgmHash.get(1);
                p2.seekTo(0);
                p2.start();
                last_req = 1;                
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.i("###sound###", "play_bgm error number [" + number + "]");
                
                //１番にかえる
                MediaPlayer p2 = m_bgmHash.get(1);
                p2.seekTo(0);
                p2.start();
                last_req = 1;
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("###sound###", "play_bgm error number [" + number + "]");
                
                //１番にかえる
                MediaPlayer p2 = m_bgmHash.get(1);
                p2.seekTo(0);
                p2.start();
                last_req = 1;                
            } finally {
                // The stream is closed on every path, after the player has been set up or after
                // setup failed.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
    }

    public void stop_bgm(){         
        // last_req is cleared only when a pooled player was actually playing; a paused pooled
        // track or a file-backed track keeps its number.
        if ( last_req >= 0 ) {
            MediaPlayer p = m_bgmHash.get(last_req);
            if ( p != null ) {
                if ( p.isPlaying() ) {
                    p.pause();
                    last_req = -1;
                }
            }                    
        }
        // Frees the file-backed player whatever last_req holds.
        releaseBGM();
    }

    /**
     * A pooled track is paused, so continue_bgm resumes it where it stopped, but a file-backed
     * track is released. For example, after play_bgm(5) from a file and then pause_bgm,
     * continue_bgm finds no pooled player for 5 and calls play_bgm(5), which starts over.
     */
    public void pause_bgm() {
        Log.i("###sound###", "pause_bgm");

        if ( last_req >= 0 ) {
            MediaPlayer p = m_bgmHash.get(last_req);
        	if ( p != null ) {
            	if ( p.isPlaying() ) {
                	p.pause();
            	}
        	}
        }
        releaseBGM();
    }

    public void continue_bgm() {
        Log.i("###sound###", "continue_bgm");

        if ( last_req >= 0 ) {       
            MediaPlayer p = m_bgmHash.get(last_req);
            if ( p != null ) {
                // Resumes a paused pooled track from its current position.
                p.start();
            } 
            else {
                play_bgm(last_req);
            }
        }
    }

    /**
     * Player for a sound effect read from a file; there is only one, so a new file effect ends the
     * previous one.
     */
    private MediaPlayer m_se = null;

    private static final String SE_NAME = "se";
    private static final String SE_KIND = ".ogg";
    private static final String SE_SUFFIX = "_mas";

    public void play_se( final int number ) {
        // Each pooled effect has its own player, so different keys can overlap, while repeating a
        // key restarts that effect from the start.
        MediaPlayer p = m_seHash.get(number);
        if ( p != null ) {
            try {
                p.seekTo(0);
                p.start();
            }catch(Exception e){
            }

        }else{
			FileInputStream fis = null;
			try {
				// 2ケタの数字・・10以上はこの処理でOK
				if (number < 10) {
					// Naming works as for BGM: 4 opens "<files dir>/se04_mas.ogg" and 30 opens
					// se30_mas.ogg. The file name uses the number itself, not the map order, so
					// play_se(4) plays se05_mas from the map whenever that player exists.
					fis = new FileInputStream(m_path + "/" + SE_NAME + "0" + number + SE_SUFFIX + SE_KIND);
				} else {
					fis = new FileInputStream(m_path + "/" + SE_NAME + number + SE_SUFFIX + SE_KIND);
				}

				releaseSE();
				m_se = new MediaPlayer();
				m_se.setDataSource(fis.getFD());
				m_se.prepare();
				m_se.setLooping(false);
				m_se.start();
				m_se.setOnCompletionListener(
						new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer m) {
					}
				});

			} catch (FileNotFoundException e) {
				// Failures are only printed; unlike play_bgm, no fallback sound is started.
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
    };

    /**
     * Pauses rather than stops the pooled player, so a later play_se can rewind and start it
     * again; the file-backed effect is released whatever number is given.
     */
    public void stop_se(final int number) {
        MediaPlayer p = m_seHash.get(number);
        if ( p != null ) {
            if ( p.isPlaying() ) {
                p.pause();
            }
        }
        releaseSE();
    }

    public void all_stop_se() {

        MediaPlayer p;

        // Pauses every pooled effect, then frees the file-backed one.
        Iterator<Integer> ite = m_seHash.keySet().iterator();
        while(ite.hasNext()){
            p = m_seHash.get(ite.next());
            if ( p.isPlaying() ) {
                p.pause();
            }
        }

        releaseSE();
    }

    /**
     * Without a pooled player for number, it reports the file-backed effect, whichever number
     * started it.
     */
    public boolean is_playing_se(final int number) {
        MediaPlayer p = m_seHash.get(number);
        if ( p != null ) {
            return p.isPlaying();
        }
        else {
            if ( m_se != null ) {
                return m_se.isPlaying();
            }
        }

        return false;
    }
}

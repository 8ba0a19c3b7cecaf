/*
 * Hosts a game page from the app's assets inside a WebView. It exposes a JavaScript object through
 * which the page plays short effects, controls looping background music, stores sound and music
 * switches, and opens view or share intents. Both switches live in one private preferences file.
 * music_on is seeded from the music switch at creation, and the bridge keeps it in step. The music
 * methods lock on the activity, as the synchronized lifecycle methods do, so they all work on one
 * mm field.
 */
package com.lanbetia.gemcrush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

	WebView web;
	MediaPlayer mm;
	boolean music_on;
	Context con;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		web= (WebView)findViewById(R.id.web);

		// The music switch defaults to on when it has never been written, so a first launch plays
		// music.
		music_on=getmusicstate();
		con=getApplicationContext();

		WebSettings w= web.getSettings();


		w.setJavaScriptEnabled(true);
		w.setDomStorageEnabled(true);
		// Page scripts reach webinterface through the global name "alert", and only methods marked
		// @JavascriptInterface can be called.
		web.addJavascriptInterface(new webinterface(this),"alert");
		web.clearCache(true);
		web.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view,int newProgress){

			}
		});

		web.loadUrl("file:///android_asset/Gem/start.html");

	}

	@Override
	public synchronized void onStop(){

		super.onStop();

		// Releasing here frees the audio resource while hidden; mm must be nulled so later calls
		// do not touch a released player. The bridge's music calls hold this activity's lock too.
		if(mm!=null){
			mm.release();
			 mm=null;	
		}

	}

	@Override
	public synchronized void onStart(){
		super.onStart();
		// Music starts only when it is switched on and no player is already playing. After onStop
		// has nulled mm, returning to the foreground builds a fresh looping player.
		if(!(mm!=null && mm.isPlaying()) && music_on){

			mm=MediaPlayer.create(con,R.raw.blues);
			mm.start();
			mm.setLooping(true);


		}

	}

	@Override
	public void onBackPressed(){

		// Back first walks the WebView's history and leaves the activity only when there is no
		// earlier page.
		if(web.canGoBack()){
			web.goBack();
		}else{
			super.onBackPressed();
		}

	}

	public boolean getmusicstate(){

		return getSharedPreferences("com.kawe.app.sound",Context.MODE_PRIVATE).getBoolean("game_music_on",true);

	}


	public class webinterface{

		SoundPool sound;
		Context mc;
		int boingSound,hopSound,happySound;

		webinterface(Context context){

			mc=context;

		}

		@JavascriptInterface
		public void inisound(){

			// Up to five effects can sound at once; playpool does nothing until this has run.
			sound=new SoundPool(5,AudioManager.STREAM_MUSIC,0);

			boingSound=sound.load(con,R.raw.boing,1);
			hopSound=sound.load(con,R.raw.hop,1);
			happySound=sound.load(con,R.raw.happy,1);

		}

		@JavascriptInterface
		public void playpool(int which){

			// Silent when inisound has not run, when stopPool has released the pool, or when the
			// sound switch is off.
			if(sound!=null && getsoundstate() ){

			AudioManager audioManager= (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
			float volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// 1 plays boing, 2 plays hop and 3 plays happy; any other value plays nothing.
			if(which==1){
				sound.play(boingSound, volume, volume, 1, 0, 1.0f);
			}
			else if(which==2){
				sound.play(hopSound, volume, volume, 1, 0, 1.0f);
			}else if(which==3){
				sound.play(happySound, volume, volume, 1, 0, 1.0f);
			}

			}

		}

		@JavascriptInterface
		public void show(String text){

			Toast.makeText(mc,text,Toast.LENGTH_LONG).show();

		}

		@JavascriptInterface
		public boolean getmusicstate(){

			SharedPreferences prefs=mc.getSharedPreferences("com.kawe.app.sound",Context.MODE_PRIVATE);
			return prefs.getBoolean("game_music_on",true);



		}

		@JavascriptInterface
		public boolean getsoundstate(){

			SharedPreferences prefs=mc.getSharedPreferences("com.kawe.app.sound",Context.MODE_PRIVATE);
			return prefs.getBoolean("game_sound_on",true);



		}

		@JavascriptInterface
		public void stopMusic(){
			synchronized(MainActivity.this){
			if(mm!=null){
				// The player is released here rather than kept, so a later startMusic builds a new
				// one from the start.
				mm.stop();
			mm.release();	
			mm=null;
			}
			music_on=false;
			setmusicstate(false);
			}
		}

		@JavascriptInterface
		public void startMusic(){
			synchronized(MainActivity.this){

			// A player kept by pauseMusic resumes from where it stopped; otherwise a new looping
			// player begins.
			if(mm!=null){
				mm.start();
			}else{
				mm=MediaPlayer.create(con,R.raw.blues);
				mm.start();
				mm.setLooping(true);
			}

			music_on=true;
			setmusicstate(true);
			}

		}

		@JavascriptInterface
		public void pauseMusic(){
			synchronized(MainActivity.this){

			if(mm!=null){
				mm.pause();			
			}

			// With music_on false, onStart will not restart music when the app returns to the
			// foreground.
			music_on=false;
			setmusicstate(false);
			}



		}

		@JavascriptInterface
		public void stopPool(){

			if(sound!=null){
				
				sound.release();
				sound=null;
			}


		}


		@JavascriptInterface
		public void setsoundstate(boolean on){
			SharedPreferences prefs=mc.getSharedPreferences("com.kawe.app.sound", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("game_sound_on",on);
			// commit writes synchronously, so the value is stored before the bridge call returns
			// to the page.
			editor.commit();
		}

		@JavascriptInterface
		public void setmusicstate(boolean on){
			SharedPreferences prefs=mc.getSharedPreferences("com.kawe.app.sound", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("game_music_on",on);
			editor.commit();
		}


		@JavascriptInterface
		public void install(String url){
			Intent in=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(in);
		}

		@JavascriptInterface
		public void shareApp(String mimetype,String text){

			Intent in=new Intent();
			in.setAction(Intent.ACTION_SEND);
			in.putExtra(Intent.EXTRA_TEXT,text);
			in.setType(mimetype);
			startActivity(Intent.createChooser(in,"Share This App"));

		}


	}

}

/*
 * Robolectric tests that drive MainActivity and the JavaScript bridge its WebView exposes under
 * the name "alert", calling bridge methods directly as the page would. Each test starts from an
 * activity taken through setup, so launch music is already playing. The tests check the start page
 * and WebView settings, music across stop and restart, a stop racing a page-started player, sound
 * effects, toasts, store and share intents, and the back key.
 */
package com.lanbetia.gemcrush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import java.util.concurrent.Semaphore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainActivity.webinterface bridge;

	@Before
	public void start() {
		// Robolectric's MediaPlayer decodes nothing: this stands for the device's decoder.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// setup() runs create, start and resume, so the activity's WebView and music player exist
		// before any test body.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The cast fails if the object registered under "alert" is not the bridge type.
		bridge = (MainActivity.webinterface) shadowOf(activity.web).getJavascriptInterface("alert");
	}

	@Test
	public void launchLoadsStartPageWithBridge() throws Exception {
		WebView web = activity.web;
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getDomStorageEnabled());
		assertEquals("file:///android_asset/Gem/start.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset throws if start.html is not packaged, so the loaded URL cannot point
		// at a missing page.
		activity.getAssets().open("Gem/start.html").close();
		assertNotNull(bridge);
	}

	@Test
	public void musicFollowsTheSavedChoice() {
		assertEquals(R.raw.blues, shadowOf(activity.mm).getSourceResId());
		assertTrue(activity.mm.isPlaying() && activity.mm.isLooping());
		// Stopping releases the player and clears mm, and restarting builds a new one because
		// music is still on.
		controller.stop();
		assertNull(activity.mm);
		controller.restart();
		assertTrue(activity.mm.isPlaying());

		bridge.pauseMusic();
		assertFalse(activity.mm.isPlaying() || bridge.getmusicstate());
		bridge.startMusic();
		assertTrue(activity.mm.isPlaying() && bridge.getmusicstate());
		bridge.stopMusic();
		assertFalse(activity.mm != null || bridge.getmusicstate());

		// After stopMusic, neither a restart nor a brand-new activity creates a player, so the off
		// choice outlives the instance.
		controller.stop().restart();
		assertNull(activity.mm);
		MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(fresh.mm);
	}

	@Test
	public void stopWaitsForMusicThePageIsStarting() throws Exception {
		// Releases the launch player, so the only player created in this test is the page's.
		bridge.stopMusic();
		Semaphore creating = new Semaphore(0), go = new Semaphore(0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			creating.release();
			go.acquireUninterruptibly();
			return new ShadowMediaPlayer.MediaInfo();
		});
		// startMusic runs on its own thread, as bridge calls from the page do, and blocks inside
		// player creation until go is released.
		Thread page = new Thread(bridge::startMusic), main = Thread.currentThread();
		page.start();
		creating.acquireUninterruptibly();
		// Lets the page's player finish once this thread is held up, or is done stopping.
		new Thread(() -> {
			while (main.getState() == Thread.State.RUNNABLE) Thread.yield();
			go.release();
		}).start();
		// stop must wait for the page's player and then release it; otherwise the page thread
		// would set mm after the stop and the assertion would fail.
		controller.stop();
		page.join();
		assertNull(activity.mm);
	}

	@Test
	public void soundEffectsPlayOnlyWhenLoadedAndOn() {
		// Playing before inisound must do nothing and not throw.
		bridge.playpool(1);
		bridge.inisound();
		ShadowSoundPool pool = shadowOf(bridge.sound);
		// Id 4 plays none of the three sounds, while ids 1 to 3 between them play all three.
		bridge.playpool(4);
		assertFalse(pool.wasResourcePlayed(R.raw.boing) || pool.wasResourcePlayed(R.raw.hop) || pool.wasResourcePlayed(R.raw.happy));
		bridge.playpool(1);
		bridge.playpool(2);
		bridge.playpool(3);
		assertTrue(pool.wasResourcePlayed(R.raw.boing) && pool.wasResourcePlayed(R.raw.hop) && pool.wasResourcePlayed(R.raw.happy));

		pool.clearPlayed();
		bridge.setsoundstate(false);
		bridge.playpool(1);
		assertFalse(bridge.getsoundstate() || pool.wasResourcePlayed(R.raw.boing));
		bridge.setsoundstate(true);
		// Even with sound back on, nothing plays after stopPool.
		bridge.stopPool();
		bridge.playpool(1);
		assertFalse(pool.wasResourcePlayed(R.raw.boing));
	}

	@Test
	public void showToastsTheText() {
		bridge.show("Music off");
		assertEquals("Music off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installOpensTheStoreLink() {
		bridge.install("market://details?id=com.lanbetia.gemcrush");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://details?id=com.lanbetia.gemcrush"), started.getData());
	}

	@Test
	public void shareAppOffersAChooser() {
		bridge.shareApp("text/plain", "Play Gem");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Play Gem", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backGoesThroughPageHistoryThenFinishes() {
		// While there is page history, back calls goBack once and the activity keeps running;
		// without history it finishes.
		shadowOf(activity.web).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(activity.web).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Robolectric tests drive the mashemup activity through its lifecycle and its static gameMessage,
 * track and report entry points, then check the effects the activity leaves behind. Those effects
 * are read from shared static recorders: analytics hits, form batches posted to the local
 * StatsServer over HTTP, native variables and keys on the GL view. Because these recorders and
 * mashemup's statics outlive each test, setUp resets them first. Stats batches arrive
 * asynchronously, so tests poll with batch() instead of reading them at once.
 */
package com.zenvano.mashemup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Example;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import example.stats.StatsServer;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MashemupTest {
	/**
	 * This is the one tracker singleton's list, so it collects hits from every test run in this
	 * JVM and is cleared in setUp.
	 */
	List<String> hits = GoogleAnalyticsTracker.getInstance().hits;

	/**
	 * StatsServer.start returns early once a server is bound, so only the first test opens port
	 * 80. The static ad flags are reset here because they persist from whatever the previous test
	 * left.
	 */
	@Before public void setUp() throws Exception {
		StatsServer.start();
		hits.clear();
		mashemup.m_bDisableAds = false;
		AdView.fill = false;
		if (mashemup.MyGame!=null) drain(mashemup.MyGame); }

	/**
	 * Waits for the game's Stats thread to send what it has queued, so that no older Stats thread
	 * still sends while the next activity starts.
	 */
	static void drain(mashemup game) throws InterruptedException {
		// Polls for at most 200 × 50 ms = 10 s, then returns quietly even if messages are still
		// queued.
		for (int i = 0; i < 200 && !game.MessagesQueue.isEmpty(); i++) Thread.sleep(50); }

	static ActivityController<mashemup> start() throws InterruptedException {
		// Robolectric's setup() runs the activity through create, start and resume, so the
		// activity is already showing when it is returned.
		ActivityController<mashemup> controller = Robolectric.buildActivity(mashemup.class).setup();
		drain(controller.get());
		return controller; }

	static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences(mashemup.PREFS_NAME, 0); }

	/** The seventh start shows the loading advert. */
	static ActivityController<mashemup> startWithLoadingAdvert() throws InterruptedException {
		// The counter is written before start() so the launch reads it while creating the
		// activity.
		prefs().edit().putInt(mashemup.CFG_ADVERT_BIG, 6).commit();
		return start(); }

	static void setAndroidId(String id) { Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id); }

	/** Waits for the stats server to receive a batch holding key=value. */
	static Map<String, String> batch(String key, String value) throws InterruptedException {
		// Polls for up to 300 × 50 ms = 15 s. The lock on the Vector stops the server's handler
		// thread from adding a batch during this iteration, which would throw
		// ConcurrentModificationException.
		for (int i = 0; i < 300; i++) {
			synchronized(StatsServer.batches) {
				for (Map<String, String> batch : StatsServer.batches) if (value.equals(batch.get(key))) return batch; }
			Thread.sleep(50); }
		throw new AssertionError("no batch with " + key + "=" + value); }

	static AlertDialog latestDialog(String text) {
		// Casts the latest dialog's view to EditText, so this only fits dialogs whose custom view
		// is a single text field.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText)shadowOf(dialog).getView()).setText(text);
		return dialog; }

	/**
	 * Idling the main looper runs the work the click posted, such as toasts, before the caller
	 * asserts.
	 */
	static void click(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); ShadowLooper.idleMainLooper(); }

	@Test public void launch() throws Exception {
		setAndroidId("launch");
		mashemup game = start().get();
		long installDate = prefs().getLong(mashemup.CFG_INSTALL_DATE, 0);
		assertNotEquals(0, installDate);
		assertEquals(1, prefs().getInt(mashemup.CFG_COUNTER, 0));
		// The id is the MD5 of "<ANDROID_ID>_<install date>", which here is "launch_" plus the
		// stored install date.
		assertEquals(mashemup.MD5("launch_" + installDate), mashemup.android_id);
		assertEquals("*", mashemup.Nick);
		// StatsServer keeps fields in a LinkedHashMap, so this list compares the posted field
		// order as well as the names.
		assertEquals(Arrays.asList("aid", "game", "rev", "runs", "n", "mem", "sdk", "rel", "loc", "mod", "mf", "br", "pr", "hr", "ogl", "dw", "dh"),
			new ArrayList<String>(batch("aid", mashemup.android_id).keySet()));
		assertTrue(hits.contains("/start"));
		assertNotNull(game.findViewById(R.id.game_gl_surfaceview));
		// The ad view is expected as the slot's second child; index 0 is whatever the layout
		// already holds there.
		assertSame(game.adView, ((LinearLayout)game.findViewById(R.id.linearLayoutAd)).getChildAt(1));
		assertTrue(hits.contains("/adv_empty NO_FILL"));
		// A second launch increments the stored counter from 1 to 2.
		start();
		assertEquals(2, prefs().getInt(mashemup.CFG_COUNTER, 0)); }

	@Test public void nullAndroidIdIsHashedAsEmpty() throws Exception {
		setAndroidId(null);
		start();
		// With no ANDROID_ID the hashed text starts with just "_", as if the id were empty.
		assertEquals(mashemup.MD5("_" + prefs().getLong(mashemup.CFG_INSTALL_DATE, 0)), mashemup.android_id); }

	@Test public void usernameIsThePartBeforeTheAt() throws Exception {
		mashemup game = start().get();
		AccountManager accounts = AccountManager.get(game);
		shadowOf(accounts).addAccount(new Account("name@host", "com.google"));
		assertEquals("name", game.getUsername());
		shadowOf(accounts).removeAllAccounts();
		shadowOf(accounts).addAccount(new Account("@host", "com.google"));
		// For "@host" the part before the at sign is empty and "+" is expected.
		assertEquals("+", game.getUsername()); }

	@Test public void loadingAdvertWithNoFillStartsTheGame() throws Exception {
		mashemup game = startWithLoadingAdvert().get();
		assertTrue(hits.contains("/load_adv_empty NO_FILL"));
		assertNotNull(game.findViewById(R.id.game_gl_surfaceview)); }

	@Test public void loadingAdvertWaitsForTimerOrDismiss() throws Exception {
		// loadAd reads fill when it is called, so setting it first makes the ad arrive through
		// onReceiveAd.
		AdView.fill = true;
		ActivityController<mashemup> controller = startWithLoadingAdvert();
		mashemup game = controller.get();
		assertEquals("Please, click on the sponsor or wait!", ((TextView)game.findViewById(R.id.myAdText)).getText().toString());
		assertNull(game.findViewById(R.id.game_gl_surfaceview));
		controller.pause();
		// Pausing during the advert clears the advert timer; dismissing the ad then starts the
		// game once the looper runs.
		assertNull(game.myAdvertTimer);
		game.adView.getAdListener().onDismissScreen(game.adView);
		ShadowLooper.idleMainLooper();
		assertNotNull(game.findViewById(R.id.game_gl_surfaceview));

		// The flag is static, so it is reset here before the next start within this same test.
		mashemup.m_bDisableAds = false;
		long begin = System.currentTimeMillis();
		waitForGame(startWithLoadingAdvert().get(), begin);
		assertTrue(hits.contains("/load_adv_timer_end"));

		// a pause cancels the wait and resume starts it again
		controller = startWithLoadingAdvert();
		controller.pause();
		begin = System.currentTimeMillis();
		controller.resume();
		waitForGame(controller.get(), begin); }

	static void waitForGame(mashemup game, long begin) throws InterruptedException {
		for (int i = 0; i < 500 && game.findViewById(R.id.game_gl_surfaceview)==null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
		// Waits at most 500 × 50 ms = 25 s, and requires that at least 15 s passed before the game
		// view appeared.
		assertTrue(System.currentTimeMillis() - begin >= 15000);
		assertNotNull(game.findViewById(R.id.game_gl_surfaceview)); }

	@Test public void banner() throws Exception {
		mashemup game = start().get();
		LinearLayout slot = (LinearLayout)game.findViewById(R.id.linearLayoutAd);
		// Message 669 drops the banner, leaving only the slot's first child. Message 668 brings it
		// back, and its no-fill answer is logged once the looper runs.
		mashemup.gameMessage(669, "");
		assertNull(game.adView);
		assertEquals(1, slot.getChildCount());
		mashemup.gameMessage(668, "");
		ShadowLooper.idleMainLooper();
		AdView banner = game.adView;
		assertSame(banner, slot.getChildAt(1));
		assertTrue(hits.contains("/no fill NO_FILL"));
		banner.getAdListener().onDismissScreen(banner);
		// Dismissing the banner counts one advert in the prefs and removes it from the slot.
		assertEquals(1, prefs().getInt(mashemup.CFG_ADVERT, 0));
		assertEquals(1, slot.getChildCount());
		mashemup.gameMessage(668, "");
		game.adView.getAdListener().onLeaveApplication(game.adView);
		// After the user leaves the app through the ad, the banner is gone, and a later 668 does
		// not bring it back.
		assertNull(game.adView);
		mashemup.gameMessage(668, "");
		assertNull(game.adView); }

	@Test public void feedback() throws Exception {
		mashemup game = start().get();
		shadowOf(game).clickMenuItem(R.id.options_feedback);
		// The padded text arrives at the stats server trimmed to "nice game".
		click(latestDialog("  nice game  "), AlertDialog.BUTTON_POSITIVE);
		assertEquals(game.getString(R.string.thanks_feedback), ShadowToast.getTextOfLatestToast());
		batch("feedback", "nice game");
		mashemup.gameMessage(666, "");
		click(latestDialog("dropped"), AlertDialog.BUTTON_NEGATIVE);
		// The negative button shows no toast, so the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
		mashemup.gameMessage(666, "");
		click(latestDialog(" "), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, ShadowToast.shownToastCount());
		// Whitespace-only feedback still gets a toast and is posted as an empty field together
		// with the device's hashed id.
		assertEquals(mashemup.android_id, batch("feedback", "").get("aid")); }

	@Test public void vote() throws Exception {
		mashemup game = start().get();
		mashemup.gameMessage(670, "");
		click(latestDialog("five stars"), AlertDialog.BUTTON_POSITIVE);
		// The positive answer opens the store page with RESULT_UPVOTE as the request code; the
		// negative answer starts no activity but still shows a toast.
		ShadowActivity.IntentForResult market = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.zenvano.mashemup", market.intent.getDataString());
		assertEquals(mashemup.RESULT_UPVOTE, market.requestCode);
		assertEquals(game.getString(R.string.vote_end), ShadowToast.getTextOfLatestToast());
		batch("feedback", "five stars");
		mashemup.gameMessage(670, "");
		click(latestDialog("meh"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(game).getNextStartedActivityForResult()); }

	@Test public void restartSetsAnAlarmThenExits() throws Exception {
		mashemup game = start().get();
		final List<Integer> exits = new ArrayList<Integer>();
		// checkExit records the status and throws, so System.exit returns control here instead of
		// ending the JVM. The empty checkPermission lets every other check pass, including the
		// reset to null in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) { }
			@Override public void checkExit(int status) { exits.add(status); throw new SecurityException("exit " + status); } });
		try { mashemup.gameMessage(667, ""); }
		finally { System.setSecurityManager(null); }
		assertEquals(Arrays.asList(2), exits);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// ShadowSystem gives Robolectric's clock, so the alarm must fire exactly 1000 ms after the
		// current shadow time.
		assertEquals(ShadowSystem.currentTimeMillis() + 1000, alarm.triggerAtTime);
		// filterEquals compares action, data, type, component and categories, but not extras.
		assertTrue(game.getIntent().filterEquals(shadowOf(alarm.operation).getSavedIntent())); }

	@Test public void nativeVariables() throws Exception {
		start();
		// The map is static, so it is cleared to see only what the following messages set.
		Cocos2dxActivity.nativeVariables.clear();
		// Message 673 sets no variable and opens no dialog; 672 pushes the nick, model and id.
		mashemup.gameMessage(673, "");
		assertTrue(Cocos2dxActivity.nativeVariables.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
		mashemup.gameMessage(672, "");
		assertEquals(mashemup.Nick, Cocos2dxActivity.nativeVariables.get("NickName"));
		assertEquals(Build.MODEL, Cocos2dxActivity.nativeVariables.get("Model"));
		assertEquals(mashemup.android_id, Cocos2dxActivity.nativeVariables.get("AndroidId")); }

	@Test public void trackEvent() throws Exception {
		start();
		mashemup.trackEvent("Game_Level", 7);
		assertEquals(7, mashemup.m_iLevel);
		// The tracker joins category, action, label and value with spaces, giving "Game Game_Level
		// <id> 7".
		assertTrue(hits.contains("Game Game_Level " + mashemup.android_id + " 7"));
		assertEquals("7", batch("menu", "Game_Level").get("mem")); }

	@Test public void trackPage() throws Exception {
		start();
		mashemup.trackgame("shop");
		assertTrue(hits.contains("/shop"));
		batch("menu", "shop"); }

	@Test public void achievement() throws Exception {
		start();
		mashemup.Achievement_unlocked("ach1", 10);
		assertTrue(hits.contains("Achievement ach1 " + mashemup.android_id + " 10"));
		batch("achievement", "ach1"); }

	@Test public void crashReportsStopAtFour() throws Exception {
		start();
		mashemup.iReportSent = 0;
		// The count is reset, then five crashes are posted, but only four reports reach the
		// server.
		for (int i = 0; i < 5; i++) mashemup.postCrash(new Exception("crash"));
		Map<String, String> report = batch("msg", "crash");
		assertEquals(Arrays.asList("aid", "game", "rev", "trace", "msg", "mem"), new ArrayList<String>(report.keySet()));
		assertTrue(report.get("trace").startsWith("java.lang.Exception: crash"));
		int reports = 0;
		for (Map<String, String> batch : StatsServer.batches) if ("crash".equals(batch.get("msg"))) reports++;
		assertEquals(4, reports); }

	@Test public void keysGoToTheGameButMenu() throws Exception {
		mashemup game = start().get();
		// Back is passed on to the GL view, which records it in keysDown; Menu is not.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK), ((Cocos2dxGLSurfaceView)game.findViewById(R.id.game_gl_surfaceview)).keysDown); }

	@Test public void facebook() throws Exception {
		mashemup game = start().get();
		game.StartFacebook();
		assertEquals(Example.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName()); }

	@Test public void pauseAndResume() throws Exception {
		ActivityController<mashemup> controller = start();
		Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView)controller.get().findViewById(R.id.game_gl_surfaceview);
		// Pausing and resuming the activity reaches the view's onPause and onResume, which flip
		// its paused flag.
		controller.pause();
		assertTrue(view.paused);
		controller.resume();
		assertFalse(view.paused); }

	@Test public void helpers() throws Exception {
		assertEquals("8e565db3728e4c94d225cc9a0c97ab0a", mashemup.MD5("cocos96"));
		// A 2000-character message makes the trace longer than the limit, so the result is cut to
		// 1024 characters.
		assertEquals(1024, mashemup.Stack2String(new Exception(new String(new char[2000]))).length());
		assertTrue(mashemup.Stack2String(new Exception("short")).startsWith("java.lang.Exception: short\n"));
		assertEquals(Runtime.getRuntime().maxMemory()/(1024*1024), mashemup.getMaxMemory());
		assertTrue(mashemup.getMemory().contains("MB of "));
		// With no resources set, localised text falls back to the empty string.
		mashemup.myResources = null;
		assertEquals("", mashemup.getLocalisedText(R.string.vote_end));
		assertEquals("1202", mashemup.REVISION);
		assertEquals("2001-01-01", mashemup.DATE); }

	@Test public void statsBatchesArriveOneByOneInOrder() throws Exception {
		start();
		mashemup.trackgame("first");
		mashemup.trackgame("second");
		// batch() returns the very map stored in the list, so indexOf yields its arrival position,
		// and "first" must arrive before "second".
		assertTrue(StatsServer.batches.indexOf(batch("menu", "first")) < StatsServer.batches.indexOf(batch("menu", "second"))); }
}

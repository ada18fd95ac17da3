/*
 * Hosts a native cocos2d-x game in an Android activity and handles its adverts, statistics,
 * dialogs and restart around it. onCreate hashes the device id with the install time, counts
 * launches in shared preferences and starts a Stats thread. It then either starts the game at once
 * or first shows a loading advert, and the game starts once that advert is dismissed, fails to
 * load, or lets a 15-second timer run out. Statistics go through shared static state: postAdd
 * fills nameValuePairs, postFlush moves that batch onto MessagesQueue, and the Stats thread posts
 * each batch over HTTP. Native code reaches the activity through the static MyGame field, mainly
 * via gameMessage.
 */
package com.zenvano.mashemup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Example;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class mashemup extends Cocos2dxActivity {

	static {
		// Runs when the class is initialised, before any instance exists, so the native methods
		// can resolve against these libraries; sTime is a compile-time constant, so println
		// already has its prefix here.
		println(" Loading library cocos2d ");
		System.loadLibrary("cocos2d");
		println(" Loading library cocosdenshion ");
		System.loadLibrary("cocosdenshion");
		println(" Loading library game ");
		System.loadLibrary("game");
	}

	public final static String Current_REVISION = "$Rev: 1202 $";
	public final static String Current_DATE = "$Date: 2001-01-01 15:55:49 +0100 (lun, 01 ene 2001) $";
	/**
	 * Drops the 6-character "$Rev: " prefix and the trailing " $", so "$Rev: 1202 $" (length 12)
	 * becomes substring(6, 10), which is "1202".
	 */
	public final static String REVISION = Current_REVISION.substring(6, Current_REVISION.length()-2);
	/**
	 * Keeps the ten characters that follow the 7-character "$Date: " prefix, which is the
	 * year-month-day part of the keyword.
	 */
	public final static String DATE = Current_DATE.substring(7, 17);
	public final static String CFG_INSTALL_DATE = "HAHA";

	public static void println(String cad) { System.out.println(sTime + cad); }

	/**
	 * Integer division truncates to whole megabytes, so a 64.5 MB limit is reported as 64.
	 */
	public static long getMaxMemory() { return Runtime.getRuntime().maxMemory()/(1024*1024); }

	@Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.option_menu, menu); return true; }

	/**
	 * Menu.NONE is 0, so these ids are 10 to 12; onOptionsItemSelected handles only MENU_Facebook.
	 */
	private static final int MENU_Facebook = Menu.NONE + 10;
	private static final int MENU_Openfeint_dashboard = Menu.NONE + 11;
	private static final int MENU_Openfeint_leaderboard = Menu.NONE + 12;

	public void StartFacebook() { Intent childIntent = new Intent(this, Example.class); startActivity(childIntent); }

	/**
	 * Caps the printed trace at 1024 characters so a crash report stays small, and returns the
	 * fallback text if printing the trace itself throws.
	 */
	public static String Stack2String(Exception e) {
		String trace = "bad stack2string";
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String full = sw.toString();
			trace = (full.length()>1024)?full.substring(0, 1024):full; }
		catch(Exception e2) { }
		return trace; }

	public static boolean m_bDisableAds = false;
	public static boolean m_bActiveOpenfeint = false;
	public final static String sTime = "VEGA JAVA: ";

	/**
	 * Queues the achievement for the stats server, then sends an analytics event labelled with the
	 * hashed device id and carrying the points as its value.
	 */
	public static void Achievement_unlocked(String guid, int pointsBase) {
		println(" Achievement_unlocked " + guid + " " + pointsBase);
		sendStats(guid);
		if (tracker!=null) tracker.trackEvent("Achievement",	guid, android_id, pointsBase);
		println(" End tracker ");
	}

	/**
	 * While true, startGameSystem returns without starting the game.
	 */
	public static boolean g_bWaitingFeint = false;

	//:
	//: ADS
	//:
	public static final boolean beta = false;
	Display display = null;
	private GLSurfaceView mGLView;
	AdView adView = null;
	public static mashemup MyGame;


	/**
	 * Clears adView even when the layout is missing, so later calls here do nothing and showAd can
	 * create a new banner.
	 */
	public void advert_free() {
		if (adView!=null) {
			println(" Release advert ");
			adView.setEnabled(false);
			adView.setAdListener(null);
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAd);
			if(layout==null) { println(" Ad not found "); adView = null; return; }
			layout.removeView(adView);
			adView = null; } }

	/**
	 * Shows a banner in linearLayoutAd unless adverts were switched off for this process; any
	 * earlier banner is freed first so only one is attached.
	 */
	public void showAd() {
		println(" showAD " + m_bDisableAds + " USE true");
		if(m_bDisableAds) { println(" DISABLED "); return; }

		// ads
		advert_free();
		// Build.VERSION.SDK is a string, so it is parsed before being compared with API level 5.
		if ( Integer.parseInt( Build.VERSION.SDK ) >= 5) {
			adView = new AdView(this,AdSize.BANNER,VegaConfig.g_strPublisherId);
			// ads
			adView.setAdListener(new AdListener() {
				private void runThreadLoader() { }
				public void onDismissScreen(Ad arg0) {
					println(" onDismissScreen ");
					trackgame("adv_dismiss");
					// Records the dismissal in preferences through the static editor that onCreate
					// creates; commit writes it at once.
					editor.putInt(CFG_ADVERT, 1);
					editor.commit();
					disableAdTimer();
					advert_free();
					runThreadLoader(); }
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					trackgame("adv_empty " + arg1);
					if (arg1!=null&&arg1==AdRequest.ErrorCode.NO_FILL) { trackgame("no fill " + arg1); }
					else { println(" onFailedToReceiveAd " + arg1); }
					runThreadLoader(); }
				public void onLeaveApplication(Ad arg0) {
					println(" onLeaveApplication ");
					trackgame("adv_click");
					// The flag is static and not stored, so showAd and showAdLoading return early
					// for the rest of this process only.
					m_bDisableAds = true;
					disableAdTimer();
					advert_free(); }
				public void onPresentScreen(Ad arg0) {
					println(" onPresentScreen ");
					trackgame("adv_present");
					disableAdTimer(); }
				public void onReceiveAd(Ad arg0) {
					trackgame("adv_show"); } });

			// add linear
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAd);
			// If the layout is missing, the new adView stays referenced but is never attached or
			// loaded.
			if(layout==null) { println(" Ad not found "); return; }
			layout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
			println(" LOADING ADS "); } }

	/**
	 * Used memory is total minus free; for example, total 20, free 5 and max 64 gives "15MB of
	 * 64MB 5MB free) ", formatted by the shared df.
	 */
	static public String getMemory() {
		Double mb = new Double(1024*1024);
		Double allocated = new Double(Runtime.getRuntime().totalMemory()/mb);
		Double available = new Double(Runtime.getRuntime().maxMemory()/mb);
		Double free = new Double(Runtime.getRuntime().freeMemory()/mb);
		String s = df.format(allocated-free) + "MB of " + df.format(available) + "MB " + df.format(free) + "MB free) ";
		return s; }

	/**
	 * Returns true only for the feedback item; the Facebook item still opens the Example activity
	 * but reports the event as not handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch(item.getItemId()) {
		case MENU_Facebook: StartFacebook(); break;
		case R.id.options_feedback:			showDialog(DIALOG_FEEDBACK); res = true; break;
		}; return res; }

	public static int iReportSent = 0;

	/**
	 * Sends at most four reports per process: the counter is checked before it is incremented, so
	 * counts 0 to 3 send and later calls return. The post runs on the calling thread with its own
	 * client and bypasses the queue, and network errors are ignored.
	 */
	public static void postCrash(Exception e) {
		if(iReportSent > 3) return;
		iReportSent++;

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://stats.example/game.php");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		setHeaders(nameValuePairs);
		nameValuePairs.add(new BasicNameValuePair("trace", Stack2String(e)));
		nameValuePairs.add(new BasicNameValuePair("msg",   e.getMessage()));
		nameValuePairs.add(new BasicNameValuePair("mem",   getMemory()));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost); }
		catch (ClientProtocolException e2) { }
		catch (IOException e2) { }
	}


	private final static int RESULT_FACEBOOK = 1001;
	public final static int RESULT_UPVOTE = 1030;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		println(" onActivityResult ");

		// Switches on resultCode rather than requestCode and only logs a line; no result is acted
		// on.
		switch(resultCode) {
		case RESULT_FACEBOOK:
			println(" onFacebookResult ");
			break; } }

	/**
	 * Schedules the launch intent again one second from now on the wall clock, then ends the
	 * process with status 2 so the alarm starts a new one.
	 */
	public void RestartApplication() {
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, getIntent(), 0);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+ 1000, intent);
		println("=================================");
        System.exit(2); }

	/**
	 * Dispatches numeric codes to the current activity: 667 restart, 668 show banner, 669 remove
	 * banner, 666 feedback dialog, 670 vote dialog and 672 pass values to native code. Any
	 * exception, including a null MyGame, is sent through postCrash.
	 */
	public static void gameMessage(Integer i,String strKey) {
		try {
		if (i==667) { println(" Restart "); MyGame.RestartApplication(); }
		if (i==668) { println(" show Add "); MyGame.showAd(); }
		if (i==669) { println(" hide Add "); MyGame.advert_free(); }
		if (i==666)  { println(" Feedback "); MyGame.showDialog(DIALOG_FEEDBACK); }
		if (i==670) { println(" Vote "); MyGame.showDialog(DIALOG_VOTE); }
		if (i==672)  { MyGame.Game_SystemStart(); }
		} catch (Exception e) { postCrash(e); }
		}
	//: TRACKER
	public static String Nick = "";
	public static Resources myResources = null;
	public final static String PREFS_NAME = "codenamevega";
	private final static int HANDLER_START_GAME = 69;

	public static int m_iLevel = 0;
	/**
	 * Remembers the level when Category is "Game_Level", sends an analytics event, and queues the
	 * category under "menu" and the value under "mem" as one batch.
	 */
	public static void trackEvent(String Category, int value) {
		try {
		if (Category.contentEquals("Game_Level")) m_iLevel = value;

		if (tracker!=null) {
			tracker.trackEvent(
					"Game",  // Category
					Category,  // Action
					android_id, // Label
					value);    // Value
		}
		// nameValuePairs stays null until the Stats constructor has run, so earlier events only
		// reach analytics.
		if (MyGame!=null&&nameValuePairs!=null) {
			MyGame.postAdd("menu", Category);
			MyGame.postAdd("mem", Integer.toString(value));
			MyGame.postFlush(); }

		} catch (Exception e) { postCrash(e); }
	}

	/**
	 * Sends a page view of "/" plus the text, so "start" becomes "/start", and queues the same
	 * text as a one-entry stats batch.
	 */
	public static void trackgame(String cad) {
		try {
		if (tracker!=null)  tracker.trackPageView("/" + cad);
		if (MyGame!=null&&nameValuePairs!=null) {
			MyGame.postAdd("menu",cad);
			MyGame.postFlush(); }
		} catch (Exception e) { postCrash(e); }
	}

	public static void sendStats(String guid) {
		if (MyGame!=null&&nameValuePairs!=null) {
			MyGame.postAdd("achievement",guid);
			MyGame.postFlush(); } }

	public static GoogleAnalyticsTracker tracker;

	//: HASH

	// two lowercase hex digits per byte
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The byte is promoted to int before the shift, and masking with 0x0F keeps one
			// nibble; for (byte)0xA5 the loop appends 'a' and then '5', high nibble first.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} return buf.toString(); }

	public static String MD5(String text) throws NoSuchAlgorithmException,
	UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		byte[] md5hash = new byte[32];
		// ISO-8859-1 gives one byte per character, so text.length() equals the number of encoded
		// bytes and the whole string is hashed.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		md5hash = md.digest();
		// The 16-byte digest becomes 32 lowercase hex characters.
		return convertToHex(md5hash); }

	static DecimalFormat df = new DecimalFormat();

	/**
	 * Both are assigned in onCreate, and the ad listeners and postAddUserInfo rely on them being
	 * set by then.
	 */
	public static SharedPreferences.Editor editor = null;
	public static SharedPreferences settings = null;
	public final static String CFG_LAST_LOAD = "mygfisreallycute";
	public final static String CFG_COUNTER = "Counter";
	public final static String CFG_ADVERT = "blahshit";
	public final static String CFG_ADVERT_BIG = "blahshit2";
	public final static String CFG_OPENFEINT_ACTIVE = "activeOpenfeint";
	public final static String CFG_NICKNAME = "dontbeaTaterHater";

	/**
	 * onCreate replaces the platform id with a hex MD5 of the id and the install time before any
	 * stats are sent.
	 */
	public static String android_id = null;
	public static String g_Bluetooth_MAC = null;
	public static String g_Wifi_MAC = null;

	//:
	//: Stats
	//:
	static public HttpClient httpclient = null;
	static public HttpPost httppost = null;
	static public List<NameValuePair> nameValuePairs = null;
	static public boolean bSendData = false;

	/**
	 * The constructor runs on the creating thread and queues the first batch: headers plus device
	 * details. run then sends queued batches on its own thread.
	 */
	class Stats extends Thread {
		public final static String hello = " For the cracker!, would you like to help writing some levels? it would be really nice :D ";

		public Stats() {
			setName("Stats");
			postInit();
			postCreate();
			postAddUserInfo();
			postFlush(); }

		public void run() {
			// Keeps looping while this activity is still the current MyGame, and after that until
			// the queue is empty. With work pending it sends one batch every 100 ms; otherwise it
			// sleeps 5 seconds between checks.
			while(MyGame==mashemup.this||MessagesQueue.size()>0) {
				if (bSendData) { postData(); try { Thread.sleep(100); } catch(InterruptedException e) { } }
				else {
					try { Thread.sleep(1000*5); } catch(InterruptedException e) { println(" Interrupted "); }
				}
			}
		}

	}

	public Stats threadStats = null;
	/**
	 * Creates the shared client and the request that postData reuses for every batch, plus an
	 * empty batch list.
	 */
	static public synchronized void postInit() {
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost("http://stats.example/game.php");
		nameValuePairs = new ArrayList<NameValuePair>(2); }

	/**
	 * Each batch starts with three pairs: the hashed id under "aid" (or a placeholder when it is
	 * null), the game name, and REVISION.
	 */
	static public synchronized void setHeaders(List<NameValuePair> nameValuePairs) {
		if (android_id!=null) nameValuePairs.add(new BasicNameValuePair("aid", android_id));
		else nameValuePairs.add(new BasicNameValuePair("aid", "emptyfuck"));
		nameValuePairs.add(new BasicNameValuePair("game","vega"));
		nameValuePairs.add(new BasicNameValuePair("rev",REVISION)); }

	/**
	 * Hands the nickname, device model and hashed id to native code; it runs when native code
	 * sends code 672.
	 */
	public void Game_SystemStart() {
		setNativeVariable("NickName", Nick);
		setNativeVariable("Model", android.os.Build.MODEL);
		setNativeVariable("AndroidId", android_id);
	}

	/**
	 * Needs settings and display set, which onCreate does before creating Stats. The counter is
	 * read before onCreate commits its increment, so the first launch reports 0 runs.
	 */
	synchronized public void postAddUserInfo() {
	    int runs = settings.getInt(CFG_COUNTER, 0);
	    nameValuePairs.add(new BasicNameValuePair("runs",""+runs));

		nameValuePairs.add(new BasicNameValuePair("n",Nick));
		nameValuePairs.add(new BasicNameValuePair("mem",""+getMaxMemory()));
		nameValuePairs.add(new BasicNameValuePair("sdk",""+android.os.Build.VERSION.SDK_INT));		// Int
		nameValuePairs.add(new BasicNameValuePair("rel",""+android.os.Build.VERSION.RELEASE));		// String
		nameValuePairs.add(new BasicNameValuePair("loc",""+Locale.getDefault().toString()));
		nameValuePairs.add(new BasicNameValuePair("mod",""+android.os.Build.MODEL));		// String
		nameValuePairs.add(new BasicNameValuePair("mf",""+android.os.Build.MANUFACTURER));	  // String
		nameValuePairs.add(new BasicNameValuePair("br",""+android.os.Build.BRAND));	  // String
		nameValuePairs.add(new BasicNameValuePair("pr",""+android.os.Build.PRODUCT));	  // String
		float density = getResources().getDisplayMetrics().density;
		nameValuePairs.add(new BasicNameValuePair("hr",""+density));
		nameValuePairs.add(new BasicNameValuePair("ogl","test"));
		nameValuePairs.add(new BasicNameValuePair("dw",""+display.getWidth()));
		nameValuePairs.add(new BasicNameValuePair("dh",""+display.getHeight()));
	}

	/**
	 * Assigns a new list rather than clearing the old one, so a batch already placed on
	 * MessagesQueue is left intact.
	 */
	public static void postCreate() {
		nameValuePairs = new ArrayList<NameValuePair>(2);
		setHeaders(nameValuePairs);
	}

	/**
	 * Appends to whichever batch is current; postFlush decides when it is queued.
	 */
	public void postAdd(String id, String data) { synchronized(this) { nameValuePairs.add(new BasicNameValuePair(id, data)); } }

	/**
	 * Each element is one batch, a List<NameValuePair>, and is posted as one request in arrival
	 * order.
	 */
	Vector MessagesQueue = new Vector();
	synchronized public void postFlush() {
		// Queues the batch only when it has a size other than 0 or 2, then starts a fresh batch
		// that already holds the headers.
		if(nameValuePairs!=null&&nameValuePairs.size()!=0&&nameValuePairs.size() != 2) {
			synchronized(MessagesQueue) { bSendData = true; MessagesQueue.add(nameValuePairs); }
			postCreate(); // clears nameValuePairs
			if(threadStats!=null)
				synchronized(threadStats) {
					threadStats.notify();
				}
		}
	}

	/**
	 * Runs on the Stats thread: it removes the oldest batch, posts it as a UTF-8 form and logs any
	 * non-empty reply. The batch is removed before sending, so a network error drops it.
	 */
	public void postData() {
		try {
			if (bSendData) {
			List<NameValuePair> Pairs = null;

			synchronized(MessagesQueue) {
				// Returns without clearing bSendData.
				if(MessagesQueue.size()==0) return;
				Pairs = (List<NameValuePair>)MessagesQueue.elementAt(0);
				MessagesQueue.remove(0);
				// Clearing the flag only when the queue becomes empty lets run keep its 100 ms
				// pace while batches remain.
				if (MessagesQueue.size()==0) bSendData = false;
			}
			httppost.setEntity(new UrlEncodedFormEntity(Pairs,"UTF-8"));
			HttpResponse response = httpclient.execute(httppost);

			// read
			InputStream is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(20);
			int current = 0;
			while((current = bis.read()) != -1){
				baf.append((byte)current); }
			// Decodes the reply with the platform default charset.
			String text = new String(baf.toByteArray());
			if (text.length()>0) println(" Msg [" + text + "]");
		}
		} catch (ClientProtocolException e2) { }
		catch (IOException e2) { }
	}

	/**
	 * Ids passed to showDialog; the platform creates a managed dialog once per id, through
	 * onCreateDialog below, and then reuses it.
	 */
	public final static int DIALOG_FEEDBACK = 1;
	public final static int DIALOG_VOTE = 2;

	/**
	 * Returns an empty string before onCreate has stored the resources.
	 */
	public static String getLocalisedText(int res) { return (myResources==null)?"":myResources.getText(res).toString(); }

	//: Dialog
	@Override protected Dialog onCreateDialog(int id) { return onCreateDialog(this,id); }

	/**
	 * Opens this package's store page; RESULT_UPVOTE comes back as the request code, which
	 * onActivityResult does not act on.
	 */
	public void startMarket() {
		println(" startMarket market://details?id=" + getPackageName());
		Intent marketIntent = new Intent("android.intent.action.VIEW",
				Uri.parse("market://details?id=" + getPackageName()));
		startActivityForResult(marketIntent, RESULT_UPVOTE); }

	/**
	 * Builds the vote or feedback dialog and returns null for any other id. Both queue the trimmed
	 * text under "feedback", even when it is empty, and flush it at once; vote then also opens the
	 * store page.
	 */
	public Dialog onCreateDialog(Context context, int id) {
		Dialog dialog = null;

		if (id==DIALOG_VOTE) {
			final EditText input = new EditText(context);
			dialog =
				new AlertDialog.Builder(context).setTitle(R.string.vote_title)
				.setMessage(R.string.vote_message)
				.setView(input)
				.setPositiveButton(R.string.vote_send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString().trim();
						postAdd("feedback",value);
						postFlush();
						startMarket();
						Toast toast = Toast.makeText(getApplicationContext(), getLocalisedText(R.string.vote_end), Toast.LENGTH_SHORT); toast.show(); }  })
				.setNegativeButton(R.string.vote_meh,
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							Toast toast = Toast.makeText(getApplicationContext(), getLocalisedText(R.string.vote_end), Toast.LENGTH_SHORT); toast.show(); }}).create();
		}
		else {
		if (id==DIALOG_FEEDBACK) {
			final EditText input = new EditText(context);
			dialog =
				new AlertDialog.Builder(context).setTitle(R.string.feedback_title)
				.setMessage(R.string.feedback_message)
				.setView(input)
				.setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString().trim();
						postAdd("feedback",value);
						postFlush();
						Toast toast = Toast.makeText(getApplicationContext(), getLocalisedText(R.string.thanks_feedback), Toast.LENGTH_SHORT); toast.show(); }  })
				.setNegativeButton(R.string.feedback_meh,
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } }).create(); }
		} return dialog; }

	/**
	 * Set by the loading advert and by onResume; its task runs on a timer thread and starts the
	 * game through handler.
	 */
	Timer myAdvertTimer = null;

	/**
	 * cancel drops the pending task, so a cancelled wait never starts the game.
	 */
	public void disableAdTimer() {
		if (myAdvertTimer==null) return;
		myAdvertTimer.cancel();
		myAdvertTimer = null;
	}

	/**
	 * Records in onPause whether the loading-advert wait was still running, so onResume can start
	 * it again.
	 */
	boolean bAdvertPaused = false;
	/**
	 * Cancelling the timer here keeps the game from being started by the timer while paused;
	 * onResume starts the wait again while the game has not started.
	 */
	@Override protected void onPause() { println(" onPause "); bAdvertPaused = (myAdvertTimer!=null); disableAdTimer(); super.onPause();
		if (mGLView!=null)	{ mGLView.onPause(); } }

	/**
	 * Starts the full 15-second wait again, not just what was left of it, and only when a wait was
	 * pending at pause and the game view does not exist yet.
	 */
	@Override protected void onResume() { println(" onResume "); super.onResume();
		if (mGLView!=null)	{ mGLView.onResume(); }
		if (bAdvertPaused&&mGLView==null) {
			bAdvertPaused = false;
			myAdvertTimer = new Timer();
			myAdvertTimer.schedule(new TimerTask() {
				public void run() {
					trackgame("load_adv_timer_end");
					handler.sendEmptyMessage(HANDLER_START_GAME);
					myAdvertTimer = null;
				}
			}, 15000); }
		}

	static public boolean g_bAdvertShow = false;
	static public boolean g_bAdvertBanner = false;

	/**
	 * Shows a medium-rectangle advert in the loading layout before the game. Dismissing it or
	 * failing to load starts the game, and receiving one starts the 15-second wait; present and
	 * leave only cancel that wait.
	 */
	public void showAdLoading() {
		if (m_bDisableAds) return;
		// Drops the reference without cancelling, so disableAdTimer has no timer to stop until
		// onReceiveAd creates one.
		myAdvertTimer = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			advert_free();

			AdSize mySize = AdSize.IAB_MRECT;
			adView = new AdView(this,mySize,VegaConfig.g_strPublisherId);

			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
			if(layout==null) { println(" Ad not found "); return; }
			layout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
			adView.setAdListener(new AdListener() {
				private void runThreadLoader() {
					// Posts to the handler created on the main thread, so startGameSystem runs
					// there and not on the SDK or timer thread.
					Message msg = new Message();
					msg.what = HANDLER_START_GAME;
					msg.obj = null;
					handler.sendMessage(msg); }

				public void onDismissScreen(Ad arg0) {
					println(" onDismissScreen ");
					trackgame("load_adv_dismiss");
					m_bDisableAds = true;
					disableAdTimer();
					advert_free();
					runThreadLoader(); }
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					// The game starts first; NO_FILL then only sets g_bAdvertBanner.
					runThreadLoader();
					trackgame("load_adv_empty " + arg1);
					if (arg1!=null&&arg1==AdRequest.ErrorCode.NO_FILL) { g_bAdvertBanner = true; }
					else { println(" onFailedToReceiveAd " + arg1); } }
				public void onLeaveApplication(Ad arg0) {
					println(" onLeaveApplication ");
					trackgame("load_adv_click");
					m_bDisableAds = true;
					disableAdTimer();
				}
				public void onPresentScreen(Ad arg0) {
					println(" onPresentScreen ");
					trackgame("load_adv_present");
					disableAdTimer(); }
				public void onReceiveAd(Ad arg0) {
					TextView t;
					// myAdText lives in the menu_text layout that onCreate set before calling this
					// method.
					t = (TextView)findViewById(R.id.myAdText);
					t.setText("Please, click on the sponsor or wait!");
					trackgame("load_adv_stop");
					g_bAdvertShow = true;
					// The game starts 15000 ms after an advert arrives unless the timer is
					// cancelled first by present or leave; a pause starts the wait again on resume.
					int iWaitingTime = 15000;  // 15 sec
					myAdvertTimer = new Timer();
					myAdvertTimer.schedule(new TimerTask() {
						public void run() {
							trackgame("load_adv_timer_end");
							runThreadLoader();
							myAdvertTimer = null;
						}
					}, iWaitingTime); } });
				}
		}

	/**
	 * Implemented in one of the native libraries loaded by the static block.
	 */
	public native void setCacheFolder(String folder);

	/**
	 * The order matters: handler exists before anything can post to it; settings and display are
	 * set before Stats, whose constructor reads them; MyGame is set before the thread starts, so
	 * its loop keeps running.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		println("--------------------  JAVA START -------------------- ");
		super.onCreate(savedInstanceState);

		// starts the game when the loading advert is done
		handler = new Handler() { @Override
		public void handleMessage(android.os.Message msg) {
			// process incoming messages here
			switch (msg.what) {
				// handler was created on the main thread, so this runs on the main looper whether
				// the message came from an ad callback or a timer.
				case HANDLER_START_GAME: { startGameSystem(); break; }
				default: break;
			}
		}
		};



		// Reads the account name before the Stats constructor reports it under "n".
		Nick = getUsername();
		myResources = getResources();
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		long installDate = settings.getLong(CFG_INSTALL_DATE, 0L);
	    int runs = settings.getInt(CFG_COUNTER, 0);
		editor = settings.edit();
		// On the first launch the install date is taken now; it is stored when editor.commit runs
		// below.
		if (runs == 0) {
			installDate = System.currentTimeMillis();
		    editor.putLong(CFG_INSTALL_DATE, installDate);
		}

		// Because the first launch sets installDate, hashing is skipped only on a later launch
		// that has no stored date and a non-null id. The hash input is the id, an underscore and
		// the date in milliseconds, and a null id is first replaced with an empty string.
		if (installDate!=0||android_id==null)
		try {
			if (android_id==null) android_id = "";
			String b = android_id + "_" + installDate;
			String Hash = MD5(b);
			if (Hash!=null) android_id = Hash; }
		catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
		catch (UnsupportedEncodingException e) { e.printStackTrace(); }

		MyGame = this;
		threadStats = new Stats();
		threadStats.start();
		// Incremented only after the Stats constructor has read the old value.
		editor.putInt(CFG_COUNTER, runs + 1);
		editor.putLong(CFG_LAST_LOAD, System.currentTimeMillis());
		editor.commit();

		tracker = GoogleAnalyticsTracker.getInstance();
		// The second argument sets the tracker's dispatch period, 30 seconds.
		tracker.start("UA-XXXXXXXX-X", 30, this);
		trackgame("start");

		String packageName = getApplication().getPackageName();
		super.setPackageName(packageName);
		mGLView = null;

		// after a few runs a big advert is shown before the game starts
		int advertclick = settings.getInt(CFG_ADVERT_BIG, 0);
		editor.putInt(CFG_ADVERT_BIG, advertclick + 1);
		editor.commit();
		// The counter is read before its increment, so launches 1 to 6 see 0 to 5 and start
		// directly; from the seventh launch on, the loading advert comes first.
		if (advertclick > 5) {
			setContentView(R.layout.menu_text);
			showAdLoading();
		} else {
			startGameSystem();
		}

	}

	/**
	 * Sends every key except Menu to the game view once it exists; the Menu key, and any key
	 * before the game starts, goes to the activity so the options menu still opens.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		println(" KEY DOWN ");
		Log.d( "Vega", "On key down");
        if (keyCode!=KeyEvent.KEYCODE_MENU) {
        	println(" KEY DOWN Hack ");
        	if (mGLView!=null)
        	{   Log.d( "Vega", "On key down");	return mGLView.onKeyDown(keyCode, event); }
    	}
		return super.onKeyDown(keyCode, event);
	}

	public String getUsername(){
	  try { AccountManager manager = AccountManager.get(this);
	  Account[] accounts = manager.getAccountsByType("com.google");
	  List<String> possibleEmails = new LinkedList<String>();

	  for (Account account : accounts) { possibleEmails.add(account.name); }

	  if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
	      String email = possibleEmails.get(0);
	      String[] parts = email.split("@");
	      if(parts.length > 0 && parts[0].length() > 0) return parts[0]; else return "+"; }
	  else return "*"; }
	  catch (Exception e) { postCrash(e); }
	  return "-"; }

	//:
	//: ALL GAME
	//:

	static private Handler handler;

	/**
	 * Replaces whatever is on screen, the loading advert included, with the game layout, shows the
	 * banner and keeps a reference to the GL view, which onPause, onResume and onKeyDown then use.
	 */
	void startGameSystem() {
		if (g_bWaitingFeint) { println(" startGameSystem Waiting for shitty faint dialog "); return; }

		setContentView(R.layout.game_demo);

		float density = getResources().getDisplayMetrics().density;
		boolean bPortaitWindow = true;
		bPortaitWindow = (display.getWidth()>=480&&display.getHeight()>=480&&density<1.0);

		// Runs before mGLView is assigned; the banner needs only linearLayoutAd from game_demo.
		showAd();

		// mainView -> gameView
		mGLView = (Cocos2dxGLSurfaceView)findViewById(R.id.game_gl_surfaceview);
		// The view has no size until it is laid out, so the posted runnable reads it afterwards
		// and stores it in the screenHeight and screenWidth fields this class inherits.
		mGLView.post(new Runnable() {
			public void run() {
				screenHeight = mGLView.getHeight();
				screenWidth = mGLView.getWidth(); }
        });
}
}

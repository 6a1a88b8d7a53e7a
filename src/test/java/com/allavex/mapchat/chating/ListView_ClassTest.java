/*
 * Robolectric tests of the ListView_Class chat screen against a local ChatServer on a free port.
 * Each test stores the server URL and own id 7 in default preferences, plants a GPS fix, then
 * opens chat 1 with friend 8 through intent extras. Replies arrive off the main thread, so waitFor
 * polls while draining the main looper. The map is checked through the GoogleMap's markers and
 * camera fields.
 */
package com.allavex.mapchat.chating;

import static com.allavex.mapchat.ScalingUtilities.ScalingLogic.CROP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;
import com.allavex.mapchat.R;
import com.allavex.mapchat.ScalingUtilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListView_ClassTest {
	Context app = RuntimeEnvironment.getApplication();
	ChatServer server;
	String url;

	@Before
	public void setUp() throws Exception {
		server = new ChatServer(0, new File("src/test/resources")); // serves friend.png, a blue picture
		// Port 0 let the system pick a free one, read back here.
		url = "http://127.0.0.1:" + server.getPort();
		// Own id 7 here is the uid the send test expects the server to receive.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", url).putString("id", "7").commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.1);
		location.setLongitude(11.5);
		// GPSTracker prefers this GPS fix, so 48.1 and 11.5 are what the send test expects as lati
		// and longi.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setup runs create, start, resume and visible, so the screen is in front and its first load
	 * has begun.
	 */
	ActivityController<ListView_Class> start() {
		Intent intent = new Intent(app, ListView_Class.class)
				.putExtra("CHAT_ID", "1").putExtra("IMAGE_URL", url + "/friend.png").putExtra("NAME_URL", "Ann")
				.putExtra("FRIEND_ID", "8").putExtra("LATI", "48.85").putExtra("LONGI", "2.35");
		return Robolectric.buildActivity(ListView_Class.class, intent).setup();
	}

	/**
	 * Fakes a stored message in chat 1 at 10:00; sender 8 is the friend, 7 the user.
	 */
	void store(String message, String sender) {
		server.messages.add(Map.of("id", "1", "chat_id", "1", "message", message, "time", "10:00", "sender", sender));
	}

	/**
	 * Builds the adapter's view for one row and joins its message and time texts; friend and own
	 * rows use different view ids.
	 */
	String row(ListView_Class activity, int position, int messageId, int timeId) {
		View row = activity.list_chatview.getAdapter().getView(position, null, activity.list_chatview);
		return ((TextView) row.findViewById(messageId)).getText() + " " + ((TextView) row.findViewById(timeId)).getText();
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), running queued main-thread work after each
	 * sleep; fails if the condition never holds.
	 */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void opensTheConversation() throws Exception {
		store("Hi", "8");
		store("Hello", "7");
		ListView_Class activity = start().get();
		waitFor(() -> activity.list_chatview.getCount() == 2);
		// Sender 8 uses the others' row ids, sender 7 the self row ids.
		assertEquals("Hi 10:00", row(activity, 0, R.id.message_Chat, R.id.textView_timeChatOthers));
		assertEquals("Hello 10:00", row(activity, 1, R.id.message_ChatSelf, R.id.textView_timeChatSelf));
	}

	@Test
	public void sendsAMessageButNotABlankOneAndToastsAFailedReply() throws Exception {
		ListView_Class activity = start().get();
		// The blank message must not be posted: the server gets only one below.
		activity.messageInput.setText(" ");
		activity.sendButton.performClick();
		activity.messageInput.setText("On my way");
		activity.sendButton.performClick();
		// Without idling the looper, the adapter's count must still equal messageList's size.
		Thread.sleep(500);
		assertEquals(activity.list_chatview.getCount(), activity.messageList.size());
		waitFor(() -> activity.messageInput.length() == 0 && activity.list_chatview.getCount() == 1);
		Map<String, String> sent = server.messages.get(0);
		// The first pair 7 and 8 gets chat_id 1 on the server; uid comes from preferences, fid
		// from the extra.
		assertEquals("1 1 7 8 48.1 11.5 On my way", server.messages.size() + " " + sent.get("chat_id") + " " + sent.get("uid")
				+ " " + sent.get("fid") + " " + sent.get("lati") + " " + sent.get("longi") + " " + sent.get("message"));
		// The time is the server's clock, so only the text is checked.
		assertTrue(row(activity, 0, R.id.message_ChatSelf, R.id.textView_timeChatSelf).startsWith("On my way "));
		// Nothing listens on port 1, so this send fails and must toast.
		activity.pref.edit().putString("server", "http://127.0.0.1:1").commit();
		activity.messageInput.setText("Again");
		activity.sendButton.performClick();
		waitFor(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aBroadcastReloadsTheConversationWhileInFront() throws Exception {
		store("Hi", "8");
		ActivityController<ListView_Class> controller = start();
		ListView view = controller.get().list_chatview;
		waitFor(() -> view.getCount() == 1);
		// chating is true while the screen is resumed and false after pause.
		assertTrue(ListView_Class.chating);
		store("Are you there?", "8");
		// RECEIVED makes the screen reload the conversation from the server.
		app.sendBroadcast(new Intent(ListView_Class.RECEIVED));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500); // the reply is in: the list changes on the main thread alone
		assertEquals(view.getCount(), controller.get().messageList.size());
		waitFor(() -> view.getCount() == 2);
		controller.pause();
		assertFalse(ListView_Class.chating);
	}

	@Test
	public void showsTheFriendOnTheMap() throws Exception {
		GoogleMap map = start().get().googleMap;
		waitFor(() -> map.markers.size() == 1);
		Bitmap pin = BitmapFactory.decodeResource(app.getResources(), R.drawable.custom_map_icon);
		Bitmap icon = map.markers.get(0).options.icon.bitmap; // the picture on the pin
		// The icon takes the custom_map_icon drawable's size, with the friend's picture inside.
		assertEquals(pin.getWidth() + "x" + pin.getHeight(), icon.getWidth() + "x" + icon.getHeight());
		assertEquals(Color.BLUE, icon.getPixel(56, 55)); // the picture's centre
		assertNotEquals(Color.BLUE, icon.getPixel(6, 5)); // its corner, cut round
		// The marker sits at the LATI and LONGI extras with its info window shown; the camera goes
		// there at zoom 10.
		LatLng at = map.markers.get(0).options.position;
		assertEquals("48.85 2.35 true", at.latitude + " " + at.longitude + " " + map.markers.get(0).infoWindowShown);
		assertEquals("48.85 2.35 10.0", map.camera.target.latitude + " " + map.camera.target.longitude + " " + map.camera.zoom);
	}

	@Test
	public void offlineItToastsAndSendsNothing() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ListView_Class activity = start().get();
		// Offline start toasts; a send then toasts instead of posting.
		assertEquals("Internet Connection Not Available", ShadowToast.getTextOfLatestToast());
		activity.messageInput.setText("Hi");
		activity.sendButton.performClick();
		assertEquals("Connect to Internet", ShadowToast.getTextOfLatestToast());
		activity.finish(); // the picture's callback is skipped then
	}

	@Test
	public void tappingTheMapIconClosesTheScreen() {
		ListView_Class activity = start().get();
		// The map icon finishes the screen.
		activity.findViewById(R.id.map_icon).performClick();
		assertTrue(activity.isFinishing());
	}

	// CROP keeps the centred part: the green square of a wide and of a tall picture
	@Test
	public void cropKeepsTheCentredPart() {
		for (String picture : new String[] {"wide", "tall"}) {
			Bitmap source = BitmapFactory.decodeStream(getClass().getResourceAsStream("/" + picture + ".png"));
			Bitmap scaled = ScalingUtilities.createScaledBitmap(source, 10, 10, CROP);
			assertEquals("10x10", scaled.getWidth() + "x" + scaled.getHeight());
			// All four edge midpoints must be green: the crop kept only the square, trimming both
			// margins of either shape.
			for (int[] edge : new int[][] {{0, 5}, {9, 5}, {5, 0}, {5, 9}}) {
				assertEquals(Color.GREEN, scaled.getPixel(edge[0], edge[1]));
			}
		}
	}
}

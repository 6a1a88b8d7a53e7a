package com.allavex.mapchat.chating;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import chatserver.ChatServer;
import com.allavex.mapchat.R;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListView_ClassTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ChatServer server;
	String url;

	@Before
	public void setUp() throws Exception {
		// the friend's picture, served by the chat server stand-in
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(folder.newFile("friend.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server = new ChatServer(0, folder.getRoot());
		url = "http://127.0.0.1:" + server.getPort();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server", url).putString("id", "7").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	ListView_Class start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListView_Class.class)
				.putExtra("CHAT_ID", "1").putExtra("IMAGE_URL", url + "/friend.png").putExtra("NAME_URL", "Ann")
				.putExtra("FRIEND_ID", "8").putExtra("LATI", "48.85").putExtra("LONGI", "2.35");
		return Robolectric.buildActivity(ListView_Class.class, intent).setup().get();
	}

	@Test
	public void tappingTheMapIconClosesTheScreen() {
		ListView_Class activity = start();
		activity.findViewById(R.id.map_icon).performClick();
		assertTrue(activity.isFinishing());
	}
}

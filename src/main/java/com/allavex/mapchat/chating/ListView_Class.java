/*
 * Shows one chat conversation next to a map. On creation it reads the chat id, friend id, avatar
 * URL and coordinates from the launching intent. It then downloads the avatar, builds a round
 * marker at those coordinates and loads the message history from the server. PreviousChatTask
 * replaces the shared messageList with the server's copy, and ChatAdapter renders it with a self
 * or other layout for each message. SendMessageTask posts the typed text with the device location,
 * shows it at once in the list and then triggers a full reload. While the screen is in the
 * foreground, a broadcast with the RECEIVED action also triggers a reload.
 */
package com.allavex.mapchat.chating;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allavex.mapchat.ConnectivityDetector;
import com.allavex.mapchat.GPSTracker;
import com.allavex.mapchat.ImageLoader;
import com.allavex.mapchat.R;
import com.allavex.mapchat.ScalingUtilities;
import com.allavex.mapchat.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListView_Class extends Activity{
	String chat_id;
	String image;
	String name;
	/**
	 * Static, so the friend id from the latest onCreate is what SendMessageTask posts, and each
	 * new launch overwrites it.
	 */
	public static String freiend_idChat;
	
	ImageLoader loader;
	ImageView map_icon;
	EditText messageInput;
	Button sendButton;
	/**
	 * Shared by the adapter and both tasks; it is only changed on the UI thread, in onPostExecute
	 * or through runOnUiThread.
	 */
	ArrayList<Chat_Message>messageList;
	ListView list_chatview;
	ChatAdapter chat_adapter;
	SharedPreferences pref;
	ConnectivityDetector detectConn;
	GPSTracker tracker;
	Location location;
	/**
	 * True only between onResume and onPause; being static, it reflects whichever instance changed
	 * it last.
	 */
	public static boolean chating = false;
	
	GoogleMap googleMap;
	/**
	 * Kept as the intent's strings and parsed with Double.parseDouble only when the avatar
	 * callback runs, so a missing or non-numeric value makes that callback throw.
	 */
	String lati , longi;
	
	BroadcastReceiver receiver;
	/**
	 * Action that, while the receiver is registered, makes the screen reload the whole
	 * conversation.
	 */
	public static final String RECEIVED = "Message.intent.MAIN";
	Dialog progressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chatview);
		map_icon = findViewById(R.id.map_icon);
		
		map_icon.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view){
				finish();
				
			}
		});
		loader = new ImageLoader(this);
		tracker = new GPSTracker(this);
		// Read once here and reused for every message sent from this screen; it is not refreshed
		// later.
		location = tracker.getLocation();

		
		Bundle bundle = getIntent().getExtras() ;
		// getExtras is used without a null check, so the activity must be started with these
		// extras.
		chat_id = bundle.getString("CHAT_ID");
		image = bundle.getString("IMAGE_URL");
		name = bundle.getString("NAME_URL");
		freiend_idChat = bundle.getString("FRIEND_ID");
		lati = bundle.getString("LATI");
		longi = bundle.getString("LONGI");
		
		detectConn = new ConnectivityDetector(this);
		
		// Runs before the avatar request below, because that request's callback draws on
		// googleMap.
		initializeMap();
		
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		chat_adapter = new ChatAdapter();
		messageList = new ArrayList<>();
		
		
		messageInput = findViewById(R.id.messageInput);
		sendButton = findViewById(R.id.sendButton);
		list_chatview = findViewById(R.id.list_chatview);
	
		sendButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				if(detectConn.isConnectingToInternet()){
					hideKeyBoard(view);
					// Text that is empty or only whitespace is ignored, but the untrimmed text is
					// what gets sent.
					if(!TextUtils.isEmpty(messageInput.getText().toString().trim())){
						
						new SendMessageTask().execute(messageInput.getText().toString());
					}
				}else{
					Toast.makeText(ListView_Class.this, "Connect to Internet", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progress_dialog_view);
		progressDialog.setCancelable(false);
		
		
		// Reload the conversation whenever a new message broadcast arrives
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new PreviousChatTask().execute();
			}
		};
		
		list_chatview.setAdapter(chat_adapter);
		// Builds the marker icon: the avatar is cut to 102x102, cropped to a circle, drawn onto
		// custom_map_icon at offset (5,4), then placed at the friend's position with the camera
		// zoomed to level 10.
		AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {
			@Override
			public void callback(String url, Bitmap bm, AjaxStatus status) {
				googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(lati) , Double.parseDouble(longi)))
						.icon(BitmapDescriptorFactory.fromBitmap(overlay(BitmapFactory.decodeResource(getResources(), R.drawable.custom_map_icon),
								getCroppedBitmap(resizeImage(bm, 102, 102))))))
						.showInfoWindow();
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lati) , Double.parseDouble(longi)),10));
			}
		};
		AQuery aq = new AQuery(this);
		aq.ajax(image, Bitmap.class, 0, cb);
		
		// First load of the history; later loads come from the receiver and from each successful
		// send.
		new PreviousChatTask().execute();
		
		
		
	}

	public void hideKeyBoard(View view){
		Log.i("Tag", "Hide");
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The clicked button's window token is used; it belongs to the same window as the input
		// field, so the keyboard is hidden.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		chating = true;
		// Paired with unregisterReceiver in onPause, so every registration is matched by exactly
		// one unregistration.
		this.registerReceiver(receiver, new IntentFilter(RECEIVED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		chating = false;
		this.unregisterReceiver(receiver);
	}

	protected void initializeMap() {
		if(Utility.isInterNetAvailable(ListView_Class.this)) {
			try {
				// Loading map
				if (googleMap == null) {
					// Fetched only once; if the lookup throws, or no internet was found above,
					// googleMap stays null and the exception is only printed.
					googleMap = ((MapFragment) getFragmentManager().findFragmentById(
							R.id.map)).getMap();

				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else {
			Toast.makeText(ListView_Class.this, "Internet Connection Not Available", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Crops to fill the target box, then scales to exactly dstWidth by dstHeight. The input bm is
	 * recycled, so callers must not use it afterwards.
	 */
	public Bitmap resizeImage(Bitmap bm, int dstWidth, int dstHeight){
		Bitmap unscaledBitmap = ScalingUtilities.decodeBitmap(bm, dstWidth,dstHeight, ScalingUtilities.ScalingLogic.CROP);
		Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, dstWidth,dstHeight, ScalingUtilities.ScalingLogic.CROP);
		bm.recycle();
		return scaledBitmap;
	}
	
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
		// The result takes bmp1's size and config, so any part of bmp2 that falls outside bmp1 is
		// clipped.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		// bmp2 is drawn 5 pixels right and 4 pixels down from the top-left corner of bmp1.
		canvas.drawBitmap(bmp2, 5, 4, null);
		return bmOverlay;
	}
	
	public Bitmap getCroppedBitmap(Bitmap bitmap){
		// ARGB_8888 is used so the corners outside the circle can be transparent whatever the
		// source config is.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// Centre and radius use integer division: a 102x102 bitmap gets centre (51,51) and radius
		// 51, so the circle touches all four edges.
		canvas.drawCircle(bitmap.getWidth() / 2,  bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
		// With SRC_IN the bitmap is kept only where the circle left alpha, so only the grey's full
		// alpha matters, not its colour.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);	
		return output;
	}
	
	/**
	 * Fetches the full message list for chat_id and, on success, swaps it into messageList. A
	 * fresh instance is created for every load, so list starts empty each time.
	 */
	class PreviousChatTask extends AsyncTask<String, Void, String>{
		/**
		 * Returned unchanged when the request or parsing throws, so the UI then shows this text in
		 * a toast.
		 */
		String message = "Network Error";
		ArrayList<Chat_Message> list = new ArrayList<>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... str) {
			HttpClient httpclient = new DefaultHttpClient();
			// The base URL comes from the "server" preference, with a fixed fallback; the key
			// query parameter selects the messages action.
			HttpPost httppost = new HttpPost(pref.getString("server", "http://203.0.113.18") + "/api/chat.php?key=messages");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("chat_id", chat_id));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (response != null) {
					String Response = EntityUtils.toString(resEntity);
					Log.i("Chat", "Response string" + Response);
					JSONObject obj = new JSONObject(Response);
					// Any value other than "success", such as a server error text, is shown to the
					// user as a toast in onPostExecute.
					message = obj.getString("response");
					if(message.equals("success")){
						JSONArray listArray = obj.getJSONArray("list");
						for(int i=0; i<listArray.length(); i++){
							JSONObject jObj = listArray.getJSONObject(i);
							Chat_Message chat_message = new Chat_Message();
							chat_message.setId(jObj.getString("id"));
							chat_message.setChat_id(jObj.getString("chat_id"));
							chat_message.setMessage(jObj.getString("message"));
							chat_message.setTime(jObj.getString("time"));
							chat_message.setSender(jObj.getString("sender"));
							
							list.add(chat_message);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return message;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("success")){
				// On success the whole list is replaced rather than merged, which also drops the
				// local copy that SendMessageTask added.
				if(messageList.size() > 0){
					messageList.clear();
				}
				messageList.addAll(list);
			}else{
				Toast.makeText(ListView_Class.this, result, Toast.LENGTH_LONG).show();
			}
			chat_adapter.notifyDataSetChanged();
			// Passes the count, one past the last index, so the list is aimed at the newest
			// message.
			list_chatview.setSelection(chat_adapter.getCount());
		}
	}
	
	/**
	 * Posts one message, with the sender id, friend id and current coordinates, to the add_message
	 * action. On success it adds a local copy at once and then starts a full reload.
	 */
	class SendMessageTask extends AsyncTask<String, Void, String>{
		String message = "Network Error";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... str) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(pref.getString("server", "http://203.0.113.18") + "/api/chat.php?key=add_message");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The same " " default is used by the adapter, so a missing stored id still leads
				// to the self layout for local copies.
				nameValuePairs.add(new BasicNameValuePair("uid", pref.getString("id", " ")));
				nameValuePairs.add(new BasicNameValuePair("fid", freiend_idChat));
				// Uses the location taken in onCreate; any exception here, a null location
				// included, leaves message as "Network Error".
				nameValuePairs.add(new BasicNameValuePair("lati", ""+location.getLatitude()));
				nameValuePairs.add(new BasicNameValuePair("longi", ""+location.getLongitude()));
				nameValuePairs.add(new BasicNameValuePair("message", str[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (response != null) {
					String Response = EntityUtils.toString(resEntity);
					Log.i("Chat", "Response string" + Response);
					JSONObject obj = new JSONObject(Response);
					message = obj.getString("response");
					if(message.equals("success")){
						Chat_Message chat_message = new Chat_Message();
						// Placeholder id and the "Just Now" time are only visible until the reload
						// in onPostExecute replaces this entry with the server's copy.
						chat_message.setId("");
						chat_message.setChat_id(chat_id);
						chat_message.setMessage(str[0]);
						chat_message.setTime("Just Now");
						chat_message.setSender(pref.getString("id", " "));
						
						// doInBackground runs off the UI thread, so the shared list and the
						// adapter are updated on the UI thread instead.
						runOnUiThread(new Runnable(){
							public void run(){
								messageList.add(chat_message);
								chat_adapter.notifyDataSetChanged();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return message;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null){
				if(result.equals("success")){
					messageInput.setText("");
					// The empty-string argument is not read by PreviousChatTask.doInBackground;
					// the reload is what brings back server ids and times.
					new PreviousChatTask().execute("");
				}else{
					Toast.makeText(ListView_Class.this, result, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	class ChatAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Compares the sender with the stored user id, falling back to " ", to choose between
			// the self and others layouts.
			if (messageList.get(position).getSender().equals(pref.getString("id", " "))) {
				// A new row is inflated on every call and the passed-in view is not reused,
				// because the two row layouts differ.
				view = getLayoutInflater().inflate(R.layout.chat_message_self, parent, false);
				TextView message = view.findViewById(R.id.message_ChatSelf);
				message.setText(messageList.get(position).getMessage());
				TextView time = view.findViewById(R.id.textView_timeChatSelf);
				time.setText(messageList.get(position).getTime());
			}else {
				view = getLayoutInflater().inflate(R.layout.chat_message_others, parent,false);
				TextView message = view.findViewById(R.id.message_Chat);
				message.setText(messageList.get(position).getMessage());
				TextView time = view.findViewById(R.id.textView_timeChatOthers);
				time.setText(messageList.get(position).getTime());
			}
			return view;
		}
		
	}
	
}

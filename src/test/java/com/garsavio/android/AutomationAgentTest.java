package com.garsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.RpcTestClient;
import com.garsavio.android.events2.EventDispatcher;
import com.garsavio.android.helpers.GestureGenerator;
import com.garsavio.android.webcache.JsEventHandler;
import com.garsavio.android.webcache.JsScriptBuilder;
import com.garsavio.android.webcache.WebViewWrapper;
import com.garsavio.util.ErrorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The agent hooked into an activity, driven over TCP on loopback as the test tool drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AutomationAgentTest
{
	/** An activity that hooks the agent in onResume, as an instrumented app does. */
	public static class OrderActivity extends Activity
	{
		TextView status;
		Button order;
		EditText note;
		int clicks;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			status = new TextView(this);
			status.setText("Ready");
			order = new Button(this);
			order.setText("Order");
			order.setOnClickListener(v -> {
				clicks++;
				status.setText("Ordered");
			});
			note = new EditText(this);
			layout.addView(status, new LinearLayout.LayoutParams(300, 60));
			layout.addView(order, new LinearLayout.LayoutParams(300, 100));
			layout.addView(note, new LinearLayout.LayoutParams(300, 100));
			setContentView(layout);
		}

		@Override
		protected void onResume()
		{
			super.onResume();
			GarsavioAndroidAutomation.Hook(this);
		}

		@Override
		protected void onPause()
		{
			super.onPause();
			GarsavioAndroidAutomation.UnHook(this);
		}
	}

	private final Runnable pump = () -> ShadowLooper.idleMainLooper();
	private ActivityController<OrderActivity> controller;
	private OrderActivity activity;
	private RpcTestClient tool;

	@Before
	public void hookAndConnect() throws Exception
	{
		controller = Robolectric.buildActivity(OrderActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		GarsavioAndroidAutomation.getRecorder().getEvents().clear();
		tool = RpcTestClient.connect(GarsavioAndroidAutomation.getInstance().getPort(), pump);
	}

	@After
	public void close() throws Exception
	{
		tool.close();
		controller.pause().stop().destroy();
	}

	private int activityId() throws Exception
	{
		List children = (List) tool.call("GetChilds", 0);
		assertEquals(1, children.size());
		Map activityProps = (Map) children.get(0);
		assertEquals("android.app.Activity", activityProps.get("Classname"));
		return (Integer) activityProps.get("Id");
	}

	private void collectIds(int id, List<Integer> into) throws Exception
	{
		into.add(id);
		for (Object child : (List) tool.call("GetChildrenIds", id))
			collectIds((Integer) child, into);
	}

	private int[] centerOf(View view)
	{
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return new int[] { loc[0] + view.getWidth() / 2, loc[1] + view.getHeight() / 2 };
	}

	@Test
	public void answersTheElementTreeAndProperties() throws Exception
	{
		assertEquals(Boolean.TRUE, tool.call("Syn"));

		List<Integer> ids = new ArrayList<Integer>();
		collectIds(activityId(), ids);
		int buttonId = activity.order.hashCode();
		assertTrue(ids.contains(buttonId));
		assertTrue(ids.contains(activity.note.hashCode()));

		Map props = (Map) tool.call("GetProperties", buttonId, false);
		assertEquals("Order", props.get("Text"));
		assertEquals(Button.class.getName(), props.get("Classname"));
		assertEquals(100, props.get("Height"));

		int[] center = centerOf(activity.order);
		Map found = (Map) tool.call("FindFromPoint", center[0], center[1]);
		assertEquals(buttonId, found.get("Id"));
	}

	@Test
	public void replaysClicksAndKeys() throws Exception
	{
		tool.call("GetChildrenIds", activityId());
		assertNull(tool.call("ReplayClick", activity.order.hashCode(), "Center", false));
		long end = System.currentTimeMillis() + 10000;
		while (activity.clicks == 0 && System.currentTimeMillis() < end)
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(1, activity.clicks);
		assertEquals("Ordered", activity.status.getText().toString());

		activity.note.requestFocus();
		tool.call("ReplayKeySequence", activity.note.hashCode(), "H");
		tool.call("ReplayKeySequence", activity.note.hashCode(), "I");
		end = System.currentTimeMillis() + 10000;
		while (activity.note.getText().length() < 2 && System.currentTimeMillis() < end)
			ShadowLooper.idleMainLooper();
		assertEquals("hi", activity.note.getText().toString());
	}

	@Test
	public void answersUnknownMethodsAndBadArguments() throws Exception
	{
		assertEquals("Unknown Method: OpenTheDoor", tool.call("OpenTheDoor"));

		String fault = tool.callRaw("GetProperties", "not an id", true);
		assertTrue(fault, fault.contains("<fault>"));
		assertTrue(fault, fault.contains("<member><name>faultCode</name><value><i4>1</i4></value></member>"));

		fault = tool.callRaw("ReplayKeySequence", activity.note.hashCode(), "NOSUCHKEY");
		assertTrue(fault, fault.contains("Unknown key KEYCODE_NOSUCHKEY"));
	}

	@Test
	public void utilActionsSwitchLoggingAndKeepTheStorageRoot() throws Exception
	{
		int id = activityId();
		tool.call("ReplayAction", id, "util", "enable_logging");
		assertTrue(ErrorLog.enabledLevels.contains(ErrorLog.LOG_LEVEL_1));
		tool.call("ReplayAction", id, "util", "disable_logging");
		assertTrue(ErrorLog.enabledLevels.isEmpty());

		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile() || photo.exists());
		tool.call("ReplayAction", id, "util", "delete_dir", "");
		assertTrue(photo.exists());
	}

	@Test
	public void returnsAScreenshotOfTheActivity() throws Exception
	{
		byte[] png = (byte[]) tool.call("GetScreenshot", activityId(), "png", 90);
		assertNotNull(png);
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		View decor = activity.getWindow().getDecorView();
		assertEquals(decor.getWidth(), image.getWidth());
		assertEquals(decor.getHeight(), image.getHeight());
	}

	@Test
	public void returnsAScreenshotWhileAnEmptyWindowShows() throws Exception
	{
		View empty = new View(activity);
		activity.getWindowManager().addView(empty, new WindowManager.LayoutParams(0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION, 0, android.graphics.PixelFormat.TRANSPARENT));
		ShadowLooper.idleMainLooper();
		byte[] png = (byte[]) tool.call("GetScreenshot", activityId(), "png", 90);
		activity.getWindowManager().removeViewImmediate(empty);
		assertNotNull(png);
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
	}

	@Test
	public void sendsTheUsersClickAsAnEventLine() throws Exception
	{
		int buttonId = activity.order.hashCode();
		// the tool reads the tree first, as it does before recording
		collectIds(activityId(), new ArrayList<Integer>());

		int[] center = centerOf(activity.order);
		View decor = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center[0], center[1], 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, center[0], center[1], 0));
		ShadowLooper.idleMainLooper();
		assertEquals(1, activity.clicks);

		String event = tool.nextEvent();
		assertTrue(event.startsWith("<event><name>EventClick</name>"));
		assertTrue(event.contains("<member><name>Element</name><value><i4>" + buttonId + "</i4></value></member>"));
		assertTrue(event.contains("<member><name>Location</name><value><string>Center</string></value></member>"));
		assertTrue(event.contains("<member><name>Tree</name><value><struct>"));
	}

	@Test
	public void recordsEachPressWhileTheViewsChange() throws Exception
	{
		collectIds(activityId(), new ArrayList<Integer>());
		int[] center = centerOf(activity.order);
		View decor = activity.getWindow().getDecorView();
		for (int press = 0; press < 2; press++)
		{
			long down = SystemClock.uptimeMillis();
			decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center[0], center[1], 0));
			// a new window shows while the finger is down; the second time it takes the touch
			EventDispatcher.fire(EventDispatcher.EVENT_VIEWS_CHANGED, null);
			int end = press == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL;
			decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, end, center[0], center[1], 0));
			ShadowLooper.idleMainLooper();
			String event = tool.nextEvent();
			while (!event.startsWith("<event><name>EventClick</name>"))
				event = tool.nextEvent();
			assertTrue(event.contains("<value><i4>" + activity.order.hashCode() + "</i4></value>"));
		}
	}

	private static int[] locationOf(String event)
	{
		String loc = event.replaceAll(".*<name>Location</name><value><string>([^<]*)</string>.*", "$1");
		String[] xy = loc.split(";");
		return new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
	}

	@Test
	public void recordsTheCornerOfASwipe() throws Exception
	{
		collectIds(activityId(), new ArrayList<Integer>());
		int[] center = centerOf(activity.order);
		View decor = activity.getWindow().getDecorView();
		// an L: right, then down; the up where the last move was
		int[][] path = { { 0, 0 }, { 20, 0 }, { 40, 0 }, { 40, 20 }, { 40, 40 }, { 40, 40 } };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < path.length; i++)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, center[0] + path[i][0], center[1] + path[i][1], 0));
		}
		ShadowLooper.idleMainLooper();

		List<String> recorded = new ArrayList<String>();
		int[] start = null;
		String event = "";
		while (!event.contains("<string>TouchEnd</string>"))
		{
			event = tool.nextEvent();
			if (!event.startsWith("<event><name>EventTouch</name>"))
				continue;
			int[] at = locationOf(event);
			if (start == null)
				start = at;
			recorded.add((at[0] - start[0]) + "," + (at[1] - start[1]));
		}
		// the straight point (20,0) goes, the corner (40,0) stays
		assertEquals(Arrays.asList("0,0", "40,0", "40,40", "40,40"), recorded);
	}

	@Test
	public void replaysTheMovesOfAnArcSwipe() throws Exception
	{
		final List<Integer> actions = new ArrayList<Integer>();
		activity.order.setOnTouchListener((v, e) -> {
			actions.add(e.getActionMasked());
			return false;
		});
		int[] center = centerOf(activity.order);
		GestureGenerator gestures = new GestureGenerator();
		gestures.injectEvents(gestures.createArcSwipe(center[0], center[1], 0, 40, 0, 5));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), actions);
	}

	@Test
	public void aWebSyncCallTakesItsOwnAnswerNotTheLateOneOfTheCallBefore() throws Exception
	{
		WebView web = new WebView(activity);
		activity.addContentView(web, new ViewGroup.LayoutParams(100, 100));
		WebViewWrapper wrapper = new WebViewWrapper(web);
		ShadowWebView page = Shadows.shadowOf(web);
		String first = JsScriptBuilder.resultOf("'first'").toScript();
		String second = JsScriptBuilder.resultOf("'second'").toScript();
		// the page is slow: the first call times out before its script runs
		assertEquals("none", wrapper.callSyncWithTimeout(first, "none", 50));
		FutureTask<String> call = new FutureTask<String>(() -> wrapper.callSyncWithTimeout(second, "none", 5000));
		new Thread(call).start();
		List<String> loaded = new ArrayList<String>();
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		while (!loaded.contains(second))
		{
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
			if (page.getLastLoadedUrl() != null && !loaded.contains(page.getLastLoadedUrl()))
				loaded.add(page.getLastLoadedUrl());
		}
		// the page answers the scripts in order; the first one's answer comes while the second call waits
		JsEventHandler bridge = (JsEventHandler) page.getJavascriptInterface("garsavio");
		for (String script : loaded.subList(0, loaded.size() - 1))
			bridge.onCallback(script.split("'")[1]);
		Thread.sleep(200);
		bridge.onCallback("second");
		assertEquals("second", call.get());
	}
}

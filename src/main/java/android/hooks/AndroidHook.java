package android.hooks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's input injector, inside the app's own process: it finds the app's window root views
 * and hands them touch and key events on the UI thread, as the window manager would. Coordinates
 * are screen coordinates.
 */
public class AndroidHook
{
	/** Down time of the gesture injectEvent(x, y, action) is building. */
	private static long gestureDownTime = 0;

	/** A touch started with injectTouchList, to be ended by finishTouch. */
	private static class Touch
	{
		final long downTime;
		final View root;

		Touch(long downTime, View root)
		{
			this.downTime = downTime;
			this.root = root;
		}
	}

	/**
	 * The app's window root views that are attached, topmost first.
	 */
	public static View[] extractAllViews()
	{
		List<View> roots = new ArrayList<View>();
		try
		{
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Method getInstance = global.getMethod("getInstance");
			Field viewsField = global.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			Object instance = getInstance.invoke(null);
			List views;
			synchronized (instance)
			{
				views = new ArrayList((List) viewsField.get(instance));
			}
			for (int i = views.size() - 1; i >= 0; i--)
				roots.add((View) views.get(i));
		}
		catch (Exception e)
		{
			ErrorLog.log("Window list not readable, using the current activity's window.", e);
		}
		if (roots.isEmpty())
		{
			Activity activity = GarsavioAndroidAutomation.getInstance().getCurrentActivity();
			if (activity != null && activity.getWindow() != null)
				roots.add(activity.getWindow().getDecorView());
		}
		return roots.toArray(new View[roots.size()]);
	}

	public static int getPressTime()
	{
		return ViewConfiguration.getTapTimeout();
	}

	public static int getLongPressTime()
	{
		return ViewConfiguration.getLongPressTimeout() * 3 / 2;
	}

	private static View rootAt(float x, float y)
	{
		for (View root : extractAllViews())
		{
			if (!root.isShown())
				continue;
			int[] loc = new int[2];
			root.getLocationOnScreen(loc);
			Rect r = new Rect(loc[0], loc[1], loc[0] + root.getWidth(), loc[1] + root.getHeight());
			if (r.contains((int) x, (int) y))
				return root;
		}
		View[] all = extractAllViews();
		return all.length > 0 ? all[0] : null;
	}

	private static void runOnUi(Runnable r, long delayMs)
	{
		if (delayMs <= 0 && Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).postDelayed(r, Math.max(0, delayMs));
	}

	private static void dispatch(final View root, final long downTime, final long eventTime, final int action, final float x, final float y)
	{
		if (root == null)
			return;
		int[] loc = new int[2];
		root.getLocationOnScreen(loc);
		MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
		event.offsetLocation(-loc[0], -loc[1]);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A press at (x, y) held for duration ms.
	 */
	public static void injectClick(final float x, final float y, final int duration)
	{
		final long downTime = SystemClock.uptimeMillis();
		runOnUi(() -> dispatch(rootAt(x, y), downTime, downTime, MotionEvent.ACTION_DOWN, x, y), 0);
		runOnUi(() -> dispatch(rootAt(x, y), downTime, downTime + duration, MotionEvent.ACTION_UP, x, y), duration);
	}

	/**
	 * Hands a prepared event (screen coordinates) to the window under it.
	 */
	public static void injectEvent(MotionEvent motionEvent)
	{
		final MotionEvent copy = MotionEvent.obtain(motionEvent);
		runOnUi(() -> {
			View root = rootAt(copy.getRawX(), copy.getRawY());
			if (root != null)
			{
				int[] loc = new int[2];
				root.getLocationOnScreen(loc);
				copy.setLocation(copy.getRawX() - loc[0], copy.getRawY() - loc[1]);
				root.dispatchTouchEvent(copy);
			}
			copy.recycle();
		}, 0);
	}

	/**
	 * One step of a gesture: action 0 starts it, 2 moves, 1 ends it.
	 */
	public static void injectEvent(final int x, final int y, final int action)
	{
		final long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			gestureDownTime = now;
		final long downTime = gestureDownTime;
		runOnUi(() -> dispatch(rootAt(x, y), downTime, now, action, x, y), 0);
	}

	/**
	 * Puts a finger down at (x, y) and leaves it there until finishTouch.
	 */
	public static Object injectTouchList(final int x, final int y)
	{
		final Touch touch = new Touch(SystemClock.uptimeMillis(), rootAt(x, y));
		runOnUi(() -> dispatch(touch.root, touch.downTime, touch.downTime, MotionEvent.ACTION_DOWN, x, y), 0);
		return touch;
	}

	public static void finishTouch(Object touch, final int x, final int y)
	{
		final Touch t = (Touch) touch;
		final long upTime = SystemClock.uptimeMillis();
		runOnUi(() -> dispatch(t.root, t.downTime, upTime, MotionEvent.ACTION_UP, x, y), 0);
	}

	/**
	 * Presses and releases a key in the focused window.
	 */
	public static void generateKey(final int keyCode)
	{
		runOnUi(() -> {
			View[] roots = extractAllViews();
			View target = null;
			for (View root : roots)
			{
				if (root.isShown() && root.hasWindowFocus())
				{
					target = root;
					break;
				}
			}
			if (target == null && roots.length > 0)
				target = roots[0];
			if (target == null)
				return;
			long now = SystemClock.uptimeMillis();
			target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
			target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
		}, 0);
	}

	public static void closeSoftKeyboard(final View view)
	{
		runOnUi(() -> {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}, 0);
	}
}

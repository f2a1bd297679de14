package com.garsavio.android;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garsavio.android.elementtree.ActivityElement;
import com.garsavio.android.elementtree.ApplicationElement;
import com.garsavio.android.events.UITreeRebuildEvent;
import com.garsavio.android.events2.EventPoller;
import com.garsavio.android.events2.FocusTracker;
import com.garsavio.android.events2.KeyListener;
import com.garsavio.android.events2.SwipeDetector;
import com.garsavio.android.events2.TapDetector;
import com.garsavio.android.events2.TouchListener;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.device.PortAssignment;
import com.garsavio.proxy.DiscoveryServiceProxy;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app automation agent. Hook(activity) from an activity's onResume builds the element tree
 * of the app's windows, wraps the views' touch and key listeners so user actions are recorded, and
 * (the first time) starts the server the test tool connects to: it answers the automation RPCs and
 * sends the recorded actions as event lines. Its port comes from the device service on this
 * machine, or, without one, from the same port rule the device service uses.
 */
public class GarsavioAndroidAutomation
{
	/** Set while a web view is known to be updating its page. */
	public static volatile boolean webUpdatePending = false;

	private static GarsavioAndroidAutomation instance;
	private static final List activities = new ArrayList();

	private final ElementRegistry registry = new ElementRegistry();
	private final Recorder recorder = new Recorder();
	private final TouchTracker touchTracker = new TouchTracker();
	private final List<TouchListener> touchListeners = new ArrayList<TouchListener>();
	private final KeyListener keyListener = new KeyListener();
	private AutomationRoot root;
	private AutomationChannel channel;
	private EventPoller poller;
	private Activity currentActivity;
	private int port = -1;

	private GarsavioAndroidAutomation()
	{
	}

	public static synchronized GarsavioAndroidAutomation getInstance()
	{
		if (instance == null)
		{
			instance = new GarsavioAndroidAutomation();
			// The tree's root element registers itself through getInstance, so it is made after.
			instance.root = new AutomationRoot();
			instance.touchListeners.add(new FocusTracker());
			instance.touchListeners.add(new TapDetector());
			instance.touchListeners.add(new SwipeDetector());
		}
		return instance;
	}

	public static void Hook(Activity activity)
	{
		GarsavioAndroidAutomation automation = getInstance();
		synchronized (activities)
		{
			activities.remove(activity);
			activities.add(activity);
		}
		automation.currentActivity = activity;
		automation.root.registerActivity(activity);
		automation.root.refreshTree();
		automation.startServices(activity);
	}

	public static void UnHook(Activity activity)
	{
		synchronized (activities)
		{
			activities.remove(activity);
		}
		GarsavioAndroidAutomation automation = getInstance();
		if (automation.currentActivity == activity)
			automation.currentActivity = activities.isEmpty() ? null : (Activity) activities.get(activities.size() - 1);
	}

	public static void Key(KeyEvent event)
	{
		try
		{
			getInstance().keyListener.onKeyEvent(event);
		}
		catch (Exception e)
		{
			ErrorLog.log(e);
		}
	}

	public static void Touch(MotionEvent event, View view)
	{
		GarsavioAndroidAutomation automation = getInstance();
		try
		{
			automation.touchTracker.track(event, view);
			for (TouchListener l : automation.touchListeners)
				l.onTouch(event, view);
		}
		catch (Exception e)
		{
			ErrorLog.log(e);
		}
	}

	/** The volume-up key asks for a snapshot of the whole tree as an event. */
	public static void onVolumeUp()
	{
		getRecorder().record(new UITreeRebuildEvent());
	}

	public static List getActivities()
	{
		synchronized (activities)
		{
			return new ArrayList(activities);
		}
	}

	public static Recorder getRecorder()
	{
		return getInstance().recorder;
	}

	public static Recorder getEventSender()
	{
		return getInstance().recorder;
	}

	public static ElementRegistry getElementRegistry()
	{
		return getInstance().registry;
	}

	public static ElementRegistry getViewMapper()
	{
		return getInstance().registry;
	}

	public static ElementRegistry getViewTree()
	{
		return getInstance().registry;
	}

	public static ViewRegistry getElementTree()
	{
		return getInstance().root;
	}

	/** The element of the current activity. */
	public static ActivityElement getRootElement()
	{
		return ((ApplicationElement) getInstance().root.getElementTree()).getRootElement();
	}

	public static TouchTracker getTouchTracker()
	{
		return getInstance().touchTracker;
	}

	public ViewRegistry getViewRegistry()
	{
		return root;
	}

	public void registerElement(UiElement element)
	{
		registry.register(element);
	}

	public Activity getCurrentActivity()
	{
		return currentActivity;
	}

	public Activity getActivity()
	{
		return currentActivity;
	}

	public Context getContext()
	{
		return currentActivity == null ? null : currentActivity.getApplicationContext();
	}

	/** The screen, in screen coordinates. */
	public Bounds getBounds()
	{
		if (currentActivity == null)
			return null;
		DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
		return new Bounds(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	/** The port the test tool connects to; -1 before the first Hook. */
	public int getPort()
	{
		return port;
	}

	private synchronized void startServices(Activity activity)
	{
		if (channel != null)
			return;
		String packageName = activity.getPackageName();
		port = requestPort(packageName);
		channel = new AutomationChannel(port, this);
		channel.StartAsync();
		poller = new EventPoller();
		Thread pollThread = new Thread(poller, "EventPoller");
		pollThread.setDaemon(true);
		pollThread.start();
		ErrorLog.log("Automation listening on port " + port, 1);
	}

	private static int requestPort(String packageName)
	{
		int assigned = DiscoveryServiceProxy.NO_PORT;
		try
		{
			DiscoveryServiceProxy proxy = new DiscoveryServiceProxy();
			try
			{
				assigned = proxy.RequestPort(packageName);
			}
			finally
			{
				proxy.close();
			}
		}
		catch (Exception e)
		{
			ErrorLog.log("No device service, assigning the port locally.", 1);
		}
		if (assigned != DiscoveryServiceProxy.NO_PORT)
			return assigned;
		try
		{
			return PortAssignment.assignPort(packageName);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No port for " + packageName, e);
		}
	}
}

package com.garsavio.device.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.garsavio.RpcTestClient;
import com.garsavio.device.ApkDeployment;
import com.garsavio.device.AppInfo;
import com.garsavio.device.PackageScanner;
import com.garsavio.device.PortAssignment;
import com.garsavio.discovery.DiscoveryService;
import com.garsavio.proxy.DiscoveryServiceProxy;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.settings.DeviceSettings;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The device service on its port 31000 of this machine, as the instrumented apps and the test tool
 * reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceServiceTest
{
	private static final int SERVICE_PORT = 31000;
	private final Runnable pump = () -> ShadowLooper.idleMainLooper();

	@Before
	public void startService()
	{
		if (!DeviceServiceChannel.isRunning())
			DeviceServiceChannel.start(RuntimeEnvironment.getApplication(), SERVICE_PORT);
	}

	@Test
	public void assignsPortsQueuesStatusEventsAndAnswersDeviceInfo() throws Exception
	{
		try (RpcTestClient app = RpcTestClient.connect(SERVICE_PORT, pump))
		{
			Object port = app.call("PortRequest", "com.example.shop");
			assertEquals(PortAssignment.assignPort("com.example.shop"), port);

			assertNull(app.call("ApplicationStatus", "com.example.shop", "started"));
			String event = app.nextEvent();
			assertTrue(event, event.startsWith("<event><name>ApplicationStarted</name>"));
			assertTrue(event, event.contains("<member><name>PackageName</name><value><string>com.example.shop</string></value></member>"));
			assertTrue(event, event.contains("<member><name>Status</name><value><string>started</string></value></member>"));
			assertTrue(event, event.contains("<member><name>Port</name><value><i4>" + port + "</i4></value></member>"));

			assertEquals("com.example.shop", app.call("DeviceInfo"));
		}
	}

	@Test
	public void informationServiceAnswersTheDeviceInfoAsAStruct() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		try (RpcTestClient tool = RpcTestClient.connect(SERVICE_PORT, pump))
		{
			Map info = (Map) tool.call("InformationService", "getdeviceinfo");
			assertEquals(Boolean.TRUE, info.get("airplaneModeOn"));
			assertEquals(80.0, ((Number) info.get("batteryLevel")).doubleValue(), 0.001);
			assertEquals(android.os.Build.MODEL, info.get("model"));
		}
	}

	@Test
	public void pauseIsHeldBackAndDroppedWhenTheAppRunsAgain() throws Exception
	{
		try (RpcTestClient app = RpcTestClient.connect(SERVICE_PORT, pump))
		{
			app.call("ApplicationStatus", "com.example.pause", "started");
			assertTrue(app.nextEvent().contains("<string>started</string>"));
			// a pause counts only more than 500 ms after the last running report
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			app.call("ApplicationStatus", "com.example.pause", "pause");
			assertNull(app.call("DeviceInfo"));
			assertTrue(EventList.getInstance().getEvents().isEmpty());
			app.call("ApplicationStatus", "com.example.pause", "running");
			assertEquals("com.example.pause", app.call("DeviceInfo"));
			app.call("ApplicationStatus", "com.example.next", "started");
			// the pause never goes out: the next event is the other app's start
			String event = app.nextEvent();
			assertTrue(event, event.contains("<string>com.example.next</string>"));
		}
	}

	@Test
	public void reinstallThatCannotStartTheInstallerIsAFault() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		// no activity on this device opens an APK
		shadowOf(context).checkActivities(true);
		ApkDeployment deployment = new ApkDeployment(context, 3, "com.example.shop");
		deployment.write(new byte[] { 1, 2, 3 });
		ApkDeployment.setCurrent(deployment);
		try (RpcTestClient tool = RpcTestClient.connect(SERVICE_PORT, pump))
		{
			String reply = tool.callRaw("ReinstallApp");
			assertTrue(reply, reply.contains("<fault>"));
		}
		finally
		{
			ApkDeployment.setCurrent(null);
			shadowOf(context).checkActivities(false);
		}
	}

	@Test
	public void settingsKeepADeviceNameWithASemicolon()
	{
		Application context = RuntimeEnvironment.getApplication();
		DeviceSettings saved = new DeviceSettings();
		saved.deviceName = "Lab; tablet 2";
		saved.port = 31005;
		try
		{
			DeviceSettings.save(saved, context);
			DeviceSettings loaded = DeviceSettings.load(context);
			assertEquals("Lab; tablet 2", loaded.deviceName);
			assertEquals(31005, loaded.port);
		}
		finally
		{
			context.deleteFile("garsavio.settings");
		}
	}

	@Test
	public void proxyGetsItsPortFromTheDeviceService() throws Exception
	{
		DiscoveryServiceProxy proxy = new DiscoveryServiceProxy();
		try
		{
			int port = proxy.RequestPort("com.example.proxy");
			assertEquals(PortAssignment.assignPort("com.example.proxy"), port);
			// later calls go over the same socket
			proxy.ReportStatus("com.example.proxy", String.valueOf(port));
			assertEquals(PortAssignment.assignPort("com.example.proxy2"), proxy.RequestPort("com.example.proxy2"));
		}
		finally
		{
			proxy.close();
		}
	}

	@Test
	public void listsAllPackagesUnlessAnRxVersionIsRequired()
	{
		Application context = RuntimeEnvironment.getApplication();
		PackageInfo plain = new PackageInfo();
		plain.packageName = "com.example.plain";
		plain.versionName = "1.0";
		plain.applicationInfo = new ApplicationInfo();
		plain.applicationInfo.packageName = plain.packageName;
		shadowOf(context.getPackageManager()).installPackage(plain);

		assertTrue(packageNames(PackageScanner.listPackages(context, false, false)).contains("com.example.plain"));
		assertFalse(packageNames(PackageScanner.listPackages(context, false, true)).contains("com.example.plain"));
	}

	private static List<String> packageNames(List apps)
	{
		List<String> names = new ArrayList<String>();
		for (Object app : apps)
			names.add(((AppInfo) app).packageName);
		return names;
	}

	@Test
	public void udpDiscoveryAnswersDeviceInfo() throws Exception
	{
		int udpPort;
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			udpPort = probe.getLocalPort();
		}
		DiscoveryService.start(RuntimeEnvironment.getApplication(), udpPort);
		try (DatagramSocket tool = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			tool.setSoTimeout(200);
			RpcMethodCall call = new RpcMethodCall("DeviceInfo");
			call.messageId = 7;
			byte[] request = call.serialize().getBytes(StandardCharsets.UTF_8);
			StringBuilder reply = new StringBuilder();
			long end = System.currentTimeMillis() + 10000;
			// the service binds its port for each datagram, so a request sent before it listens is resent
			while (!reply.toString().endsWith("</methodResponse>") && System.currentTimeMillis() < end)
			{
				if (reply.length() == 0)
					tool.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), udpPort));
				byte[] buffer = new byte[5000];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try
				{
					tool.receive(packet);
					reply.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				}
				catch (SocketTimeoutException e)
				{
					// resend
				}
			}
			RpcMethodResponse response = (RpcMethodResponse) RpcMessage.parse(
					new ByteArrayInputStream(reply.toString().getBytes(StandardCharsets.UTF_8)));
			assertEquals(7, response.messageId);
			Map info = (Map) response.params.get(0);
			assertEquals("Android", info.get("RxPlatform"));
			assertEquals(SERVICE_PORT, info.get("RxServicePort"));
			assertEquals(android.os.Build.MODEL, info.get("DeviceName"));
		}
		finally
		{
			DiscoveryService.stopService();
		}
	}
}

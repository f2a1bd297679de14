/*
 * Detects a run that ended without the fragment pausing by keeping a marker file in the app's
 * files directory: onResume creates it and onPause deletes it. If the file is already present on
 * resume, the fragment logs an error and, through the activity's service container, shows an
 * exception dialog reporting a probable earlier native crash. The static delete can also be called
 * with any context.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import de.brilaro.android.core.app2.WDYAppCompatActivity;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.services.ServiceCrashDataCollector;

public class NativeCrashChecker extends Fragment {
	/**
	 * Name of the marker file, resolved against the context's files directory by both onResume and
	 * deleteCheckerFile.
	 */
	private static final String nativeCrashCheckerFileName = "nativeCrashCheckerFileName.wdy";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LoggerFactory.getLogger(getClass()).info("Hello from NativeCrashChecker!");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getContext() == null) {
			LoggerFactory.getLogger(getClass()).error("Context is null!");
			return;
		}

		deleteCheckerFile(getContext());
	}

	public static void deleteCheckerFile(Context context) {
		File checkerFile = new File(context.getFilesDir(), nativeCrashCheckerFileName);
		if (checkerFile.exists()) {
			// The result of delete is not checked; the info log is written either way.
			checkerFile.delete();
			LoggerFactory.getLogger(NativeCrashChecker.class).info("Deleted checker-file");
		} else {
			LoggerFactory.getLogger(NativeCrashChecker.class).error("Checker-file not present?");

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getContext() == null) {
			LoggerFactory.getLogger(getClass()).error("Context is null!");
			return;
		}

		File checkerFile = new File(getContext().getFilesDir(), nativeCrashCheckerFileName);

		// a checker file left over from the last run means the app died without reaching onPause
		if (checkerFile.exists()) {
			LoggerFactory.getLogger(NativeCrashChecker.class).error("Checker-file already present!, Crashing now!");
			// The existing file is left in place, so the next onPause removes it and a later
			// resume starts clean.
			sendCrashReport();
		} else {
			try {
				checkerFile.createNewFile();
				LoggerFactory.getLogger(NativeCrashChecker.class).info("Created checker-file");
			} catch (IOException e) {
				LoggerFactory.getLogger(NativeCrashChecker.class).error("Could not create checker-file", e);
			}
		}
	}

	private void sendCrashReport() {
		if (getActivity() == null) {
			LoggerFactory.getLogger(getClass()).error("Activity is null!");
			return;
		}
		// Assumes the hosting activity is a WDYAppCompatActivity; any other activity makes this
		// cast throw.
		ServiceContainer serviceContainer = ((WDYAppCompatActivity) getActivity()).getServiceContainer();
		if (serviceContainer == null) {
			LoggerFactory.getLogger(getClass()).error("ServiceContainer is null!");
			return;
		}
		serviceContainer.declare(new ServiceDSL.Module() {
			// The module's fields name a background executor and the crash collector and
			// UIController it requires. Its once block requests the collector and then shows the
			// dialog through the controller.
			Executor mayRunHere = Exec.inBackground();
			ServiceDSL.require<ServiceCrashDataCollector> requireCrashCollector;
			ServiceDSL.require<UIController> requireController;

			ServiceDSL.run once = () -> {
				requireCrashCollector.require();

				DefaultFutureManager.showExceptionDialog(requireController.require(),
						new RuntimeException("A native crash seems to have happened before!"), null, null, null);
			};
		}).start();
	}
}

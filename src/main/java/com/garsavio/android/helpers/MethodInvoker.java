/*
 * Runs a reflected method on the thread that owns a view by posting itself with View.post.
 * Meanwhile the calling thread polls the done flag every 100 ms until run finishes, then reads
 * result. Exceptions from the call are logged and leave result null.
 */
package com.garsavio.android.helpers;

import android.view.View;

import com.garsavio.util.ErrorLog;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

class MethodInvoker implements Runnable {
	Object result = null;

	/**
	 * Volatile so the polling thread sees the write made in run. result is written before done, so
	 * it is visible once done reads true.
	 */
	volatile boolean done = false;

	Method method;
	Object target;
	Object[] args;

	public MethodInvoker(Method method, Object target, Object[] args) {

		this.method = method;
		this.target = target;
		this.args = args;
	}

	public static Object invokeOnView(View view, Method m, Object target, Object[] args) {
		MethodInvoker methodInvoker = new MethodInvoker(m, target, args);
		view.post(methodInvoker);
		methodInvoker.awaitCompletion();
		return methodInvoker.getResult();
	}

	public void awaitCompletion() {
		// Must not run on the thread that executes the posted task, because that task could never
		// start while this loop holds the thread.
		while (!done) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Logger.getLogger(Reflection2.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public Object getResult() {
		return result;
	}

	@Override
	public void run() {
		try {
			if (!method.isAccessible()) {
				method.setAccessible(true);
			}


			// A null first argument makes the call take no arguments at all, matching the
			// zero-argument method Reflection2.invokeMethod picks in that case.
			if (args != null && args.length > 0 && args[0] != null)
				result = method.invoke(target, args);
			else
				result = method.invoke(target);
		} catch (Exception e) {
			ErrorLog.log(e);
		} finally {
			done = true;
		}
	}
}

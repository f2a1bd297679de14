package com.garsavio.device;

public class KeepAliveService{

	private static KeepAliveTask keepAliveTask;

	/**
	 * A daemon thread does not keep the process alive. Stop acts only on the most recently started
	 * task.
	 */
	public void Start(){

		keepAliveTask = new KeepAliveTask(KeepAliveService.this);
		Thread thread = new Thread(keepAliveTask);
		thread.setDaemon(true);
		thread.start();
	}

	public void Stop(){
		keepAliveTask.Stop();
	}

}

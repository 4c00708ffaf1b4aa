package com.valbeza.JExpress;

import com.valbeza.Convert.ConvertAPI;

/**
 * Implements the API for the JExpress version of Convert.
 */
public class JExpressConvertAPI implements Runnable {

	// Predefined events.
	public static final String InstalledEvent = ConvertAPI.InstalledEvent;
	public static final String UninstalledEvent = ConvertAPI.UninstalledEvent;
	public static final String UpdatedEvent = ConvertAPI.UpdatedEvent;
	public static final String StartedAppEvent = ConvertAPI.StartedAppEvent;
	public static final String StoppedAppEvent = ConvertAPI.StoppedAppEvent;
	
	/**
	 * Both flags are written by run() on the worker thread, and ok stays false until sendEvent
	 * reports success.
	 */
	private volatile boolean ok = false;
	private volatile boolean finished = false;
	
	private String programName;
	private String website;
	private String event;
	@SuppressWarnings("unused")
	private Thread thread;

	/*
	 * programName: Java application name
	 * website: the application's website
	 * event: install, uninstall, update
	 *
	 */
	public JExpressConvertAPI(String programName, String website, String event) {
		this.programName = programName;
		this.website = website;
		this.event = event;
		// The send runs on its own thread, so the caller does not wait for the network.
		try {
			thread = new Thread(this);
			thread.start();
		} catch (Exception any) {
			// If the thread cannot start, nothing is sent and ok stays false.
			ok = false;
			// Otherwise run() marks it finished once the send is over
			finished = true;
		}
	}
	
	public boolean noticeSentOk() {
		return ok;
	}
	
	public boolean finishedNotice() {
		return finished;
	}
	
	public void run() {
		try {
			ConvertAPI api = new ConvertAPI();
			ok = api.sendEvent(programName, website, event);
		} catch (Exception any) {
			// If we can't send the notice, that's ok
			ok = false;
		}
		// This is set whether or not the send succeeded.
		finished = true;
	}
}

/*
 * Wizard step that uploads a feedback file and moves on. enter starts an UploadSwinger whose
 * background work reads feedbackFile and uploadUrl from the property list and, when both are
 * non-empty, uploads that file and deletes it. The next panel is then shown whether or not
 * anything was sent.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.net.UploadFile;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

public final class UploadPanel extends StatusPanel implements UninstallPropertyNames, JExpressConstants {

	private static final boolean debugging = false;

	/**
	 * Static, so each new UploadPanel replaces the log that every instance writes through.
	 */
	private static Log uninstallLog;

	public UploadPanel(PropertyList propertyList) {
		super(propertyList);
		uninstallLog = new Log("upload");

		String programName = getPropertyList().getProperty("programName","");
		log("Program name: " + programName);
	}

	public synchronized void enter() {
		UploadSwinger swinger = new UploadSwinger();
		swinger.execute();
	}

	private class UploadSwinger extends Swinger {

		public void workInBackground() {
			String filename = getPropertyList().getProperty("feedbackFile","");
			String uploadUrl = getPropertyList().getProperty("uploadUrl","");
			if (filename != null && filename.length() > 0 && uploadUrl != null && uploadUrl.length() > 0) {
				sendFile(filename, uploadUrl);
			} else {
				log("missing filename or upload url");
			}
		}

		/**
		 * Always advances to the next panel, so a missing filename, URL or file does not halt the
		 * wizard.
		 */
		public void swingAfter() {
			showNextPanel();
		}
	}

	public String getName() {
		return "UploadPanel";
	}

	/**
	 * Return how long we expect to be here until we're done and ready 
	 * to go on to the next panel.
	 */
	@Override
	public int getEstimatedTime() {
		return 5;
	}

	/**
	 * A file that is absent or zero bytes is left alone and nothing is uploaded; otherwise it is
	 * deleted right after the upload call returns.
	 */
	private void sendFile(String filename, String uploadUrl) {

		File file = new File(filename);
		if (file.exists() && file.length() > 0) {
			UploadFile uploader = new UploadFile();
			uploader.upload(file, uploadUrl);
			file.delete();
		}
	}

	private void log(String s) {
		uninstallLog.write(s);
	}
}

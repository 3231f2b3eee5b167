/*
 * Exposes the active Spring profile and the client version from configuration, and reports errors
 * to the console or an SWT error dialog, printing stack traces only when the profile is not
 * exactly "production".
 */
package net.velritra.client.service;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EnvironmentService {
	
	public static final String PRODUCTION = "production";
	public static final String DEVELOPMENT = "development";

	@Value("${spring.profiles.active}")
	private String activeProfile;
	
	@Value("${velritra.client.version}")
	private String clientVersion;
	
	/**
	 * Any other profile value, including "development" or a differently cased "Production", counts
	 * as non-production.
	 */
	public boolean isProduction() {
		if(PRODUCTION.equals(activeProfile)) {
			return true;
		}
		return false;
	}
	
	public String getVersion() {
		return clientVersion;
	}
	
	public void printError(String msg, Exception e) {
		System.out.println("[ERROR] " + msg);
		if(!isProduction()) {
			e.printStackTrace();
		}		
	}
	
	public void showError(final Shell shell, final String msg, final Exception e) {
		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
		mb.setText("Velritra");
		mb.setMessage("[ERROR] " + msg);
		// open() blocks until the user dismisses the dialog, so the stack trace is printed only
		// after that.
		mb.open();
		if (!isProduction()) {
			e.printStackTrace();
		}
	}
	
	public void printStackTrace(Exception e) {
		if(!isProduction()) {
			e.printStackTrace();
		}	
	}
}

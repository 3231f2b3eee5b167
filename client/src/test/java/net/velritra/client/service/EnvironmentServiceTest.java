/*
 * Checks that showError, in the development profile, opens an SWT message box and prints the
 * exception's stack trace to System.err. showError blocks until the box closes, so a timer queued
 * before the call posts a Return key press from inside the box's event loop.
 */
package net.velritra.client.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Needs an X display (xvfb-run).
 */
class EnvironmentServiceTest {

	/**
	 * The separate thread lets the timeout fail the test if the box never closes.
	 */
	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void showErrorOpensAMessageBoxAndPrintsTheTraceInDevelopment() {
		EnvironmentService service = new EnvironmentService();
		// Sets the private profile directly, since no Spring context is started.
		ReflectionTestUtils.setField(service, "activeProfile", EnvironmentService.DEVELOPMENT);
		Display display = new Display();
		// Return closes the message box once it is open; the box's own event loop runs this.
		AtomicBoolean closed = new AtomicBoolean();
		display.timerExec(1000, () -> {
			closed.set(true);
			// A key press and its release are posted as two events.
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event key = new Event();
				key.type = type;
				key.keyCode = SWT.CR;
				key.character = SWT.CR;
				display.post(key);
			}
		});
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace));
		try {
			service.showError(new Shell(display), "Could not connect.", new IllegalStateException("no cloud"));
		} finally {
			// Restored in finally, so a failing call does not leave System.err redirected for
			// later tests.
			System.setErr(err);
			display.dispose();
		}
		assertThat(closed).isTrue();
		assertThat(trace.toString()).contains("java.lang.IllegalStateException: no cloud");
	}
}

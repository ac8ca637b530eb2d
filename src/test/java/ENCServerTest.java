/*
 * Drives ENCServer through its tray icon, buttons and dialogs as a user would, reading its private
 * fields by reflection. Its surroundings are faked: ENC.bat is a shell script that appends its
 * first argument to a calls file, and startMidas serves HTTP on localhost port 80. Each test
 * builds the monitor with start(), polls until the status label settles, then presses buttons on
 * the event thread and answers each JOptionPane that appears. tearDown stops the HTTP server,
 * interrupts monitor threads and removes the tray icon.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Tests of ENCServer as main() builds it, under a display with a system tray.
 */
public class ENCServerTest {

	static {
		// MouseEvent is made ready before any window is shown: made in clickTray, while the toolkit
		// thread dispatches its first crossing event, its class loading and the toolkit lock deadlock.
		try {
			// Class.forName initialises the class on the test thread; if that fails, setup of the
			// whole test class fails.
			Class.forName(MouseEvent.class.getName());
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The instance under test, and the object whose fields get() reads.
	 */
	private ENCServer monitor;
	/**
	 * Null until startMidas runs, so tearDown stops it only in tests that started it.
	 */
	private HttpServer midas;

	@After
	public void tearDown() {
		if (midas != null) {
			midas.stop(0);
		}
		// The test holds no reference to threads the monitor starts, so it finds them among all
		// live threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ENCServer.MonitorThread) {
				thread.interrupt();
			}
		}
		if (monitor != null) {
			// The system tray is shared across tests and outlives the window, so the icon is
			// removed before disposing.
			SystemTray.getSystemTray().remove((TrayIcon) get("encTray"));
			monitor.dispose();
		}
	}

	@Test
	public void startPutsIconInTrayAndKeepsWindowHidden() throws Exception {
		start();
		TrayIcon tray = (TrayIcon) get("encTray");
		assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(tray));
		PopupMenu menu = tray.getPopupMenu();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			labels.add(menu.getItem(i).getLabel());
		}
		// AWT gives a separator the label "-".
		assertArrayEquals(new String[] { "Start ENC", "Stop ENC", "Show Monitor", "-", "Exit Monitor" },
				labels.toArray());
		assertFalse(monitor.isVisible());
		assertNotNull(ENCServer.getImageFromJar("/icon/logo.gif", ENCServer.class));
		// A resource that does not exist yields null, not an exception.
		assertNull(ENCServer.getImageFromJar("/icon/none.gif", ENCServer.class));
	}

	@Test
	public void monitorFollowsTheServer() throws Exception {
		start();
		waitForStatus("Stopped !");
		assertTrue(button("btnStart").isEnabled());
		assertFalse(button("btnStop").isEnabled());

		startMidas();
		waitForStatus("Running !");
		assertTrue(button("btnStop").isEnabled());
		assertEquals("ENC Server(running)", ((TrayIcon) get("encTray")).getToolTip());

		// Only a 200 answer gives back the URL; the 404 at /other, an empty string and a stopped
		// server all give null.
		assertEquals("http://localhost/midas", ENCServer.URLAvailability.isConnect("http://localhost/midas"));
		assertNull(ENCServer.URLAvailability.isConnect("http://localhost/other"));
		assertNull(ENCServer.URLAvailability.isConnect(""));
		midas.stop(0);
		assertNull(ENCServer.URLAvailability.isConnect("http://localhost/midas"));
	}

	@Test
	public void startRunsStartApp() throws Exception {
		File calls = start();
		waitForStatus("Stopped !");
		File bat = new File(folder.getRoot(), "ENC.bat");
		// With the script not executable the launch fails, so an error dialog names ENC.bat and
		// the state stays Stopped with Start enabled.
		bat.setExecutable(false);
		click("btnStart");
		assertTrue(((String) answer(JOptionPane.OK_OPTION).getMessage()).contains("ENC.bat"));
		assertEquals("Stopped !", label().getText());
		assertTrue(button("btnStart").isEnabled());

		bat.setExecutable(true);
		// invokeAndWait is usable here because no dialog is expected; the script then records its
		// argument "startApp".
		SwingUtilities.invokeAndWait(() -> button("btnStart").doClick());
		waitFor(() -> calls.exists() && read(calls).equals("startApp\n"));
		assertEquals("Starting...", label().getText());
		assertFalse(button("btnStart").isEnabled());
		assertFalse(((MenuItem) get("startMenuItem")).isEnabled());
	}

	@Test
	public void stopRunsStopOnlyWhenConfirmed() throws Exception {
		// The server is up before the monitor is built, so its first status is Running.
		startMidas();
		File calls = start();
		waitForStatus("Running !");

		click("btnStop");
		answer(JOptionPane.NO_OPTION);
		assertEquals("Running !", label().getText());
		File bat = new File(folder.getRoot(), "ENC.bat");
		bat.setExecutable(false);
		click("btnStop");
		// Confirming the stop while the script cannot run leads to a second, error dialog, and the
		// monitor stays Running.
		answer(JOptionPane.YES_OPTION);
		answer(JOptionPane.OK_OPTION);
		assertEquals("Running !", label().getText());
		assertTrue(button("btnStop").isEnabled());

		bat.setExecutable(true);
		click("btnStop");
		answer(JOptionPane.YES_OPTION);
		waitFor(() -> calls.exists() && read(calls).equals("stop\n"));
		assertEquals("Stopping...", label().getText());
		assertFalse(button("btnStop").isEnabled());
	}

	@Test
	public void trayShowsAndHidesTheWindow() throws Exception {
		start();
		MenuItem show = (MenuItem) get("showMenuItem");
		SwingUtilities.invokeAndWait(() -> show.dispatchEvent(
				new ActionEvent(show, ActionEvent.ACTION_PERFORMED, show.getLabel())));
		assertTrue(monitor.isVisible());

		// A double click toggles the window; a single click leaves it as it is.
		clickTray(2);
		assertFalse(monitor.isVisible());
		clickTray(1);
		assertFalse(monitor.isVisible());
		clickTray(2);
		assertTrue(monitor.isVisible());
	}

	/**
	 * Starts the monitor as main() does, with a jar path in a folder whose ENC.bat records its
	 * arguments in the file returned.
	 */
	private File start() throws Exception {
		File bat = folder.newFile("ENC.bat");
		// The script writes calls in its own folder, and ">>" adds one line per run.
		Files.write(bat.toPath(), "#!/bin/sh\necho \"$1\" >> \"$(dirname \"$0\")/calls\"\n".getBytes());
		bat.setExecutable(true);
		// ENC.bat lies in the same folder as the jar path given.
		monitor = new ENCServer(new String[] { folder.getRoot() + "/ENCServer.jar" });
		return new File(folder.getRoot(), "calls");
	}

	/**
	 * Serves 200 at http://localhost/midas, and 404 elsewhere.
	 */
	private void startMidas() throws Exception {
		// Port 80 matches the port-less URLs the monitor checks.
		midas = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		midas.createContext("/midas", exchange -> {
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		midas.start();
	}

	/**
	 * Presses the button later on the event thread, so that a dialog it opens can be answered.
	 */
	private void click(String name) {
		// invokeLater keeps the test thread free while a modal dialog blocks doClick;
		// invokeAndWait would wait forever.
		SwingUtilities.invokeLater(() -> button(name).doClick());
	}

	/**
	 * Gives the dialog that is showing the answer, and returns its option pane.
	 */
	private JOptionPane answer(int answer) throws Exception {
		List<JDialog> dialogs = new ArrayList<JDialog>();
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialogs.add((JDialog) window);
				}
			}
			return !dialogs.isEmpty();
		});
		// The option pane is the first component of the dialog's content pane.
		JOptionPane pane = (JOptionPane) dialogs.get(0).getContentPane().getComponent(0);
		// Setting the value closes the dialog and becomes the option the showing code receives.
		SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
		// The empty task returns only after the events queued before it have run, letting the
		// dialog's closing finish before the caller checks state.
		SwingUtilities.invokeAndWait(() -> { });
		return pane;
	}

	private void clickTray(int count) throws Exception {
		// The click count is the value passed in: 1 or 2.
		MouseEvent click = new MouseEvent(monitor, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, 0, 0, count, false, MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(() -> {
			// Listeners are called directly, with no real tray click involved.
			for (MouseListener listener : ((TrayIcon) get("encTray")).getMouseListeners()) {
				listener.mouseClicked(click);
			}
		});
	}

	private void waitForStatus(String text) throws Exception {
		waitFor(() -> text.equals(label().getText()));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for at most 10 seconds, then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private JLabel label() {
		return (JLabel) get("lblStatus");
	}

	private JButton button(String name) {
		return (JButton) get(name);
	}

	private Object get(String name) {
		try {
			// getDeclaredField finds only fields declared in ENCServer itself, not inherited ones.
			Field field = ENCServer.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(monitor);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * A Swing window and a system tray icon that launch and stop an application through a batch
 * script, and show whether that application answers over HTTP. The constructor finds the script
 * directory, builds the tray and the hidden window, forces a first status refresh, then starts a
 * thread that polls a local URL. Each poll result goes to updateStatus on the event thread.
 * updateStatus switches the tray image, tooltip, label and the enabled start and stop controls. A
 * start or stop click shows a "Starting..." or "Stopping..." state until a poll reports a
 * different status.
 */
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * ENC监视服务器
 */
public class ENCServer extends JFrame implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	private JButton btnStart;
	private JButton btnStop;
	private JLabel lblLogo;
	private JLabel lblIcon;
	private JLabel lblStatus;
	private SystemTray sysTray;
	private TrayIcon encTray;
	private PopupMenu popupMenu;
	private MenuItem showMenuItem;
	private MenuItem exitMenuItem;
	private MenuItem startMenuItem;
	private MenuItem stopMenuItem;
	private Image imgLogo;
	private Image imgBackground;
	private Image imgMonitor;
	private Image imgMonitorNot;
	private Image imgLoading;
	private Image imgRunning;
	private Image imgStopped;

	private String[] args;
	/**
	 * Running flag shown by the widgets; it is written only through updateStatus.
	 */
	private boolean status;
	private String encPath;

	public ENCServer(String[] args) {
		this.args = args;
		// The path is the first argument, or else the class path, cut just before "ENCServer.jar".
		// For example, "C:\enc\ENCServer.jar" gives "C:\enc\", so the script becomes
		// "C:\enc\ENC.bat". If the name is absent, lastIndexOf gives -1 and substring throws.
		encPath = args.length > 0 ? this.args[0] : System.getProperty("java.class.path");
		encPath = encPath.substring(0, encPath.lastIndexOf("ENCServer.jar"));
		initComponent();
		layoutFrame();
		// updateStatus acts only when the flag changes, so passing the opposite of the initial
		// false makes every widget get a value. The first poll then sets the real state.
		updateStatus(!status);
		new MonitorThread(this).start();
	}

	private void initComponent() {
		// Check the SystemTray support
		if (SystemTray.isSupported()) {
			imgLogo = getImageFromJar("/icon/logo.gif", getClass());
			imgBackground = getImageFromJar("/icon/background.jpg", getClass());
			imgMonitor = getImageFromJar("/icon/monitor.gif", getClass());
			imgMonitorNot = getImageFromJar("/icon/monitornot.gif", getClass());
			imgLoading = getImageFromJar("/icon/loading.gif", getClass());
			imgRunning = getImageFromJar("/icon/running.gif", getClass());
			imgStopped = getImageFromJar("/icon/stopped.gif", getClass());

			sysTray = SystemTray.getSystemTray();
			popupMenu = new PopupMenu();
			startMenuItem = new MenuItem("Start ENC");
			startMenuItem.addActionListener(this);
			popupMenu.add(startMenuItem);
			stopMenuItem = new MenuItem("Stop ENC");
			stopMenuItem.addActionListener(this);
			popupMenu.add(stopMenuItem);
			showMenuItem = new MenuItem("Show Monitor");
			showMenuItem.addActionListener(this);
			popupMenu.add(showMenuItem);
			popupMenu.add(new MenuItem("-"));
			exitMenuItem = new MenuItem("Exit Monitor");
			exitMenuItem.addActionListener(this);
			popupMenu.add(exitMenuItem);
			// The tray starts with the not-monitoring image until updateStatus replaces it.
			encTray = new TrayIcon(imgMonitorNot, "ENC Server", popupMenu);
			encTray.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Only a left-button double click shows or hides the window.
					if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0
							&& e.getClickCount() == 2) {
						toggleDisplay();
					}
				}
			});
			try {
				sysTray.add(encTray);
			} catch (AWTException e) {
				// If the tray cannot be added, the error is printed and the window is still built,
				// but it can then only be reached through the tray menu.
				System.err.println(e);
			}

			lblLogo = new JLabel(new ImageIcon(imgLogo));
			lblIcon = new JLabel();
			lblStatus = new JLabel();
			lblStatus.setForeground(Color.blue);
			btnStart = new JButton("Start ENC");
			btnStart.setMnemonic('s');
			btnStart.addActionListener(this);
			// Both buttons stay disabled until the first updateStatus call enables one of them.
			btnStart.setEnabled(false);

			btnStop = new JButton("Stop ENC");
			btnStop.setMnemonic('t');
			btnStop.addActionListener(this);
			btnStop.setEnabled(false);

			addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					toggleDisplay();
				}
				// Minimising the visible frame toggles it to hidden, so it comes back only from
				// the tray.
				public void windowIconified(WindowEvent e) {
					toggleDisplay();
				}
			});
		}
		else {
			System.out.println("Not Support System Tray !");
			// Without a tray the window cannot be shown, and its images and labels are not made.
			System.exit(1);
		}
	}

	private void layoutFrame() {
		setTitle("ENC Server");
		setIconImage(imgMonitor);
		setSize(400, 172);
		setResizable(false);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the fixed 400x172 frame; on a 1920x1080 screen it goes to (760, 454).
		setLocation((screenSize.width - getWidth()) / 2,
				(screenSize.height - getHeight()) / 2);
		setFont(new Font("宋体", Font.PLAIN, 12));

		// ImageJPanel reads the image size in its constructor, so imgBackground must not be null
		// here.
		JPanel backgroundPanl = new ImageJPanel(imgBackground);
		backgroundPanl.setLayout(new BorderLayout());
		getContentPane().add(backgroundPanl);

		JPanel logoPanl = new JPanel();
		logoPanl.setLayout(new BorderLayout());
		logoPanl.setOpaque(false);
		lblLogo.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 0));
		logoPanl.add(lblLogo, BorderLayout.WEST);
		backgroundPanl.add(logoPanl, BorderLayout.NORTH);

		JPanel statusPanl = new JPanel();
		statusPanl.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(EtchedBorder.LOWERED), "ENC1.0 Status"));
		statusPanl.setLayout(new GridBagLayout());
		statusPanl.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 0, 2, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		// Extra width is split 30/70 between the status icon and the status text.
		c.weightx = 0.3D;
		c.weighty = 0.0D;
		c.gridwidth = 1;
		c.gridheight = 1;
		statusPanl.add(lblIcon, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.7D;
		c.weighty = 0.0D;
		c.gridwidth = 1;
		c.gridheight = 1;
		statusPanl.add(lblStatus, c);
		backgroundPanl.add(statusPanl, BorderLayout.CENTER);

		JPanel btnPanl = new JPanel();
		btnPanl.setLayout(new FlowLayout());
		btnPanl.setOpaque(false);
		btnPanl.add(btnStart);
		btnPanl.add(btnStop);
		backgroundPanl.add(btnPanl, BorderLayout.SOUTH);

		// The monitor starts hidden and is shown from the tray.
		setVisible(false);
	}

	/**
	 * Restoring NORMAL makes a frame that was hidden while minimised come back un-minimised.
	 */
	private void toggleDisplay() {
		setVisible(!isVisible());
		if (isVisible()) {
			setExtendedState(Frame.NORMAL);
		}
	}


	/**
	 * Because nothing happens unless the value changes, a repeated poll result leaves transitional
	 * text in place. For example, after a Start click while stopped, each later "down" poll keeps
	 * "Starting..." and the disabled Start button until the service answers.
	 */
	private void updateStatus(boolean status) {
		if (this.status != status) {
			this.status = status;
			encTray.setToolTip(status ? "ENC Server(running)" : "ENC Server(stopped)");
			encTray.setImage(status ? imgMonitor : imgMonitorNot);
			lblStatus.setText(status ? "Running !" : "Stopped !");
			btnStart.setEnabled(!status);
			startMenuItem.setEnabled(!status);
			btnStop.setEnabled(status);
			stopMenuItem.setEnabled(status);
			updateIcon(status ? imgRunning : imgStopped);
		}
	}


	private void updateIcon(Image image) {
		ImageIcon icon =  null;
		try {
			// A null image means "busy" and shows the loading image. Any exception leaves icon
			// null, which clears the label's icon.
			icon = new ImageIcon(image == null ? imgLoading : image);
		} catch(Exception e) {
		}
		lblIcon.setIcon(icon);
	}


	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		//启动应用程序
		if (source == btnStart || source == startMenuItem) {
			// Nothing changes when the start command cannot be run.
			if (!startENC()) {
				return;
			}
			// Only the Start controls are disabled here; Stop stays as updateStatus last set it
			// until a poll reports running.
			btnStart.setEnabled(false);
			startMenuItem.setEnabled(false);
			updateIcon(null);
			lblStatus.setText("Starting...");
		}
		//停止应用程序
		else if (source == btnStop || source == stopMenuItem) {
			// The stop command is sent only after the user answers Yes, and nothing changes when
			// it cannot be run.
			if (JOptionPane.showConfirmDialog(this, "Are you sure to stop ENC?", "Stop ENC",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && stopENC()) {
				btnStop.setEnabled(false);
				stopMenuItem.setEnabled(false);
				updateIcon(null);
				lblStatus.setText("Stopping...");
			}
		}
		//退出监视器
		else if (source == exitMenuItem) {
			// Exits the whole JVM, which also ends the monitor thread and removes the tray icon.
			try {
				System.exit(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		//显示监视器
		else if (source == showMenuItem) {
			setVisible(true);
		}
	}


	private boolean startENC() {
		try {
			// Success means only that the script process was launched, not that the application
			// came up; the monitor thread confirms that.
			new ProcessBuilder(encPath + "ENC.bat", "startApp").start();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Start ENC",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}


	private boolean stopENC() {
		try {
			// Same script with the "stop" argument; the transition is confirmed later by a failed
			// poll.
			new ProcessBuilder(encPath + "ENC.bat", "stop").start();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Stop ENC",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}


	/**
	 * 得到jar文件中的图片
	 * @param path 图片路径
	 * @return image 图片,如果没有返回null
	 */
	public static Image getImageFromJar(String path, Class clazz) {
		// Reads the whole resource into memory and builds the image from the bytes. It returns
		// null when the resource is missing or reading fails.
		Image image = null;
		InputStream in = clazz.getResourceAsStream(path);
		if (in != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int length = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((length = in.read(buffer)) >= 0) {
					out.write(buffer, 0, length);
				}
				image = Toolkit.getDefaultToolkit().createImage(out.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return image;
	}


	public static void main(String[] args) {
		new ENCServer(args);
	}


	/**
	 * 背景图片
	 */
	public class ImageJPanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Drawn at its natural size from the top-left corner; the panel's size is fixed to the
		 * image's size.
		 */
		private Image image;

		public ImageJPanel(Image image) {
			this.image = image;
			Dimension size = new Dimension(image.getWidth(null), image
					.getHeight(null));
			setSize(size);
			setPreferredSize(size);
			setMaximumSize(size);
			setMinimumSize(size);
		}

		protected void paintComponent(Graphics g) {
			// The child panels are non-opaque, so they are painted over this background without
			// hiding it.
			super.paintComponent(g);
			g.drawImage(image, 0, 0, null);
		}
	}


	/**
	 * 监视线程
	 */
	public class MonitorThread extends Thread {

		private ENCServer parent;
		/**
		 * Cleared only when the sleep throws, for example on interrupt, which ends the loop.
		 */
		private boolean monitor = true;

		public MonitorThread(ENCServer parent) {
			this.parent = parent;
		}

		public void run() {
			try {
			while(monitor) {
				// Returns the URL string when the page answered 200, otherwise null.
				String url = URLAvailability.isConnect("http://localhost/midas");
				// The window and the tray are changed on the event thread, as the buttons do.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						parent.updateStatus(url != null);
					}
				});
				try {
					// Polls every 2 seconds while the service is down and every 30 seconds once it
					// answers.
					Thread.sleep((url == null ? 2 : 30) * 1000);
				} catch (Exception e) {
					monitor = false;
				}
			}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 检查服务是否启动
	 */
	protected static class URLAvailability {

		/**
		 * These are static, so the result and connection are shared by all callers; the
		 * synchronized method lets only one check run at a time.
		 */
		private static URL url;
		private static HttpURLConnection connection;
		private static int state = -1;
		private static String succ;

		public synchronized static String isConnect(String urlStr) {
			int counts = 0;
			// succ is reset on each call so a previous success is not returned.
			succ = null;
			if (urlStr == null || urlStr.length() <= 0) {
				return succ;
			}
			// Up to five attempts, retried only on exceptions. A non-200 reply counts as an answer
			// and ends the loop with null.
			while (counts < 5) {
				try {
					url = new URL(urlStr);
					connection = (HttpURLConnection) url.openConnection();
					state = connection.getResponseCode();
					if (state == HttpURLConnection.HTTP_OK) {
						// getURL gives the address after any redirects the connection followed.
						succ = connection.getURL().toString();
					}
					connection.disconnect();
					break;
				} catch (Exception ex) {
					counts++;
					continue;
				}
			}
			return succ;
		}
	}
}

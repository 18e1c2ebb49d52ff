/*
 * Runs a desktop system-tray client node named "console" that shows service state and lets the
 * user open the local web page, start or stop the service, or exit. The constructor sets the
 * locale, clears the log file, builds the tray and its popup menu, calls start(), then launches a
 * thread that starts the local service if no connection appears within three seconds.
 * onStateChange and handle share the busy, abnormal and logoProps fields, and every icon refresh
 * goes through loadIcon. Stopping or exiting while connected first sends an encoded password as an
 * "auth" request, and the callback acts only on a true result.
 */
package com.sydalor.sps.console;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.startup.ClientNode;
import com.sydalor.sps.startup.NodeHandler;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.ScriptRunner;
import com.sydalor.sps.utils.SpsUtils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class LocalTray extends ClientNode implements ActionListener, Runnable {

	/**
	 * Properties file in the user home holding data-URI logos under spsLogoNormal and
	 * spsLogoDisabled; read once in initTray and rewritten on every "logo" event.
	 */
	private final File logoDataFile;
	/**
	 * Deleted in the constructor so each run starts a new log; printLog appends to it.
	 */
	private final File logFile;
	private I18nProvider i18n;
	private TrayIcon trayIcon;
	private JPopupMenu popupMenu;
	private JMenuItem openWebMenu;
	private JMenuItem startStopMenu;
	private JMenuItem exitMenu;
	private Properties logoProps;
	/**
	 * Set by a start/stop click; while true, further start/stop clicks are ignored. Cleared by
	 * onStateChange, an "auth" event or a cancelled password dialog.
	 */
	private boolean busy;
	/**
	 * True while a tooltip-style warning with a title is active; makes loadIcon overlay the alert
	 * mark. onStateChange resets it.
	 */
	private boolean abnormal;

	public LocalTray() {
		super("console");
		Locale locale = SpsUtils.parseLocale(null);
		SPS.setLocale(locale);
		i18n = I18nFactory.getI18nProvider();
		logFile = new File(SPS.getUserHome(), "sps-console.log");
		try {
			// 启动时删除此日志文件
			if (logFile.exists()) {
				logFile.delete();
			}
		} catch (Exception e) {
			// ignore
		}
		logoDataFile = new File(SPS.getUserHome(), "sps-logo.properties");
		logoProps = new Properties();
		// initTray must run before setUILocale, because setMenuTexts writes to trayIcon and the
		// menu items, which initTray creates.
		initTray();
		setUILocale(SPS.getLocale());
		start();
		new Thread(this).start();
	}

	@Override
	public void run() {
		// 如果3秒后仍然没有连上，则尝试启动本地服务
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// ignore
			}
			if (isConnected()) {
				return;
			}
		}
		ScriptRunner.startSPSService();
	}

	private void initTray() {
		openWebMenu = new JMenuItem();
		startStopMenu = new JMenuItem();
		exitMenu = new JMenuItem();

		openWebMenu.setEnabled(false);
		openWebMenu.addActionListener(this);
		startStopMenu.addActionListener(this);
		exitMenu.addActionListener(this);

		popupMenu = new JPopupMenu();
		popupMenu.add(openWebMenu);
		popupMenu.add(startStopMenu);
		popupMenu.add(exitMenu);

		// 透明对话框失去焦点时关闭菜单
		final JDialog wrapper = new JDialog(new Frame());
		wrapper.setUndecorated(true);
		wrapper.setLayout(new BorderLayout());
		wrapper.setOpacity(0.05f);
		wrapper.addWindowFocusListener(new WindowAdapter() {

			@Override
			public void windowLostFocus(WindowEvent evt) {
				popupMenu.setVisible(false);
			}
		});

		// A missing or unreadable logo file leaves logoProps empty, so loadIcon falls back to the
		// bundled images.
		if (logoDataFile.exists()) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(logoDataFile);
				logoProps.load(stream);
			} catch (IOException e) {
				// ignore
			} finally {
				MqttUtils.closeQuietly(stream);
			}
		}
		final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		trayIcon = new TrayIcon(loadIcon(), getText("tray.tooltip"));
		trayIcon.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				Dimension d = popupMenu.getSize();
				// Opens the menu above the click point, flips it left if it would pass the right
				// screen edge, and below if it would pass the top. Example: a click at (1900,
				// 1050) on a 1920-wide screen with a 150x80 menu gives x = 1750 and y = 970.
				int x = p.x;
				int y = p.y - d.height;
				if (x + d.width > screen.width) {
					x = p.x - d.width;
				}
				if (y < 0) {
					y = p.y;
				}
				popupMenu.setLocation(x, y);
				popupMenu.setVisible(true);

				wrapper.setBounds(x, y, d.width, d.height);
				wrapper.setVisible(true);
				wrapper.requestFocus();

			}
		});
		try {
			// If the tray rejects the icon, the error is printed and the console runs without a
			// tray icon.
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			System.err.println(e);
		}
	}

	private void setUILocale(Locale locale) {
		JComponent.setDefaultLocale(locale);
		SPS.setLocale(locale);
		Locale.setDefault(locale);
		setMenuTexts();
	}

	/**
	 * A custom logo from logoProps wins over the bundled image, and either is overlaid with the
	 * alert mark while abnormal is set.
	 */
	public Image loadIcon() {
		Image image = getCustomImage();
		if (image == null) {
			image = getDefaultImage();
		}
		if (abnormal) {
			image = decorate(image);
		}
		return image;
	}

	public TrayIcon getTray() {
		return trayIcon;
	}

	public void displayMessage(String title, String message, TrayIcon.MessageType type) {
		trayIcon.displayMessage(title, message, type);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == openWebMenu) {
			if (isConnected()) {
				// Falls back to port 9443 when the service port reads as 0.
				int port = SpsUtils.getServicePort();
				if (port == 0) {
					port = 9443;
				}
				String baseUrl = String.format("https://127.0.0.1:%s", port);
				SpsUtils.openWebBrowser(baseUrl);
			}
		} else if (o == startStopMenu) {
			if (!busy) {
				busy = true;
				if (isConnected()) {
					// busy stays true after this callback; it is cleared only when the state
					// changes or an "auth" event arrives.
					checkPasswordAndRun(new NodeHandler.Callback() {

						public void onDone(Object result) {
							boolean ok = (Boolean) result;
							if (ok) {
								send("stop", null);
							}
							// 在Windows上以管理员权限停止服务
							if (ok && SystemUtils.IS_OS_WINDOWS) {
								String[] cmd = {
										"powershell.exe",
										"Start-Process",
										"sc.exe",
										"-ArgumentList",
										"stop,SPS2Service",
										"-Verb",
										"RunAs"
								};
								ScriptRunner.exec(cmd, 10, null);
							}
						}
					});
				} else {
					// When not connected, the same menu item starts the service instead; busy is
					// cleared once onStateChange sees the new state.
					ScriptRunner.startSPSService();
				}
			}
		} else if (o == exitMenu) {
			if (isConnected()) {
				// Exiting while connected needs the password: "exit" is sent before the JVM ends.
				// With no connection the JVM ends at once.
				checkPasswordAndRun(new NodeHandler.Callback() {

					public void onDone(Object result) {
						boolean ok = (Boolean) result;
						if (ok) {
							send("exit", null);
							System.exit(0);
						}
					}
				});
			} else {
				System.exit(0);
			}
		}
		// The popup is hidden after any menu action, whichever branch ran.
		popupMenu.setVisible(false);
	}

	protected void onStateChange() {
		// Resetting abnormal here drops any alert overlay left from an earlier tooltip warning.
		busy = false;
		abnormal = false;
		trayIcon.setImage(loadIcon());
		trayIcon.setToolTip(getText(isConnected() ? "tray.tooltip" : "tray.stopped"));
		if (isConnected()) {
			openWebMenu.setEnabled(true);
			startStopMenu.setText(getText("tray.menu_stop"));
		} else {
			openWebMenu.setEnabled(false);
			startStopMenu.setText(getText("tray.menu_start"));
		}
		log(String.format("ClientNode '%s' connected: %s", key, isConnected()));
	}

	public void handle(String event, JSONObject data) {
		if ("lang".equals(event)) {
			String lang = data.getString("data");
			Locale locale = SpsUtils.parseLocale(lang);
			setUILocale(locale);
		} else if ("shutdown".equals(event)) {
			// Shutdown requests are acted on only on macOS: data 1 shuts the OS down and any other
			// value suspends it.
			if (SystemUtils.IS_OS_MAC) {
				int action = data.getIntValue("data");
				if (1 == action) {
					ScriptRunner.shutdownOs();
				} else {
					ScriptRunner.suspendOs();
				}
			}
		} else if ("warning".equals(event)) {
			JSONObject warning = data.getJSONObject("data");
			String title = warning.getString("title");
			String message = warning.getString("message");
			String messageKey = warning.getString("message_key");
			TrayIcon.MessageType type = TrayIcon.MessageType.WARNING;
			// Only a "cancel" found after the first character switches to INFO; a key starting
			// with "cancel" gives index 0 and stays WARNING, and a null key gives -1.
			if (StringUtils.indexOf(messageKey, "cancel") > 0) {
				type = TrayIcon.MessageType.INFO;
			}
			if (warning.getBooleanValue("useTooltip")) {
				// A null title clears the alert state. The icon is reloaded only when abnormal
				// actually flips, while the tooltip is set every time.
				boolean hasAlert = (title != null);
				if (abnormal != hasAlert) {
					abnormal = hasAlert;
					trayIcon.setImage(loadIcon());
				}
				trayIcon.setToolTip(hasAlert ? title : getText("tray.tooltip"));
			} else {
				SPS.showMessage(title, message, type);
			}
		} else if ("script".equals(event)) {
			JSONObject scriptData = data.getJSONObject("data");
			String scriptFile = scriptData.getString("scriptFile");
			File file = ScriptRunner.findScript(scriptFile);
			// In test mode the script's output is captured in memory and returned in a "script"
			// reply, together with the success flag, as UTF-8 text.
			if (scriptData.getBooleanValue("test")) {
				ByteArrayOutputStream output = new ByteArrayOutputStream(512);
				boolean flag = ScriptRunner.testScript(file, output, true);
				try {
					send("script", null, "data", flag, "msg", new String(output.toByteArray(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String description = scriptData.getString("description");
				ScriptRunner.runScript(file, description, true);
			}
		} else if ("auth".equals(event)) {
			// An auth reply ends the busy state whatever its outcome; a false result shows the
			// server-supplied title and message.
			busy = false;
			if (!data.getBooleanValue("data")) {
				String title = data.getString("title");
				String message = data.getString("message");
				JLabel label = new JLabel(message);
				ensureSetFont(label);
				JOptionPane.showMessageDialog(null, label, title, JOptionPane.PLAIN_MESSAGE);
			}
		} else if ("logo".equals(event)) {
			JSONObject json = data.getJSONObject("data");
			// Incoming keys are merged into the existing properties, so logo keys absent from the
			// update keep their saved values.
			for (String key : json.keySet()) {
				logoProps.put(key, json.get(key));
			}
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(logoDataFile);
				logoProps.store(outputStream, null);
			} catch (IOException e) {
				// ignore
			} finally {
				MqttUtils.closeQuietly(outputStream);
			}
			trayIcon.setImage(loadIcon());
		}
	}

	@Override
	protected void printLog(String msg) {
		super.printLog(msg);
		PrintWriter writer = null;
		try {
			// The file is opened in append mode on each call; write errors are dropped so logging
			// never interrupts the caller.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
			writer.println(msg);
		} catch (IOException e) {
			// ignore
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private void setMenuTexts() {
		trayIcon.setToolTip(getText("tray.tooltip"));
		openWebMenu.setText(getText("tray.menu_visit"));
		ensureSetFont(openWebMenu);
		exitMenu.setText(getText("tray.menu_exit"));
		ensureSetFont(exitMenu);
		if (isConnected()) {
			startStopMenu.setText(getText("tray.menu_stop"));
			openWebMenu.setEnabled(true);
		} else {
			startStopMenu.setText(getText("tray.menu_start"));
			openWebMenu.setEnabled(false);
		}
		ensureSetFont(startStopMenu);
	}

	private void ensureSetFont(JComponent c) {
		String originFontName = "originFont";
		// Under a Thai locale the font becomes Leelawadee, keeping the current size (12 if there
		// is no font) and saving the old font as a client property; other locales restore that
		// saved font if there is one.
		if ("th".equals(SPS.getLocale().getLanguage())) {
			Font originFont = c.getFont();
			int size = 12;
			if (originFont != null) {
				c.putClientProperty(originFontName, originFont);
				size = originFont.getSize();
			}
			c.setFont(new Font("Leelawadee", Font.PLAIN, size));
		} else {
			Font originFont = (Font) c.getClientProperty(originFontName);
			if (originFont != null) {
				c.setFont(originFont);
			}
		}
	}

	private void checkPasswordAndRun(NodeHandler.Callback callback) {
		String message = getText("tray.input.label");
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		JLabel label = new JLabel(message);
		JPasswordField passwordField = new JPasswordField(20);
		panel.add(label, BorderLayout.NORTH);
		panel.add(passwordField, BorderLayout.SOUTH);
		ensureSetFont(label);
		String title = getText("tray.input.title");
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(title);
		pane.selectInitialValue();
		dialog.setAlwaysOnTop(true);
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		// OK yields 0, while closing the window leaves a null or non-Integer value, so option
		// stays -1 and busy is cleared without calling the callback.
		Object value = pane.getValue();
		int option = -1;
		if (value != null && value instanceof Integer) {
			option = (Integer) value;
		}
		if (option == 0) {
			char[] chars = passwordField.getPassword();
			if (chars == null) {
				chars = new char[0];
			}
			String password = new String(chars);
			try {
				// encode password
				send("auth", callback, "data", MqttUtils.encodeStr(password));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			busy = false;
		}
	}

	private String getText(String name, Object... args) {
		return i18n.getText(name, (Locale) null, args);
	}

	private Image getCustomImage() {
		String name = isConnected() ? "spsLogoNormal" : "spsLogoDisabled";
		// The stored value must fully match a data URI such as "data:image/png;base64,..." with no
		// whitespace in the payload, or the bundled image is used.
		Pattern pattern = Pattern.compile("data:image/\\w+;base64,(\\S+)");
		String data = logoProps.getProperty(name);
		if (StringUtils.isBlank(data)) {
			return null;
		}
		Matcher matcher = pattern.matcher(data);
		if (matcher.matches()) {
			String base64Text = matcher.group(1);
			try {
				byte[] bytes = Base64.getDecoder().decode(base64Text);
				ByteArrayInputStream input = new ByteArrayInputStream(bytes);
				// If ImageIO cannot decode the bytes it returns null, and the scaling call then
				// throws; the catch below turns that into a null result.
				BufferedImage image = ImageIO.read(input);
				// 图标不要超过16*16
				return image.getScaledInstance(16, 16, Image.SCALE_DEFAULT);

			} catch (Exception e) {
				System.err.println(e.getMessage());
				return null;
			}
		}
		return null;
	}

	private Image getDefaultImage() {
		try {
			String name = isConnected() ? "sps-running.png" : "sps-stopped.png";
			// Loaded from the class's package as a resource, picked by connection state.
			return ImageIO.read(getClass().getResourceAsStream(name));
		} catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}

	private Image decorate(Image image) {
		try {
			// The base image is drawn at the origin of a 16x16 ARGB canvas and alert.png at (6,
			// 6), so the mark covers the lower-right area. Any failure returns the undecorated
			// image.
			BufferedImage newImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics g = newImage.getGraphics();
			g.drawImage(image, 0, 0, null);
			Image alert = ImageIO.read(getClass().getResourceAsStream("alert.png"));
			g.drawImage(alert, 6, 6, null);
			return newImage;
		} catch (Exception e) {
			System.err.println(e);
			return image;
		}
	}
}

/*
 * Command-line entry point that turns the first argument into an action on the background service,
 * the console, the interactive command line or debug mode, and holds process-wide helpers those
 * parts share. main first fixes the sps.home and work.base system properties, then parseUsage maps
 * the argument to an index into USAGE, and the switch dispatches on that index. Whether the
 * service runs is judged only by whether its port is open, while console and interactive processes
 * stay single-instance through lock files under the user's SPS2 folder. Components such as the web
 * container, tray and command executor are loaded by class name through invokeMethod. Static state
 * (tray, locale, dialog, task pool) backs messaging, localization and background work.
 */
package com.sydalor.sps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.utils.FileUtils;
import com.sydalor.sps.utils.HttpUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.Pids;
import com.sydalor.sps.utils.ScriptRunner;
import com.sydalor.sps.utils.SpsUtils;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class SPS {

    public static final String SPS_HOME = "sps.home";
    public static final String VERSION  = "1.0.2.2";
    public static final String TRAY_ICON = "tray";
    public static final String STATE_RUNNING = "running";
    public static final String STATE_STOPPED = "stopped";
    public static final String STATE_BUSY = "busy";

    /**
     * Per-thread language override that getLocale checks before the shared locale, so one thread
     * can use its own language without changing the process default.
     */
    public static final ThreadLocal<Locale> USER_REQUEST_LANGUAGE = new ThreadLocal<Locale>();

    /**
     * Is debug mode enabled.
     */
    public static boolean debugEnabled = false;

    /**
     * Tray icon of the console
     */
    private static TrayIcon tray = null;
    /**
     * Lazily filled by getLocale from the stored langCode setting unless setLocale assigned it
     * first.
     */
    private static Locale locale = null;
    /**
     * Last dialog opened by showMessageInDialog, kept so the next call can dispose it before
     * showing another.
     */
    private static JDialog dialog = null;

    /**
     * Each entry is "names;description", with alternative names separated by commas; the array
     * index is the case number the switch in main uses, so reordering entries changes which
     * command runs.
     */
    private static final String[] USAGE = {
            "start;Start sps background service",
            "stop;Stop sps background service",
            "status;Show status of sps background service",
            "restart;Restart sps background service",
            "exit;Shutdown all sps services",
            "console;Start up sps console",
            "version;Show sps version",
            "debug;Enable or disable debug mode for background service",
            "-i,interact;Open command line to manage SPS settings",
            "-?,help;Print usages",
    };

    /**
     * Created by startService with five threads, or lazily by getTaskRunner with two if the
     * service was not started in this process.
     */
    private static ExecutorService taskRunner = null;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void main(String[] args) throws Exception {
        // sps.home must be set before getWorkBase runs, because on non-Windows systems the work
        // base is read back from this property.
        if (StringUtils.isBlank(System.getProperty(SPS_HOME))) {
            System.setProperty(SPS_HOME, SystemUtils.getUserDir().getAbsolutePath());
        }

        System.setProperty("work.base", getWorkBase());
        int index = parseUsage(args);
        switch (index) {
            case 0: {
                if (!isRunAsAdmin()) {
                    return;
                }
                startService();
                break;
            }
            case 1: {
                if (!isRunAsAdmin()) {
                    return;
                }
                stopService();
                break;
            }
            case 2: {
                showServiceStatus();
                break;
            }
            case 3: {
                if (!isRunAsAdmin()) {
                    return;
                }
                stopService();
                // Pauses so the stopped process can release its port; without it startService may
                // still find the port open and only report that the service is running.
                Thread.sleep(1500);
                startService();
                break;
            }
            case 4: {
                if (!isRunAsAdmin()) {
                    return;
                }
                killServices();
                break;
            }
            case 5: {
                startConsole();
                break;
            }
            case 6: {
                System.out.printf("SPS version %s\n", VERSION);
                break;
            }
            case 7: {
                toggleDebugger();
                break;
            }
            case 8: {
                startInteract();
                break;
            }
            // Unknown commands, no argument and index 9 (help, which has no case of its own) all
            // end here.
            default: {
                if (args!= null && args.length > 0 && "web".equals(args[0])) {
                    // exits the JVM after opening the browser
                    visitWeb();
                }
                printUsage();
                break;
            }
        }
    }

    /**
     * Matches the raw first argument and a copy with leading dashes removed against each entry's
     * names. Example: "--help" strips to "help" and returns 9; "-i" matches the name "-i" directly
     * and returns 8; "?" matches neither form and returns -1. Only the first argument is examined.
     */
    private static int parseUsage(String[] args) {
        if (ArrayUtils.isEmpty(args)) {
            return -1;
        }

        String arg = StringUtils.stripStart(args[0], "-");
        for (int i = 0; i < USAGE.length; i++) {
            int j = USAGE[i].indexOf(';');
            String[] tokens = StringUtils.split(USAGE[i].substring(0, j), ',');
            if (ArrayUtils.contains(tokens, args[0])
                    || ArrayUtils.contains(tokens, arg)) {
                return i;
            }
        }

        return -1;
    }

    private static void printUsage() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("Usage:  SPS [option]").append(System.lineSeparator());
        builder.append("Available options:").append(System.lineSeparator());
        for (int i = 0; i < USAGE.length; i++) {
            int j = USAGE[i].indexOf(';');
            // Indents each line by six spaces and left-aligns the option names in a 15-column
            // field before the description.
            builder.append(String.format("%6s%-15s%s%s",
                "", USAGE[i].substring(0, j),
                USAGE[i].substring(j + 1), System.lineSeparator()));
        }
        System.out.println(builder.toString());
    }

    private static void startService() throws Exception {
        int port = SpsUtils.getServicePort();
        // An open port is taken to mean another instance already serves it, so a second start only
        // reports this and returns.
        if (NetUtils.isPortOpen(port)) {
            System.err.println("SPS service is running");
            return;
        }
        System.out.println("Start SPS service..");
        taskRunner = Executors.newFixedThreadPool(5, SpsUtils.getThreadFactory(true));
        // The container's start method is invoked statically, and the pid file is written only
        // after it returns.
        invokeMethod("com.sydalor.sps.web.WebContainer", "start", true);
        FileUtils.writeIntValues("sps.pid", new int[] { 0, 0, 0 });
        // thread hook
        Pids.addShutdownHook();
    }

    private static void stopService() throws Exception {
        int port = SpsUtils.getServicePort();
        // Stopping is skipped when the port is closed or no positive service pid is known; the
        // stop message is stored before the process is killed.
        if (NetUtils.isPortOpen(port)) {
            int pid = Pids.getPid("service");
            if (pid > 0) {
                MessageHelper.store(MessageType.SPS, "message.sps.stopped", null);
                ScriptRunner.killProcess(pid);
            }
        }
    }

    private static void showServiceStatus() {
        int port = SpsUtils.getServicePort();
        if (NetUtils.isPortOpen(port)) {
            System.out.println("SPS service is running");
        } else {
            System.out.println("SPS service is stopped");
        }
    }

    private static void killServices() throws Exception {
        // The whole array, including zero or negative entries, goes to killProcess once at least
        // one entry is positive.
        int[] pids = FileUtils.readIntValues("sps.pid");
        int count = 0;
        for (int i = 0; i < pids.length; i++) {
            if (pids[i] > 0) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        ScriptRunner.killProcess(pids);
    }

    private static void startConsole() throws Exception {
        int consolePid = Pids.getPid("console");
        File pidfile = new File(getUserHome(), String.format("sps-%s.pid", "console"));
        // Exits only when both the service port is open and the recorded console process is still
        // alive.
        if (NetUtils.isPortOpen(SpsUtils.getServicePort()) && Pids.isRunning(consolePid)) {
            System.err.println("SPS console is already running");
            System.exit(0);
        }

        // Failing to lock the per-user console pid file means another console holds it; the
        // warning goes to a dialog when a display exists, otherwise to stderr.
        if (!FileUtils.lockFile(pidfile)) {
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println("SPS console is already running");
            } else {
                JOptionPane
                        .showMessageDialog(null, "SPS console is already running", "Start SPS console failed",
                                JOptionPane.WARNING_MESSAGE);
            }
            System.exit(0);
        }

        // tray is assigned only here, so in processes other than a tray console it stays null and
        // showMessage uses its fallbacks.
        if (SPS.showTrayIcon()) {
            try {
                tray = (TrayIcon) invokeMethod("com.sydalor.sps.console.LocalTray", "getTray", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // start our simple console, these code will prevent
            // this jvm exit
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = SPS.class.getClassLoader();
                }

                Class<?> clazz = loader.loadClass("com.sydalor.sps.console.SimpleConsole");
                clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private static void startInteract() throws Exception {
        File pidfile = new File(getUserHome(), String.format("sps-%s.pid", "interact"));
        // Same single-instance lock as the console, using a separate pid file name.
        if (!FileUtils.lockFile(pidfile)) {
            System.err.println("SPS interactive process is already running");
            System.exit(0);
        }
        invokeMethod("com.sydalor.sps.console.command.CommandExecutor", "start", false);
    }

    /**
     * Loads the class through the context class loader, falling back to this class's loader, and
     * creates an instance with the no-argument constructor unless statics is true. A method named
     * "execute" is looked up with one String[] parameter and given the extra arguments; any other
     * name is looked up without parameters and the extra arguments are ignored. Reflection and
     * constructor failures propagate to the caller.
     */
    private static Object invokeMethod(String className, String method, boolean statics, Object... args)
            throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SPS.class.getClassLoader();
        }

        Class<?> clazz = loader.loadClass(className);
        Object target = null;
        Method reflectMethod = null;
        if (!statics) {
            // target object
            target = clazz.newInstance();
        }

        if ("execute".equals(method)) {
            reflectMethod = clazz.getMethod(method, String[].class);
            return reflectMethod.invoke(target, args);
        } else {
            reflectMethod = clazz.getMethod(method);
            return reflectMethod.invoke(target);
        }
    }

    /**
     * Check user is run as system administrator.
     *
     * @return <b>true</b> if it is allowed, otherwise print error message.
     */
    private static boolean isRunAsAdmin() {
        // We may have not initialized our delegator yet.
        // The writable check applies to non-Windows systems only.
        DataDelegator.getDelegator();
        File dbfile = new File(getWorkBase(), "var/sps.dat");
        if (!SystemUtils.IS_OS_WINDOWS && !FileUtils.isWritable(dbfile.getPath())) {
            String msg = "Error: please run as system administrator!";
            System.err.println(msg + dbfile.getPath() + ",user=" + System.getProperty("user.name"));
            return false;
        }
        return true;
    }

    /**
     * Uses the tray only when both tray support exists and a tray was created. On macOS the text
     * goes to a dialog instead of a tray balloon; elsewhere the balloon uses WARNING when no type
     * is given. Without a tray, Linux broadcasts the message to terminals through wall, and other
     * systems print it to stderr; the title is dropped in those fallbacks.
     */
    public static void showMessage(String title, String message, TrayIcon.MessageType type) {
        if (SPS.showTrayIcon() && tray != null) {
            if (SystemUtils.IS_OS_MAC) {
                showMessageInDialog(title, message);
            } else {
                if (type == null) {
                    type = TrayIcon.MessageType.WARNING; // default level
                }
                tray.displayMessage(title, message, type);
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            // display with wall command to terminals
            try {
                Runtime.getRuntime().exec(new String[] { "wall", message });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.err.println(message);
        }
    }

    public static boolean showTrayIcon() {
        return SystemTray.isSupported();
    }

    public static String getHome() {
        String home = System.getProperty(SPS_HOME);
        return FilenameUtils.normalizeNoEndSeparator(home);
    }

    /**
     * On Windows the SPS2 folder under PROGRAMDATA is created with log and var subfolders only
     * when it does not exist yet; a folder that exists but lacks them is used as is. Other systems
     * use sps.home.
     */
    public static String getWorkBase() {
        if (SystemUtils.IS_OS_WINDOWS) {
            File home = new File(System.getenv("PROGRAMDATA"), "SPS2");
            if (!home.exists()) {
                // init sps system folders
                home.mkdirs();
                new File(home, "log").mkdir();
                new File(home, "var").mkdir();
            }
            return home.getPath();
        } else {
            return getHome();
        }
    }

    /**
     * Creates a single SPS2 folder under the user's home when missing; mkdir does not create
     * missing parent folders.
     */
    public static File getUserHome() {
        File file = new File(SystemUtils.getUserHome(), "SPS2");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Set default locale for background service.
     *
     * @param newLocale the locale to use
     */
    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    /**
     * Get current locale.
     *
     * @return Locale
     */
    public static Locale getLocale() {
        // A thread's request language always wins; otherwise the shared locale is loaded once from
        // the langCode setting under the class lock.
        Locale requestLocale = USER_REQUEST_LANGUAGE.get();
        if (requestLocale != null) {
            return requestLocale;
        }
        synchronized (SPS.class) {
            if (locale == null) {
                locale = SpsUtils.parseLocale(DataDelegator.getDelegator().getConfig("langCode"));
            }
        }
        return locale;
    }

    /**
     * Show a dialog with message
     *
     * @param title dialog title
     * @param message message to show; null only closes the current dialog
     */
    public static void showMessageInDialog(final String title, final String message) {
        // Runs on the Swing event thread; any visible earlier dialog is closed first, which is why
        // a null message only closes it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isVisible()) {
                    dialog.dispose();
                }

                if (message == null) {
                    return;
                }

                try {
                    JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE,
                            JOptionPane.DEFAULT_OPTION, null, null, null);
                    Frame rootFrame = JOptionPane.getRootFrame();
                    // Keeping the root frame on top makes the warning appear above other windows.
                    rootFrame.setAlwaysOnTop(true);
                    pane.setComponentOrientation(rootFrame.getComponentOrientation());
                    dialog = pane.createDialog(rootFrame, title);
                    // The dialog from createDialog is modal, so this call blocks the event-thread
                    // task until the user closes it, and dispose then frees it.
                    dialog.setVisible(true);
                    dialog.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the pool startService created if there is one, otherwise builds a two-thread pool
     * once under the class lock.
     */
    public static ExecutorService getTaskRunner() {
        synchronized (SPS.class) {
            if (taskRunner == null) {
                taskRunner = Executors.newFixedThreadPool(2, SpsUtils.getThreadFactory(true));
            }
            return taskRunner;
        }
    }

    private static void toggleDebugger() {
        int servicePort = SpsUtils.getServicePort();
        // A port of 0 or a closed port both count as the service not running.
        if (servicePort == 0 || !NetUtils.isPortOpen(servicePort)) {
            System.err.println("SPS background service is not running");
            return;
        }

        Response response = null;
        // Sends the client id as the t parameter to the local debug endpoint; only a successful
        // reply is parsed, and its data field is printed.
        String reqUrl = String.format("https://127.0.0.1:%d/api/local/debug?t=%s", servicePort, SpsUtils.getSpsClientId());
        try {
            response = HttpUtils.get(reqUrl, null);
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                JSONObject json = JSON.parseObject(body.string());
                System.out.print(json.getString("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The response is always closed, and errors raised while closing are ignored.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Open default web browser to visit SPS management page.
     */
    private static void visitWeb() {
        String url = SpsUtils.getBaseUrl();
        // Linux starts firefox directly with the base URL; other systems use
        // SpsUtils.openWebBrowser.
        if (SystemUtils.IS_OS_LINUX) {
            try {
                Runtime.getRuntime().exec(new String[] { "firefox", url });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            SpsUtils.openWebBrowser(url);
        }
        // Exits right after launching, so main never prints usage for the web command.
        System.exit(0);
    }
}

/*
 * Runs a local control channel through which the console and interact processes talk to the
 * server. A background loop accepts loopback connections on an ephemeral port published in
 * sps.stat. Each connection is served by a Handler that registers itself by name after a connect
 * message carrying the client id. Registered handlers receive configuration changes pushed from
 * propertyChange. They may also send requests that stop the server, exit all processes, check or
 * change the admin password, or change the port. getScriptTestResult lets callers wait for the
 * next script result the console reports.
 */
package com.sydalor.sps.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.startup.NodeHandler;
import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.FileUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.Pids;
import com.sydalor.sps.utils.ScriptRunner;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.WebContainer;
import com.sydalor.sps.web.mvc.ApiAccessCounter;
import com.sydalor.sps.web.service.NodeMonitor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultNodeMonitor implements NodeMonitor, Runnable, InitializingBean, PropertyChangeListener {
    private static final Logger log = LoggerFactory.getLogger(DefaultNodeMonitor.class);

    /**
     * Keyed by the name each process gives at connect. The map is synchronized, but iterating its
     * values still needs a lock on the map, which is why shutdown and sendMessage hold it.
     */
    private final Map<String, Handler> handlers;
    private ApiAccessCounter apiAccessCounter;
    private Future<?> listening;
    private I18nProvider i18nProvider;
    private boolean active;

    public DefaultNodeMonitor(@Autowired ApiAccessCounter apiAccessCounter) {
        EventBus.getInstance().register(null, this);
        this.apiAccessCounter = apiAccessCounter;
        i18nProvider = I18nFactory.getI18nProvider();
        handlers = Collections.synchronizedMap(new HashMap<>(3));
    }

    /**
     * Tells each handler to exit and closes it; each stop also ends the accept loop and cancels
     * the listener task.
     */
    public void shutdown() {
        synchronized (handlers) {
            // stop() removes the handler from the map, so iterate over a copy
            for (Handler handler : new ArrayList<>(handlers.values())) {
                handler.send("exit");
                handler.stop();
            }
        }
    }

    @Override
    public Future<JSONObject> getScriptTestResult() {
        // Only the handler registered as console can produce a result; with none the method
        // returns null instead of a Future. The submitted call blocks a task-runner thread until
        // the console sends its next script message.
        Callable<JSONObject> callable = null;
        synchronized (this.handlers) {
            callable = this.handlers.get("console");
        }
        if (callable != null) {
            return SPS.getTaskRunner().submit(callable);
        }
        return null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String event = evt.getPropertyName();
        // Pushes go only to handlers whose name appears in this array.
        String[] target = {"console", null};
        if ("langCode".equals(event)) {
            String lang = DataDelegator.getDelegator().getConfig("langCode");
            sendMessage(target, "lang", "data", lang);
        } else if ("serverPort".equals(event)) {
            // A port change is not pushed; a message is stored instead, with 9443 shown as the old
            // port when the event carries none.
            String oldPort = StringUtils.defaultIfEmpty((String) evt.getOldValue(), "9443");
            MessageHelper.store(
                    MessageType.SPS,
                    "message.changeport.title",
                    "message.changeport.detail",
                    new String[] {
                            "port", oldPort,
                            "port1", (String) evt.getNewValue()
                    });
        } else if ("warning".equals(event)
                || "script".equals(event)
                || "shutdown".equals(event)
                || "debug".equals(event)) {
            sendMessage(target, event, "data", evt.getNewValue());
        } else if (StringUtils.startsWith(event, "spsLogo")) {
            Map<String, Object> data = Collections.singletonMap(event, evt.getNewValue());
            sendMessage(target, "script", "data", data);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        active = true;
        // active must be true before the task starts, or the loop would exit at once; the Future
        // is kept so a handler's stop can cancel the task.
        listening = Executors.newCachedThreadPool(SpsUtils.getThreadFactory()).submit(this);
    }

    @Override
    public void run() {
        ServerSocket serverSocket = null;
        try {
            // Port 0 lets the system pick a free port, which is written to sps.stat after the
            // service port so local processes can find both.
            serverSocket = new ServerSocket(0);
            int port = serverSocket.getLocalPort();
            log.info("Handle node message at port: " + port);
            int[] ports = {SpsUtils.getServicePort(), port};
            FileUtils.writeIntValues("sps.stat", ports);
            while (active) {
                Socket socket = serverSocket.accept();
                // Only connections from the loopback address get a handler; any other socket is
                // closed at once.
                if (socket.getInetAddress().isLoopbackAddress()) {
                    SPS.getTaskRunner().execute(new Handler(socket));
                } else {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                // The pause allows at most one accepted connection per second, and active is
                // rechecked only after an accept returns.
                Thread.sleep(1000);
            }
            log.info("Quit node handler");
        } catch (Exception e) {
            log.error("Failed to init node monitor", e);
        } finally {
            MqttUtils.closeQuietly(serverSocket);
        }
    }

    private void sendMessage(String[] targets, String event, Object... args) {
        synchronized (handlers) {
            for (Handler handler : handlers.values()) {
                if (ArrayUtils.contains(targets, handler.name)) {
                    handler.send(event, args);
                }
            }
        }
    }

    /**
     * Kills every process whose id is listed in sps.pid and then ends this JVM.
     */
    private void killAllService() {
        int[] pids = FileUtils.readIntValues("sps.pid");
        ScriptRunner.killProcess(pids);
        System.exit(0);
    }

    /**
     * Serves one local connection. As a Callable it lets getScriptTestResult wait for the
     * console's next script result, which lock, received and receivedResult pass from the reading
     * thread to the waiting one.
     */
    class Handler extends NodeHandler implements Callable<JSONObject> {
        private String name;
        private Lock lock = null;
        private Condition received = null;
        private JSONObject receivedResult = null;

        public Handler(Socket socket) {
            super(socket);
        }

        @Override
        public void run() {
            start();
            super.run();
            // The two-argument remove drops the entry only if it still maps to this handler, so a
            // newer connection under the same name stays registered.
            handlers.remove(name, this);
        }

        public boolean active() {
            return socket != null && !socket.isClosed();
        }

        public void stop() {
            // Stopping any single handler also clears the outer active flag and cancels the
            // listener task, so the server stops listening once its pending accept returns.
            DefaultNodeMonitor.this.active = false;
            handlers.remove(name);
            if (socket != null) {
                closeQuietly(socket);
            }
            if ("console".equals(name)) {
                // Clearing the console pid lets a new console pass the duplicate check at connect.
                Pids.setPid("console", 0);
            }
            listening.cancel(true);
        }

        @Override
        protected void receive() throws Exception {
            String data = reader.readLine();
            // A null line means the peer closed the stream; the EOFException reports that to the
            // caller.
            if (data == null) {
                throw new EOFException();
            }
            if (StringUtils.isNotBlank(data)) {
                JSONObject json = JSON.parseObject(data);
                String type = json.getString("type");
                // Test pings are answered before debug logging and before registration, so they
                // work on connections that never registered.
                if ("test".equals(type)) {
                    send(type, "data", "ok");
                    return;
                }
                if (SPS.isDebugEnabled()) {
                    DefaultNodeMonitor.log.info(data);
                }
                if ("connect".equals(type)) {
                    // Registration needs the client id as token t; on a mismatch the name is not
                    // set and the handler stays out of the map.
                    if (Objects.equals(SpsUtils.getSpsClientId(), json.getString("t"))) {
                        int pid = json.getIntValue("pid");
                        name = json.getString("name");
                        int initPid = Pids.getPid(name);
                        // A second process under a name is refused while the recorded pid belongs
                        // to a different running process; a stale or equal pid is replaced.
                        // Example: if recorded pid 120 is still running, a connect from pid 240
                        // gets error forbidden.
                        if (initPid > 0 && Pids.isRunning(initPid) && initPid != pid) {
                            send("error", "forbidden", true, "message",
                                "Process " + name + " already exists");
                            return;
                        }
                        Pids.setPid(name, pid);
                        handlers.put(name, this);
                    }
                    if ("console".equals(name)) {
                        send("debug", "data", SPS.isDebugEnabled());
                        Map<String, String> configs = DataDelegator.getDelegator().getConfigs();
                        String lang = SPS.getLocale().toString();
                        send("lang", "data", lang);
                        // Creating the lock is what enables call and the script branch of
                        // handleRequest for this handler.
                        lock = new ReentrantLock();
                        Map<String, Object> map = new HashMap<>(2);
                        for (Map.Entry<String, String> entry : configs.entrySet()) {
                            if (entry.getKey().startsWith("spsLogo")) {
                                map.put(entry.getKey(), entry.getValue());
                            }
                        }
                        send("logo", "data", map);
                    }
                } else if (name != null && accept(type)) {
                    handleRequest(type, json);
                }
            }
        }

        private void handleRequest(final String type, JSONObject json) throws Exception {
            if ("stop".equals(type)) {
                // stop closes this connection and then stops the web container.
                this.stop();
                WebContainer.stop();
            } else if ("exit".equals(type)) {
                // exit stores a stopped message, then kills the processes listed in sps.pid and
                // ends the JVM.
                MessageHelper.store(MessageType.SPS, "message.sps.stopped", null, new String[0]);
                this.stop();
                killAllService();
            } else if ("auth".equals(type)) {
                // This local lock is the per-name access lock, separate from the result lock
                // field. Once the name is locked, each attempt gets the locked message with the
                // retry limit and lock time. Otherwise a success clears the failure count, and a
                // failure records an attempt through tryLock.
                AccessLock lock = apiAccessCounter.getAccessLock();
                if (lock.isLocked(name)) {
                    String title = i18nProvider.getText("message.operation_fail");
                    String message = i18nProvider.getText(
                            "error.operation.locked",
                            SPS.getLocale(),
                            new Object[] {lock.getMaxRetries(), lock.getLockTime()});
                    send("auth", "data", false, "title", title, "message", message);
                } else {
                    String password = MqttUtils.decodeStr(json.getString("data"));
                    boolean pass = DataDelegator.getDelegator().authenticate("admin", password);
                    if (pass) {
                        lock.clear(name);
                        send("auth", "data", true);
                    } else {
                        lock.tryLock(name);
                        String title = i18nProvider.getText("tray.error.title");
                        String message = i18nProvider.getText("tray.input.message");
                        send("auth", "data", false, "title", title, "message", message);
                    }
                }
            } else if ("password".equals(type)) {
                String password = MqttUtils.decodeStr(json.getString("data"));
                // The decoded password must pass the validity check before it replaces the admin
                // password; a message is stored on success.
                if (!SpsUtils.isPasswordValid(password)) {
                    String error = i18nProvider.getText("error.password.tips");
                    send("password", "error", error);
                } else {
                    DataDelegator.getDelegator().changePassword("admin", password);
                    MessageHelper.store(
                            MessageType.PASSWORD,
                            "message.resetpassword.title",
                            null,
                            new String[0]);
                    send("password", "data", true);
                }
            } else if ("port".equals(type)) {
                int port = json.getIntValue("data");
                // A port is accepted only if it is positive and NetUtils reports it not open; it
                // is then saved as the serverPort config.
                if (port > 0 && !NetUtils.isPortOpen(port)) {
                    DataDelegator.getDelegator().setConfig("serverPort", String.valueOf(port));
                    send("port", "data", true);
                } else {
                    send("port", "error", "Port is not available");
                }
            } else if ("script".equals(type) && lock != null) {
                lock.lock();
                try {
                    receivedResult = json;
                    if (received != null) {
                        received.signal();
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        public void send(String type, Object... args) {
            JSONObject data = new JSONObject();
            data.put("type", type);
            // Arguments after the type are key and value pairs, and an odd trailing argument is
            // ignored. Example: send("password", "error", text) sends
            // {"type":"password","error":text}.
            for (int i = 0, n = args.length / 2; i < n; i++) {
                data.put((String) args[2 * i], args[2 * i + 1]);
            }
            super.send(data, null);
        }

        private boolean accept(String event) {
            // The console may stop, exit, authenticate or report scripts; interact may change the
            // password or port; any other name is refused.
            if ("console".equals(name)) {
                return "stop".equals(event)
                        || "exit".equals(event)
                        || "auth".equals(event)
                        || "script".equals(event);
            } else if ("interact".equals(name)) {
                return "password".equals(event) || "port".equals(event);
            }
            return false;
        }

        @Override
        public JSONObject call() throws Exception {
            // Returns null when this handler never became the console, since only that path
            // creates the lock.
            if (lock == null) {
                return null;
            }
            lock.lock();
            try {
                received = lock.newCondition();
                // A result that arrived before the lock was taken is returned without waiting;
                // otherwise the wait repeats until the reading thread stores one. An interrupt
                // ends the wait with null.
                while (receivedResult == null) {
                    received.await();
                }
                return receivedResult;
            } catch (Exception e) {
                return null;
            } finally {
                // a result is taken once, so the next request waits for the console's next one
                receivedResult = null;
                received = null;
                lock.unlock();
            }
        }
    }
}

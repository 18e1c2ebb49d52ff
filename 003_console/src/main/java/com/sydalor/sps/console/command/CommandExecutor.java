/*
 * Runs a one-shot console dialog that changes either the administrator password or the web service
 * port, sends that change as a request through the client node, then ends the process. start()
 * starts the node and runs interact() on the calling thread. Each request runs as an
 * AsyncOperation on a pooled thread: it sends the request and blocks on a condition until onDone
 * delivers the reply, while sendRequest waits at most 20 seconds for that result. Every prompt
 * shares one buffered reader over standard input, and readLine ends the process once input runs
 * out.
 */
package com.sydalor.sps.console.command;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.startup.ClientNode;
import com.sydalor.sps.startup.NodeHandler;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class CommandExecutor extends ClientNode {
    /**
     * A cached pool, so each request gets its own thread to block on while the prompt thread waits
     * with a timeout.
     */
    private ExecutorService executor;
    // One reader for every prompt: a reader reads ahead, so answers given at once stay in its buffer.
    private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    public CommandExecutor() {
        super("interact");
        executor = Executors.newCachedThreadPool(SpsUtils.getThreadFactory());
    }

    @Override
    public void start() {
        // The node must be started before interact() sends anything; interact() ends the process
        // with System.exit.
        super.start();
        interact();
    }
    
    /*
     * Start interchange with user
     */
    public void interact() {
        // Starting at 0 makes the menu show at least once. Unparsable input leaves menu unchanged,
        // and an answer like "3" parses but still repeats the menu.
        int menu = 0;
        
        // check option
        while(menu != 1 && menu != 2) {
            System.out.println("SPS background management console, please select command to continue[1,2]:");
            System.out.println("  [1] Change administrator's password(account: admin)");
            System.out.printf("  [2] Change port of web service(current port: %d)\n", SpsUtils.getServicePort());
            System.out.print("Your choice: ");
            try{
                menu = Integer.parseInt(readLine().trim());
            }catch(Exception e) {}
        }
        
        // Only 1 or 2 can reach here, so any value other than 1 selects the port branch.
        if(menu != 1) {
            System.out.println("You are changing port of web service");
            // The loop repeats until validatedPort accepts the input, and its exception message is
            // printed. Both outcomes of sendRequest leave the loop, so exactly one request is
            // sent.
            while(true) {
                System.out.print("Input a number for new port: ");
                // Blank input becomes null, which validatedPort rejects because a null value is
                // not numeric.
                String line = StringUtils.trimToNull(readLine());
                try{
                    int port = this.validatedPort(line);
                    // send
                    if(sendRequest("port", port)) {
                        System.out.printf("Web service port of SPS was changed to %d, and it will take effect at next run. Click any key to exit.\n", port);
                        break;
                    }else {
                        System.out.println("Operation commit failed, please check the new port if it is occupied and SPS service is up");
                        break;
                    }
                }catch(Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        else {
            System.out.println("You are changing administrator's password");
            String password = null;
            // Re-prompts while the answer is blank; the value is not trimmed, so inner and outer
            // spaces are kept.
            while(StringUtils.isBlank(password)) {
                System.out.print("New password: ");
                password = readLine();
            }

            String confirmPasswd = null;
            // Five confirmation attempts are allowed, and blank answers use one up too. After five
            // failures the flow falls through to the pause without sending anything.
            for(int i=0; i<5; i++) {
                System.out.print("Confirm password: ");
                confirmPasswd = readLine();
                if(StringUtils.isNotBlank(confirmPasswd)) {
                    if(Objects.equals(password, confirmPasswd)) {
                        if(sendRequest("password", password)) {
                            System.out.println("Password was changed, click any key to exit.");
                            break;
                        }
                        else {
                            System.out.println("Request failed, please check password complexity and SPS service is up or not");
                            break;
                        }
                    }
                    else {
                        System.out.println("Confirm password does not match");
                    }
                }
            }
        }
        
        // pause
        readLine();
        // The pause read needs a whole line, so Enter ends it; the node is stopped before the JVM
        // exits.
        this.stop();
        System.exit(0);
    }

    private boolean sendRequest(String type, Object value) {
        // The result is false on timeout, on interruption, or when the operation fails.
        AsyncOperation callback = new AsyncOperation(type, value);
        Future<Boolean> result = executor.submit(callback);
        try{
           return result.get(20, TimeUnit.SECONDS);
        }catch(Exception e) {
           return false;
        }        
    }

    /*
     * Read standard console input information 
     */
    public String readLine() {
        String line = null;
        // System.out is swapped for a discarded buffer while waiting for input, so anything
        // printed meanwhile is not shown. The finally block restores it even if the read fails.
        PrintStream systemOut = System.out;
        
        try
        {
            // hide system out
            System.setOut(new PrintStream(new ByteArrayOutputStream(512)));

            line = reader.readLine();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            System.setOut(systemOut);
        }
        
        // At end of input or on an error no answer can come, so the node is stopped and the process exits.
        if (line == null) {
            this.stop();
            System.exit(0);
        }
        return line;
    }

    /*
     * Check the value of new port
     * 
     * @param value
     * @return valid port 
     */
    public int validatedPort(String value) {
        // isNumeric accepts only digits, so null, empty, "-1" and "80a" are all rejected here; "0"
        // is refused explicitly.
        if(!StringUtils.isNumeric(value) || "0".equals(value)) {
            throw new RuntimeException("Invalid number");
        }
        
        int port = 0;
        // A digit string beyond int range, such as "99999999999", makes parseInt throw, and this
        // is reported with the same message.
        try{
            port = Integer.parseInt(value);
        }catch(Exception e) {
            throw new RuntimeException("Invalid number");
        }
        
        // A port for which NetUtils.isPortOpen reports true is refused as occupied.
        if(NetUtils.isPortOpen(port)) {
            throw new RuntimeException(String.format("Port %d is occupied", port));
        }
        return port;
    }

    @Override
    public void handle(String event, JSONObject data) {
        if("password".equals(event) || "port".equals(event)) {
            String error = data.getString("error");
            if(StringUtils.isNotBlank(error)) {
                // TODO Process error information
            }
        }
    }

    @Override
    protected void onStateChange() {
        // Only a lost connection is reported; reconnects print nothing.
        if(!isConnected()) {
            System.out.println("Connection was lost");
        }
    }

    /**
     * Turns the node's reply callback into a Callable result, with one instance per request. The
     * lock and condition are shared between call() on the pool thread and onDone() on the thread
     * that delivers the reply.
     */
    class AsyncOperation implements NodeHandler.Callback, Callable<Boolean>{
        private final Lock lock = new ReentrantLock();
        private final Condition complete = lock.newCondition();
        private String type;
        private Object data;
        /**
         * Null means no reply has arrived yet; the wait loop in call() depends on this.
         */
        private Boolean ok;
 
        public AsyncOperation(String type, Object data) {
           this.type = type;
           this.data = data;
        }
 
        @Override
        public void onDone(Object result) {           
            lock.lock();
            try{
                // A null reply counts as failure, so the waiting call() always gets a definite
                // answer.
                if(result != null) {
                    ok = (Boolean)result;
                }
                else {
                    ok = false;
                }
                // Wakes the pool thread blocked in call(); holding the lock keeps the write to ok
                // visible to it.
                complete.signal();
            } finally {
                lock.unlock();
            }            
        }
 
        @Override
        public Boolean call() throws Exception {
            // The lock is taken before sending, so onDone cannot set ok and signal until await()
            // releases the lock. This means a fast reply is not lost.
            lock.lock();
            try {
                Object val = data;
                // encode new password
                if("password".equals(type)) {
                    try{
                        // The password is encoded with MqttUtils.encodeStr before it is sent.
                        val = MqttUtils.encodeStr((String)data);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // send request
                CommandExecutor.this.send(type, this, new Object[]{"data", val});

                // wait for response
                while(ok == null) {
                    // await() releases the lock while waiting. The surrounding loop re-checks ok,
                    // so a spurious wakeup just waits again.
                    complete.await();
                }
                return ok;
            }catch(Exception e) {
                // Any failure, including interruption while waiting, is reported as false.
                return false;
            }finally {
                lock.unlock();
            } 
        } 
    }

    @Override
    protected void printLog(String msg) {
        
    }
}

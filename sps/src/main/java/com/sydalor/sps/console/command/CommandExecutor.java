/*
 * Runs a one-shot console dialog that lets an operator change the admin password or the web
 * service port, then stops the node and exits the process. start connects through the inherited
 * node and then blocks in interact, which reads every answer through readLine. sendRequest submits
 * an AsyncOperation to the pool and waits up to 20 seconds for it. AsyncOperation sends the
 * request with itself as the callback and waits on a condition until onDone stores the reply.
 */
package com.sydalor.sps.console.command;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.startup.ClientNode;
import com.sydalor.sps.startup.NodeHandler;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
   * Each request runs on its own pool thread, so the console thread can give up after a timeout
   * while the request waits for the service.
   */
  private ExecutorService executor = Executors.newCachedThreadPool(SpsUtils.getThreadFactory());
  // One reader for every prompt: a reader reads ahead, so answers given at once stay in its buffer.
  private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

  public CommandExecutor() {
    super("interact");
  }

  @Override
  public void start() {
    super.start();

    interact();
  }

  public void interact() {
    int menu = 0;
    // A parse failure leaves menu at its previous value, so input such as "abc" or "3" redisplays
    // the menu.
    while (menu != 1 && menu != 2) {
      System.out.println("SPS background management console, please select command to continue[1,2]:");
      System.out.println("  [1] Change administrator's password(account: admin)");
      System.out.printf("  [2] Change port of web service(current port: %d)\n", SpsUtils.getServicePort());
      System.out.print("Your choice: ");

      try {
        String line = readLine();
        menu = Integer.parseInt(line.trim());
      } catch (Exception e) {
        // 输入无效,重新选择
      }
    }

    // ... 修改密码
    if (menu == 1) {
      System.out.println("You are changing administrator's password");

      // 输入新密码
      String password = null;
      // isBlank also covers null, so an empty or whitespace-only password prompts again.
      while (StringUtils.isBlank(password)) {
        System.out.print("New password: ");
        password = readLine();
      }

      // 确认新密码
      String confirmPasswd = null;
      // At most five confirmation attempts, and blank answers use one up as well. After five
      // failures nothing is sent and the method goes on to the final read.
      for (int i = 0; i < 5; i++) {
        System.out.print("Confirm password: ");
        confirmPasswd = readLine();
        if (StringUtils.isNotBlank(confirmPasswd)) {
          if (Objects.equals(password, confirmPasswd)) {
            if (sendRequest("password", password)) {
              System.out.println("Password was changed, click any key to exit.");
            } else {
              System.out.println("Request failed, please check password complexity and SPS service is up or not");
            }
            break;
          } else {
            System.out.println("Confirm password does not match");
          }
        }
      }
    } else {
      // 修改端口
      System.out.println("You are changing port of web service");
      while (true) {
        System.out.print("Input a number for new port: ");

        // trimToNull turns blank input into null, which validatedPort rejects because isNumeric is
        // false for null.
        String line = StringUtils.trimToNull(readLine());
        try {
          // 检查输入是否有效
          int port = validatedPort(line);
          if (sendRequest("port", port)) {
            System.out.printf("Web service port of SPS was changed to %d, and it will take effect at next run. Click any key to exit.\n", port);
          } else {
            System.out.println("Operation commit failed, please check the new port if it is occupied and SPS service is up");
          }
          break;
        } catch (Exception e) {
          // 输入数字无效,继续提示
          System.out.println(e.getMessage());
        }
      }
    }

    // ... 输入字符结束
    readLine();

    // Shutdown happens only after the final line is read, so the result message stays on screen
    // until the user answers.
    stop();
    System.exit(0);
  }


  // 发送请求给sps
  private boolean sendRequest(String type, Object value) {
    AsyncOperation callback = new AsyncOperation(type, value);
    Future<Boolean> result = executor.submit(callback);
    try {
      // A timeout, an interruption or an exception inside call all come back as false, so the
      // caller only distinguishes success from failure.
      return result.get(20, TimeUnit.SECONDS);
    } catch (Exception e) {
      return false;
    }
  }


  // 从控制台读取行
  public String readLine() {
    String line = null;
    try {
      line = reader.readLine();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // At end of input or on a read error no answer can come, so the node is stopped and the process exits.
    if (line == null) {
      stop();
      System.exit(0);
    }
    return line;
  }

  // 检查字符串是否是有效端口
  public int validatedPort(String value) {
    int port;

    // isNumeric accepts only digit characters, so signs, spaces and decimals are rejected before
    // parsing.
    if (!StringUtils.isNumeric(value) || "0".equals(value)) {
      throw new RuntimeException("Invalid number");
    }

    // Digit strings can still exceed the int range, for example "99999999999", so parsing is
    // guarded separately.
    try {
      port = Integer.parseInt(value);
    } catch (Exception e) {
      throw new RuntimeException("Invalid number");
    }

    // A port that the check reports as open counts as already in use.
    if (NetUtils.isPortOpen(port)) {
      throw new RuntimeException(String.format("Port %d is occupied", port));
    }

    return port;
  }


  public void handle(String event, JSONObject data) {
    if ("password".equals(event) || "port".equals(event)) {
      // ... 检查结果
      String error = data.getString("error");
      if (StringUtils.isNotBlank(error)) {

      }
    }
  }

  protected void onStateChange() {
    // Only the loss of a connection is reported.
    if (!isConnected()) {
      System.out.println("Connection was lost");
    }
  }

  class AsyncOperation implements NodeHandler.Callback, Callable<Boolean> {
    private final Lock lock = new ReentrantLock();
    private final Condition complete = lock.newCondition();
    private String type;
    private Object data;
    /**
     * Null means no reply has arrived yet, and call waits on exactly this.
     */
    private Boolean ok;

    public AsyncOperation(String type, Object data) {
      this.type = type;
      this.data = data;
    }

    public void onDone(Object result) {
      lock.lock();
      try {
        // A null reply counts as a failure.
        if (result != null) {
          ok = (Boolean) result;
        } else {
          ok = false;
        }
        complete.signal();
      } finally {
        lock.unlock();
      }
    }

    @Override
    public Boolean call() throws Exception {
      // The lock is held while sending, so a reply that arrives quickly blocks in onDone until
      // await releases the lock, and the signal cannot be lost.
      lock.lock();

      try {
        Object val = data;
        // Only password requests are encoded before sending, while port values go out unchanged.
        if ("password".equals(type)) {
          try {
            val = MqttUtils.encodeStr((String) data);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        CommandExecutor.this.send(type, this, "data", val);
        // 等待sps返回结果
        while (ok == null) {
          complete.await();
        }
        return ok;
      } catch (Exception e) {
        return false;
      } finally {
        lock.unlock();
      }
    }
  }
}

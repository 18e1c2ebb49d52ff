package com.sydalor.sps.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Runs a stand-in device by hand (see README), driven by lines on standard input:
 * <pre>
 * java -cp stubs/devices/target/sps-devices.jar:stubs/devices/target/lib/* com.sydalor.sps.stubs.Devices nmc 127.0.0.2 [account password [segments]]
 * java -cp ...:dist/sps/lib/sps.jar com.sydalor.sps.stubs.Devices winpower 127.0.0.3 [account password]
 *   fail SECONDS            the power fails, SECONDS to shutdown
 *   restore                 the power is back
 *   settings DELAY DURATION the device's shutdown settings change
 *   measures                publish measures now
 *   stop, start             the device goes away, comes back
 * and for a Winpower server:
 *   warning REASON          a warning cmd with a reason code, such as CommunicationLost
 *   unlist ID               the server no longer lists the UPS or group
 *   push SPS_IP ACCOUNT PASSWORD ID DELAY DURATION   binds the SPS to the UPS or group
 *   quit
 * </pre>
 */
public class Devices {

    /** What happens to a stand-in UPS device; tests call these as the lines above do. */
    public interface PowerDevice {
        void powerFail(int seconds);

        void powerRestore();

        void pushSettings(int delay, int duration);

        void publishMeasures();

        void start() throws Exception;

        void stop();
    }

    static final String USAGE = "Lines: fail SECONDS | restore | settings DELAY DURATION | measures | stop | start | quit"
            + " | (winpower) warning REASON | unlist ID | push SPS_IP ACCOUNT PASSWORD ID DELAY DURATION";

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !"nmc".equals(args[0]) && !"winpower".equals(args[0])) {
            System.err.println("Usage: Devices nmc IP [ACCOUNT PASSWORD [SEGMENTS]] | winpower IP [ACCOUNT PASSWORD]");
            System.exit(2);
        }
        int[] segments = Arrays.stream((args.length > 4 ? args[4] : "0,1").split(",")).mapToInt(Integer::parseInt).toArray();
        String account = args.length > 3 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "admin";
        PowerDevice device = "nmc".equals(args[0]) ? new NmcCard(args[1], account, password, segments)
                : new WinpowerServer(args[1], account, password);
        WinpowerServer winpower = device instanceof WinpowerServer ? (WinpowerServer) device : null;
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim());) {
            String[] words = line.trim().split("\\s+");
            try {
                if ("stop".equals(words[0])) {
                    device.stop();
                } else if ("start".equals(words[0])) {
                    device.start();
                } else if ("fail".equals(words[0])) {
                    device.powerFail(Integer.parseInt(words[1]));
                } else if ("restore".equals(words[0])) {
                    device.powerRestore();
                } else if ("settings".equals(words[0])) {
                    device.pushSettings(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                } else if ("measures".equals(words[0])) {
                    device.publishMeasures();
                } else if (winpower != null && "warning".equals(words[0])) {
                    winpower.warn(words[1]);
                } else if (winpower != null && "unlist".equals(words[0])) {
                    winpower.unlist(words[1]);
                } else if (winpower != null && "push".equals(words[0])) {
                    String clientId = winpower.discover(words[1], false).getString("clientId");
                    winpower.push(words[1], words[2], words[3], winpower.pushBody(clientId, words[4],
                            Integer.parseInt(words[5]), Integer.parseInt(words[6])));
                } else if (!words[0].isEmpty()) {
                    System.out.println(USAGE);
                }
            } catch (Exception e) {
                System.out.println(e + "\n" + USAGE);
            }
        }
        device.stop();
        System.exit(0);
    }
}

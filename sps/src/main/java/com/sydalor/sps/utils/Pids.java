package com.sydalor.sps.utils;

import com.sydalor.sps.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;

public class Pids {

    public static final String SERVICE = "service";
    public static final String INTERACT = "interact";
    public static final String CONSOLE = "console";

    /**
     * java 程序的关闭钩子(运行时检测)
     */
    public static void addShutdownHook(){
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    /**
     * 获取当前运行时进程 id
     * @return 返回当前进程 id
     */
    public static int getRuntimePid() {

        String name = ManagementFactory.getRuntimeMXBean().getName();
        int i = name.indexOf('@');
        try {
            return Integer.parseInt(name.substring(0, i));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @param pid 被检测的 pid
     * @return 检测指定的 pid 是否存在(或是否正在运行)
     */
    public static boolean isRunning(int pid) {

        if(pid == 0) {return false;}
        String command = "ps -p " + pid;
        if(SystemUtils.IS_OS_WINDOWS) {
            command = "cmd /c tasklist /FI \"PID eq " + pid + "\"";
        }
        String strLine = null;
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            boolean result;
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            do {
                strLine = reader.readLine();
                if (strLine == null) {
                    result = false;
                    break;
                }
                // ps puts a pid as wide as its column at the start of the line, with no space before it
                if ((" " + strLine).contains(" " + pid + " ")) {
                    result = true;
                    break;
                }
            } while (true);

            return result;
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * @param key 指定的 PID keyword(service/console/interact)
     * @return 指定的 key 表示的 PID
     */
    public static int getPid(String key) {

        String[] names = {SERVICE, CONSOLE, INTERACT};
        int index = ArrayUtils.indexOf(names, key);
        if(index>=0) {
            int[] pids = FileUtils.readIntValues(Constants.PID_FILE);
            return pids != null && pids.length > index ? pids[index] : 0;
        }
        return 0;
    }

    /**
     * 设置指定 key 的 PID
     * @param key key
     * @param pid pid
     */
    public static void setPid(String key, int pid) {

        String[] names = {SERVICE, CONSOLE, INTERACT};
        int index = ArrayUtils.indexOf(names, key);
        if(index<0) {return ;}

        int[] pids = FileUtils.readIntValues(Constants.PID_FILE);
        if(pids.length < names.length) {
            int[] padded = new int[3];
            if(pids.length > 0) {
                System.arraycopy(pids, 0, padded, 0, pids.length);
            }else {
                Arrays.fill(padded, 0);
            }
            pids = padded;
        }
        pids[index] = pid;
        FileUtils.writeIntValues(Constants.PID_FILE, pids);
    }

    static class ShutdownHook extends Thread {

        public ShutdownHook() {
            Pids.setPid(SERVICE, Pids.getRuntimePid());
        }

        @Override
        public void run() {
            Pids.setPid(SERVICE, 0);
        }
    }
}

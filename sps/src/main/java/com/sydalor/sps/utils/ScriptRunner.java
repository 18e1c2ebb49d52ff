/*
 * Runs external scripts and operating-system commands, such as starting the service, killing
 * processes, shutting down and suspending, as child processes in the work base directory. Each
 * platform gets its own command line, chosen from the SystemUtils flags. runScript appends a
 * header, the script's merged output and the elapsed time to a log file, while testScript writes
 * the output or an error message to a stream the caller supplies. Both check that the file exists
 * and call ensureExecutable before exec, the single place where processes are started, waited on
 * with a timeout and given their output stream.
 */
package com.sydalor.sps.utils;

import com.sydalor.sps.SPS;
import com.sydalor.sps.i18n.I18nFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import monitor1.ShareMemFuns;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.StopWatch;

public abstract class ScriptRunner {

    /**
     * The path is relative to the work base. When it cannot be touched, runScript falls back to
     * the bare file name under the user home.
     */
    public static final String scriptLogFile = "log/script.log";

    /**
     * Returns the given path when it exists. Otherwise it keeps only the last name component and
     * resolves it inside the work base's script directory, so "/old/dir/off.sh" becomes
     * <workBase>/script/off.sh. The returned file may still not exist, and the run methods check
     * that.
     */
    static public File findScript(String file) {
        File resultFile = new File(file);
        if (resultFile.exists()) {
            return resultFile;
        }
        File dir = new File(SPS.getWorkBase(), "script");
        return new File(dir, FilenameUtils.getName(file));
    }

    /**
     * Runs in non-testing mode with the caller's timeout, given in seconds.
     */
    static public void runScript(File scriptFile, String message, int timeout) {
        runScript(scriptFile, message, timeout, false);
    }

    /**
     * Uses a fixed 60 second timeout.
     */
    static public void runScript(File scriptFile, String message, boolean testing) {
    	runScript(scriptFile, message, 60, testing);
    }
    
    /**
     * Appends one run record to the script log. Every failure, including a missing or
     * non-executable script, is written into the log as its message and never reaches the caller.
     */
    static public void runScript(File scriptFile, String message, int timeout, boolean testing) {

        File outFile = new File(SPS.getWorkBase(), scriptLogFile);
        try {
            // touch also creates missing parent directories. If it fails, the log moves to the
            // user home.
            org.apache.commons.io.FileUtils.touch(outFile);
        } catch (IOException e) {
            outFile = new File(SPS.getUserHome(), FilenameUtils.getName(scriptLogFile));
        }

        FileOutputStream fileOut = null;
        BufferedOutputStream bufOut = null;
        PrintWriter errWriter = null;
        FileLock fileLock = null;
        try {
            fileOut = new FileOutputStream(outFile, true);
            // tryLock does not wait. It gives null when another process already holds an
            // overlapping lock, and the lock it does get is released in finally.
            fileLock = fileOut.getChannel().tryLock();
            bufOut = new BufferedOutputStream(fileOut);
            errWriter = new PrintWriter(new OutputStreamWriter(bufOut, StandardCharsets.UTF_8));

            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            errWriter.println();
            errWriter.println(String.format("%s - shutdown script: %s"
                    , DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")
                    , scriptFile.getPath())
            );
            errWriter.printf("    %s", message);
            errWriter.println();
            errWriter.println("*********************** script output **********************");

            // The header is written before this check, so even a missing script leaves a
            // timestamped entry with the error text beneath it.
            if (scriptFile.exists() == false) {
                throw new FileNotFoundException("File does not exist: " + scriptFile.getPath());
            }

            ensureExecutable(scriptFile);
            String[] cmds = new String[]{normalize(scriptFile.getPath())};
            // In testing mode on Windows, the script is launched through "cmd /c start" with a
            // window title, so it opens in a window of its own.
            if (SystemUtils.IS_OS_WINDOWS && testing) {
                cmds = new String[]{"cmd", "/c", "start", "SPS - Run shutdown script", cmds[0]};
            }
            // This flush is required because exec writes the child's output straight into bufOut.
            // Without it, header text still buffered in the writer would land after the script
            // output.
            errWriter.flush();

            // The boolean result is ignored. A timeout shows only as missing output between the
            // two star lines.
            exec(cmds, timeout, bufOut);

            errWriter.println();
            stopWatch.stop();
            // Converts the elapsed milliseconds to seconds with at most two decimals and no
            // grouping, so 1500 ms prints "1.5" and 61000 ms prints "61".
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setGroupingUsed(false);
            numberFormat.setMaximumFractionDigits(2);
            double interval = stopWatch.getTime() / 1000.0;
            errWriter.println(StringUtils.repeat("*", 60));
            errWriter.printf("%s - Finished in %ss\n"
                    , DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")
                    , numberFormat.format(interval)
            );
            errWriter.flush();

        } catch (Exception e) {
            try {
                errWriter.println(e.getMessage());
            } catch (Exception ignore) {
            }
        } finally {
            // Closes the writer first, which flushes through to the file, then the lock, then the
            // stream. Each step swallows its own exception so the later steps still run.
            try {
                errWriter.close();
            } catch (Exception ignore) {
            }
            try {
                fileLock.close();
            } catch (Exception ignore) {
            }
            // errWriter is still null when tryLock threw, so the file is closed here as well
            MqttUtils.closeQuietly(fileOut);
        }
    }

    /**
     * Returns true only when the script exists, is executable and finishes within 60 seconds.
     * Otherwise it writes the reason to outStream and returns false. The stream is flushed but not
     * closed, so the caller keeps ownership of it.
     */
    static public boolean testScript(File testFile, OutputStream outStream, boolean testing) {

        PrintWriter errWriter = null;
        try {
            errWriter = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
            if (testFile.exists() == false) {
                String message = I18nFactory.getI18nProvider().getText("error.script.not_exist", "", testFile.getName());
                throw new FileNotFoundException(message);
            }
            ensureExecutable(testFile);
            String[] cmds = new String[]{normalize(testFile.getPath())};
            if (SystemUtils.IS_OS_WINDOWS && testing) {
                cmds = new String[]{"cmd", "/c", "start", "SPS - Test script", cmds[0]};
            }
            // When the process cannot start, exec has already written "Failed to exec" into
            // outStream. It still returns false, so the timeout text is added after that message.
            if (!exec(cmds, 60, outStream)) {
                throw new Exception(I18nFactory.getI18nProvider().getText("error.script.exec_timeout"));
            }
            return true;
        } catch (Exception e) {
            try {
                errWriter.println(e.getMessage());
            } catch (Exception ignore) {
            }
        } finally {
            try {
                errWriter.flush();
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * Does nothing if the file is already executable. On Linux or macOS it runs chmod +x and
     * returns once chmod finishes within one second, whatever chmod's exit status. On any other
     * OS, or when chmod does not finish in time, it throws an IOException with a localized
     * message.
     */
    static public void ensureExecutable(File scriptFile) throws IOException {

        if (Files.isExecutable(Paths.get(scriptFile.toURI())) == false) {

            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
                String[] cmds = new String[]{"chmod", "+x", normalize(scriptFile.getPath())};
                if (exec(cmds, 1, null)) {
                    return;
                }
            }

            String message = I18nFactory.getI18nProvider().getText("error.script.not_executable", "", scriptFile.getName());
            throw new IOException(message);
        }
    }

    /**
     * Starts cmds in the work base directory and waits up to timeout seconds. It returns true only
     * if the process ended in that time and never looks at the exit code. With a stream, stdout
     * and stderr are merged into a temp file named from the current millis in hex. That file is
     * copied to the stream only on completion and deleted in finally.
     */
    static public boolean exec(String[] cmds, int timeout, OutputStream outputStream) {

        ProcessBuilder procBuilder = new ProcessBuilder()
                .command(cmds);

        boolean ok = false;
        File cmdLogTempFile = null;
        Process process = null;
        try {
            procBuilder.directory(new File(SPS.getWorkBase()));
            if (outputStream != null) {
                String execLogFilename = "exec-" + Long.toHexString(System.currentTimeMillis()) + ".log";
                cmdLogTempFile = new File(SystemUtils.getJavaIoTmpDir(), execLogFilename);
                procBuilder.redirectErrorStream(true);
                procBuilder.redirectOutput(cmdLogTempFile);
            }
            process = procBuilder.start();
            // On timeout nothing is copied, and finally destroys the process that is still
            // running.
            if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                if (outputStream != null) {
                    org.apache.commons.io.FileUtils.copyFile(cmdLogTempFile, outputStream);
                }
                ok = true;
            }
        } catch (Exception ignore) {
            if (outputStream != null) {
                try {
                    String message = "Failed to exec: " + StringUtils.join(cmds, " ");
                    outputStream.write(message.getBytes());
                } catch (IOException ignore1) {
                }
            }
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (cmdLogTempFile != null) {
                cmdLogTempFile.delete();
            }
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ignore) {
                }
            }
        }
        return ok;
    }

    /**
     * Ignores exec's result, so a failure to start is silent. On Windows, a PowerShell
     * Start-Process with the RunAs verb runs "sc.exe start SPS2Service" elevated.
     */
    static public void startSPSService() {
        if (SystemUtils.IS_OS_WINDOWS) {
            // start service with elevated permissions for Windows
            String[] commands = {"powershell.exe", "Start-Process", "sc.exe"
                    , "-ArgumentList", "start,SPS2Service"
                    , "-Verb", "RunAs"
            };
            exec(commands, 20, null);
        } else if (SystemUtils.IS_OS_LINUX) {
            String[] commands = {normalize(SPS.getHome() + "/SPS2"), "&"};
            exec(commands, 10, null);
        } else if (SystemUtils.IS_OS_MAC) {
            String[] commands = {normalize(SPS.getHome() + "/agent"), "start", "&"};
            exec(commands, 10, null);
        } else {
            System.err.printf("OS '%s' is not supported", SystemUtils.OS_NAME);
        }
    }

    /**
     * Skips pids that are not positive. On Windows it builds the taskkill argument list and runs
     * it elevated through PowerShell; pids 12 and 0 give "/F,/PID,12,/T", where /T also ends child
     * processes. On Linux and macOS it sends kill -9 with the remaining pids and runs nothing when
     * none are left, because the list size stays at 2.
     */
    static public void killProcess(int... processId) {
        if (SystemUtils.IS_OS_WINDOWS) {
            StringBuilder argBuilder = new StringBuilder(30);
            argBuilder.append("/F");
            for (int pid : processId) {
                if (pid > 0) {
                    argBuilder.append(',').append("/PID").append(',').append(pid);
                }
            }
            argBuilder.append(",/T");

            String[] commands = {"powershell.exe", "Start-Process", "taskkill.exe"
                    , "-ArgumentList", argBuilder.toString()
                    , "-Verb", "RunAs"
            };
            exec(commands, 5, null);

        } else if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            List<String> cmds = new ArrayList<>(2 + processId.length);
            cmds.add("kill");
            cmds.add("-9");
            for (int pid : processId) {
                if (pid > 0) {
                    cmds.add(String.valueOf(pid));
                }
            }
            if (cmds.size() > 2) {
                exec(cmds.toArray(new String[cmds.size()]), 2, null);
            }
        } else {
            System.err.printf("OS '%s' is not supported", SystemUtils.OS_NAME);
        }
    }

    /**
     * Windows and Linux power off at once through the shutdown command. On macOS the call goes
     * through ShareMemFuns instead.
     */
    static public void shutdownOs() {
        if (SystemUtils.IS_OS_WINDOWS) {
            String[] commands = {"shutdown", "-s", "-f", "-t", "0"};
            exec(commands, 10, null);

        } else if (SystemUtils.IS_OS_LINUX) {
            String[] commands = {"shutdown", "-P", "now"};
            exec(commands, 10, null);

        } else if (SystemUtils.IS_OS_MAC) {
        	ShareMemFuns.ShutdownOS();

        } else {
            System.err.printf("OS '%s' is not supported", SystemUtils.OS_NAME);
        }
    }

    /**
     * On Windows, "shutdown -h" hibernates. On Linux, systemctl suspends, and on macOS the call
     * goes through ShareMemFuns.
     */
    static public void suspendOs() {
        if (SystemUtils.IS_OS_WINDOWS) {
            String[] commands = {"shutdown", "-h", "-f"};
            exec(commands, 10, null);

        } else if (SystemUtils.IS_OS_LINUX) {
            String[] commands = {"systemctl", "suspend"};
            exec(commands, 10, null);

        } else if (SystemUtils.IS_OS_MAC) {
            ShareMemFuns.SuspendOS();

        } else {
            System.err.printf("OS '%s' is not supported", SystemUtils.OS_NAME);
        }
    }

    /**
     * Returns null when FilenameUtils.normalize rejects the path, for example a ".." that climbs
     * above the root. On Windows a path with a space is wrapped in double quotes, e.g. C:\a b\x.bat
     * becomes "C:\a b\x.bat"; elsewhere ProcessBuilder passes each argument as it is, with no shell.
     */
    static public String normalize(String path) {
        String normalized = FilenameUtils.normalize(path);
        if (normalized != null && SystemUtils.IS_OS_WINDOWS && normalized.indexOf(' ') >= 0) {
            normalized = "\"" + normalized + "\"";
        }
        return normalized;
    }
}

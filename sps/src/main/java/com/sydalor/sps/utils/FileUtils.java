/*
 * Reads and writes small data files under var/ in the SPS work base, including
 * whitespace-separated integer lists, and offers quiet close helpers. lockFile claims a file for
 * the life of the JVM. testLock first rejects a Windows file that another process holds; then a
 * daemon thread takes an exclusive channel lock and keeps it while the caller waits up to a second
 * for a failure signal. Most methods swallow I/O errors and return a fallback value instead of
 * throwing.
 */
package com.sydalor.sps.utils;

import com.sydalor.sps.SPS;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * 文件操作工具。
 */
public class FileUtils {

    /**
     * Paths that start with / are used as given, and other paths resolve against the SPS home.
     * touch creates the file or updates its modified time, so a passing check leaves the file in
     * place. Any failure gives false.
     */
    public static boolean isWritable(String path) {
        File file;
        if (StringUtils.startsWith(path, "/")) {
            file = new File(path);
        } else {
            file = new File(SPS.getHome(), path);
        }
        try {
            org.apache.commons.io.FileUtils.touch(file);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 读取 $work_base/var/
     */
    public static byte[] readDataFile(String name) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            inputStream = new FileInputStream(getDataFile(name));
            IOUtils.copy(inputStream, output);
        } catch (Exception e) {

        } finally {
            closeQuietly(inputStream);
        }
        // A missing or unreadable file yields an empty array rather than an error, so callers
        // cannot tell it apart from an empty file.
        return output.toByteArray();
    }

    /**
     * 写入 $work_base/var/
     */
    public static void writeDataFile(String name, byte[] data) {
        FileOutputStream outputStream = null;
        FileChannel channel = null;
        FileLock lock = null;
        try {
            // Opening the stream truncates the file before the lock is taken. The exclusive lock
            // then covers the write, and the lock is released before the channel and stream are
            // closed.
            outputStream = new FileOutputStream(getDataFile(name));
            channel = outputStream.getChannel();
            lock = channel.lock();
            IOUtils.write(data, outputStream);
        } catch (IOException e) {
        } finally {
            closeQuietly(lock);
            closeQuietly(channel);
            closeQuietly(outputStream);
        }
    }

    /**
     * Writes the values separated by spaces, so 3, 10, 7 become "3 10 7"; with no values the file
     * is left empty.
     */
    public static void writeIntValues(String filename, int... items) {
        StringBuilder buf = new StringBuilder(30);
        for (int item : items) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(item);
        }
        writeDataFile(filename, buf.toString().getBytes());
    }

    public static int[] readIntValues(String filename) {
        int[] items;
        try {
            String data = new String(readDataFile(filename), StandardCharsets.UTF_8);
            StringTokenizer tokenizer = new StringTokenizer(data);
            items = new int[tokenizer.countTokens()];
            // Any token that is not an integer makes the whole result an empty array, not a
            // partial one. A missing file gives zero tokens and so also an empty array.
            for (int i = 0; tokenizer.hasMoreElements(); i++) {
                items[i] = Integer.parseInt(tokenizer.nextToken());
            }
        } catch (Exception e) {
            items = new int[0];
        }
        return items;
    }

    public static File getDataFile(String name) {
        return new File(SPS.getWorkBase(), "var/" + name);
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 检查文件是否不存在或可删除
     */
    public static boolean testLock(File f) {
        // On Windows deletes an existing file, which fails while another process holds it open.
        // Returns true only if the file was absent or the delete succeeded. Elsewhere a held file
        // can be deleted, so it is kept and lockFile's tryLock is the test.
        try {
            if (!f.exists() || !SystemUtils.IS_OS_WINDOWS) {
                return true;
            }
            return f.delete();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 锁定文件
     */
    public static boolean lockFile(final File f) {
        if (!testLock(f)) {
            return false;
        }
        // Starts true so the caller reports success unless the thread records a failure before the
        // wait ends.
        MutableBoolean locked = new MutableBoolean();
        locked.setValue(true);

        // The thread holds an exclusive channel lock on f while waiting on locked. Only this method
        // can reach locked and nothing notifies it, so the lock stays held until the JVM exits.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (locked) {
                    FileOutputStream out = null;
                    FileChannel ch = null;
                    try {
                        // Opening the stream truncates f before the lock attempt.
                        out = new FileOutputStream(f);
                        ch = out.getChannel();
                        // If another process holds the lock, tryLock gives null and the caller
                        // gets false.
                        if (ch.tryLock() == null) {
                            throw new IOException("Locked by another process: " + f);
                        }
                        for (int i = 0; i < 5; i++) {
                            locked.wait();
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        locked.setFalse();
                    } finally {
                        IOUtils.closeQuietly(ch);
                        IOUtils.closeQuietly(out);
                        // Wakes the caller if it is already waiting, so a failed lock returns
                        // false without using the whole second.
                        locked.notify();
                    }
                }
            }
        });
        // As a daemon, this thread lets the JVM exit while it still waits.
        t.setDaemon(true);
        t.start();
        synchronized (locked) {
            try {
                // When the lock succeeds nothing notifies here, so success is reported only after
                // the full one-second wait. If the thread fails before this wait begins, the wait
                // also runs to its limit and then returns false.
                locked.wait(1000);
            } catch (InterruptedException e) {
            }
            return locked.booleanValue();
        }
    }

}

/*
 * Links the native methods declared here when the class is first initialised. It copies a bundled
 * library resource to a temp file, marks it executable on non-Windows systems and loads it.
 * Failures are only printed, so the class still initialises and later native calls throw
 * UnsatisfiedLinkError.
 */
package monitor1;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class ShareMemFuns {

	// 访问共享内存函数
	public native static void SaveAndQuit(int Save);
	public native static void ShutdownOS(String Message, int ShutSignal);
	public native static void ShutdownOS();
	public native static void SuspendOS();
	public native static String getDomainName(int maxlen);
	
	static {
		loadLibrary();
	}
	private static boolean loadLibrary() 
	{
		String nativeLibraryName = "libsmemoryx86.jnilib";
		File extractedLibFile;
		try {
			// createTempFile picks a unique name, so separate JVMs each load their own copy.
			extractedLibFile = File.createTempFile("libsmemoryx86", ".jnilib", SystemUtils.getJavaIoTmpDir());
			extractedLibFile.deleteOnExit();

			// copy native library stream to temp folder
			FileUtils.copyInputStreamToFile(ShareMemFuns.class.getResourceAsStream(nativeLibraryName), extractedLibFile);
			
			if (!SystemUtils.IS_OS_WINDOWS) {
				try {
					// waitFor lets chmod finish before System.load runs; chmod errors are ignored.
					Runtime.getRuntime().exec(
							new String[] { "chmod", "755", extractedLibFile.getAbsolutePath() })
							.waitFor();
				} catch (Throwable e) {
					
				}
			}
		} catch (IOException e) {
			System.err.println(e);
			return false;
		}

		try {

			System.load(extractedLibFile.getAbsolutePath());
			return true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println(e);
			return false;
		}
	}
}

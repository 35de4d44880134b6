package bootloader;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the program: the launch path is the folder it is started from.
 */
public final class Launcher
{
	public static void main(String []args) throws Exception
	{
		String launchPath = new File("").getAbsolutePath() + File.separator ;
		String tempUpdatePath = Files.createTempDirectory("update").toString() + File.separator ;

		BootInterface app = new boot.MainAppThread() ;
		app.init(args, launchPath, tempUpdatePath) ;
		app.run() ;
		app.cleanUp() ;
	}
}

package bootloader;

import com.galretia.utils.FileHelper;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the program: the launch path is the folder it is started from.
 * An update package downloaded while it ran is unzipped over the launch path when it stops;
 * the temporary update folder is then removed.
 */
public final class Launcher
{
	public static void main(String []args) throws Exception
	{
		final String launchPath = new File("").getAbsolutePath() + File.separator ;
		final String tempUpdatePath = Files.createTempDirectory("update").toString() + File.separator ;

		final BootInterface app = new boot.MainAppThread() ;
		app.init(args, launchPath, tempUpdatePath) ;
		Thread update = new Thread()
		{
			public void run()
			{
				try
				{
					if(app.needUpdate())
						for(File zip : new File(tempUpdatePath).listFiles())
							FileHelper.extractZip(zip.getPath(), launchPath, null, null) ;
				}
				catch(Exception e)
				{
					e.printStackTrace() ;
				}
				finally
				{
					FileHelper.cleanFolder(tempUpdatePath, true, null) ;
					new File(tempUpdatePath).delete() ;
				}
			}
		} ;
		// the check for updates at start ends with System.exit
		Runtime.getRuntime().addShutdownHook(update) ;
		app.run() ;
		Runtime.getRuntime().removeShutdownHook(update) ;
		update.run() ;
		app.cleanUp() ;
	}
}

/*
 * Boots the application. init records the launch and update paths, loads configuration, reads
 * command-line flags and builds the SWT user interface on galretia.xml under the user home path,
 * and run then opens it. init must come before run, needUpdate and secondStart, which use mui
 * without a null check.
 */
package boot;

import bootloader.BootInterface;

import com.galretia.userinterface.MainSWTUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

/**
 * 
 * Parse launch parameter.
 * <p>
 * Initialize various properties from configuration file.
 * <p>
 * Start the main application user interface.
 *
 */
public final class MainAppThread implements BootInterface
{
	
	private MainSWTUI mui = null ;
	private String walletFile = null ;
	private boolean bStartMinimized = false ;
	
	public void init(String []args, String launchPath, String tempUpdatePath)
	{
		
		SystemProperties.getInstance().setLaunchPath(launchPath) ;
		SystemProperties.getInstance().setTempUpdatePath(tempUpdatePath) ;
		Configuration.setConfig() ;
		
		// Let's check if arguments corresponding to a wallet file
		for(int i = 0; i < args.length; i++)
		{
			if(args[i].equalsIgnoreCase("-minimized"))
				bStartMinimized = true ;
			else
			{
				if(args[i].equalsIgnoreCase("-log"))
					MessageStack.getInstance().setLogToFile(true) ;
				else
				{
					if(args[i].equalsIgnoreCase("-loglevel"))
					{
						// Takes the next argument as the level and skips it; if none follows or it
						// is not an integer, init throws.
						MessageStack.getInstance().setLogLevel(Integer.parseInt(args[++i])) ;
					}
			    	else
			    		// This should be a wallet path as first argument
			    		walletFile = args[i] ;
				}
			}
		}

		
		mui = new MainSWTUI(SystemProperties.getInstance().getUserHomePath() + "galretia.xml") ;
	}
	
	public void run()
	{
		mui.launchUI(walletFile, bStartMinimized) ;
	}
	
	public boolean isRunning()
	{
		// True whenever no UI exists, so both before init and after cleanUp.
		if(mui == null)
			return true ;

		return mui.isRunning() ;
	}
	
	public boolean needUpdate()
	{
		return mui.needUpdate() ;
	}
	
	public synchronized void cleanUp()
	{
		SystemProperties.getInstance().cleanUp() ;
		ApplicationProperties.getInstance().cleanUp() ;
		
		mui = null ;
	}

	public synchronized void secondStart(String []args)
	{
		mui.showConsole() ;
	}
	
}

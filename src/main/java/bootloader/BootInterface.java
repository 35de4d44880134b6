package bootloader;

/**
 * The application that the launcher starts: boot.MainAppThread implements it.
 */
public interface BootInterface
{
	/**
	 * @param args the command line arguments, unchanged
	 * @param launchPath the program's folder, absolute, ending with a separator
	 * @param tempUpdatePath a temporary folder for a downloaded update
	 */
	public void init(String []args, String launchPath, String tempUpdatePath) ;

	/**
	 * Runs the user interface until its window closes.
	 */
	public void run() ;

	public boolean isRunning() ;

	public boolean needUpdate() ;

	public void cleanUp() ;

	/**
	 * Called when the program is started again while it runs.
	 */
	public void secondStart(String []args) ;
}

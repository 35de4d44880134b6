/*
 * Starts the SWT desktop application and owns its main window. launchUI loads properties and
 * assigns a persistent UID and UI language. It then queues a startup sequence that loads
 * repositories, cleans temporary files, builds the shell, may show license, registration, update
 * and readme dialogs, contacts a check server and opens the main editor, while a splash screen
 * shows progress. It then runs the SWT event loop until ApplicationProperties reports the run
 * stopped or the display is disposed. Window size, position and maximized state live in
 * ApplicationProperties, written back by shell listeners. doClose decides whether closing hides
 * the window or ends the run.
 */
package com.galretia.userinterface;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.BrowserDialog;
import com.galretia.userinterface.dialogs.LicenseValidatorFactory;
import com.galretia.userinterface.interfaces.ILicenseValidator;
import com.galretia.userinterface.interfaces.IUpdateManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Brand;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;

public final class MainSWTUI {
    /**
     * Share of the display width, and of its height plus top offset, given to the window when no
     * size is stored.
     */
    private static final double DEFAULTSCREENSIZEPERCENT = 0.80;
    /**
     * Height-to-width ratio of a 16:10 screen, 0.625; flatter displays, such as 1920x1080 at
     * 0.5625, are treated as wide in initUI.
     */
    private static final double SCREENRATIO1610 = 10. / 16.;
    
    // ApplicationProperties entries
    private static final String APPWIDTH = "APPWIDTH";
    private static final String APPHEIGHT = "APPHEIGHT";
    private static final String APPPOSX = "APPPOSX";
    private static final String APPPOSY = "APPPOSY";
    private static final String APPMAXIMIZED = "APPMAXIMIZED";
    
    /**
     * Number of single steps the splash is advanced by during startup: one each after loading
     * repositories, cleaning the temp folder, building the UI, the update check or its skip, the
     * server check, maintenance and launching the editor, seven in all.
     */
    private static final int MAXPROGRESSELEMENT = 7;
    /**
     * Milliseconds in one day, 86,400,000, which still fits in an int; multiplying it by a day
     * count is done in long arithmetic in cleanTempFolder.
     */
    private static final int DAYSTOMS = 24 * 3600 * 1000;
    
    private Display display;
    private Shell shell;
    private AllRepositories allRepo;
    private String propertiesFile;
    private SplashScreen splash;
    
    // Editor
    private MainEditorUI editor;
    
    // Radix used to build the UID
    private static final int BASE36 = 36;
    
    /**
     * Readme address shared by isShowReadMe, showReadMe and callMummy; null means it is not known
     * yet, and once set it is reused without probing the server again.
     */
    private static String readmeURL = null;
    
    /**
     * Leaves display null so that launchUI creates its own Display.
     */
    public MainSWTUI( String propertiesFileName ) {
        this.propertiesFile = propertiesFileName;
        MessageStack.getInstance().addText( "SWT Platform / version: " + SWT.getPlatform() + " / " + SWT.getVersion() );
    }
    
    /**
     * Uses a Display created by the caller; launchUI then skips creating one but still disposes it
     * when the event loop ends.
     */
    public MainSWTUI( Display aDisplay, String propertiesFileName ) {
        this.propertiesFile = propertiesFileName;
        MessageStack.getInstance().addText( "SWT Platform / version: " + SWT.getPlatform() + " / " + SWT.getVersion() );
        this.display = aDisplay;
    }
    
    /**
     * The license dialog is shown only while LICENSEACCEPTED is unset, with the splash hidden so
     * it cannot cover the dialog. Refusing exits the process; accepting, or a value already set,
     * stores true.
     */
    private void showEULA() {
        // first run, need to accept license
        if( ApplicationProperties.getInstance().getValue( "LICENSEACCEPTED" ) == null ) {
            splash.hide();
            // need to accept license to go
            if( ! acceptLicense() ) {
                System.exit( 0 );
            }
            splash.show();
        }
        ApplicationProperties.getInstance().setValue( "LICENSEACCEPTED", String.valueOf( true ) );
    }

    /**
     * Both reactions are registered before execute, which may call them. On expiration the user is
     * alerted and the process exits, and before any prompt the splash is hidden; it is shown again
     * after execute returns.
     */
    private void showRegister() {
        final RegisterWorkflow rgw = BrandElementFactory.getRegisterManager().newRegisterWorkflow();
        // initialize reactions before first execution
        rgw.setExecOnExpiration( new Runnable() {
            public void run() {
                rgw.alertRegisterExpired( shell );
                System.exit( 0 );
            }
        } );
        rgw.setExecOnPrompt( new Runnable() {
            public void run() {
                splash.hide();
            }
        } );
        rgw.execute( shell, allRepo, false );
        splash.show();
    }
    
    /**
     * A missing update manager skips the check, and a failed download counts as no update. When an
     * update is found the user is asked with the splash hidden; accepting shows the follow-up
     * message, unloads the manager and exits. Otherwise the manager is unloaded and startup goes
     * on.
     */
    private void checkForUpdate() {
        IUpdateManager updateManager = BrandElementFactory.getUpdateManager();
        
        if( updateManager == null ) {
            return;
        }
        boolean asked = false;
        boolean versionChecked = false;
        try {
            versionChecked = updateManager.checkUpdate();
        } catch( ExceptionCantDownloadFile ex ) {
            // no need to focus on it on launch
        }
        // show message
        if( versionChecked == true ) {
            splash.hide();
            asked = updateManager.askUI( shell );
            if( asked == true ) {
                updateManager.showMessageAfterConfirm();
                updateManager.unload();
                System.exit( 0 );
            }
            splash.show();
        }
        updateManager.unload();
    }
    
    /**
     * askShowConsole2 true starts the application with its window hidden. The startup sequence
     * runs inside the queued runnable, which SWT executes only once the event loop below starts
     * dispatching, so the display, properties and splash must be ready before the loop.
     */
    public void launchUI( String afile, final boolean askShowConsole2 ) {
        // load properties
        if( display == null ) {
            display = new Display();
        }
        // Both property sets are loaded before any value is read below. The launch count goes up
        // by one on every call, so a first launch stores 1.
        SystemProperties.getInstance().load();
        ApplicationProperties.getInstance().load( propertiesFile );
        
        int launchCount = ApplicationProperties.getInstance().getIntValue( 0, "LAUNCHCOUNT" );
        launchCount++;
        ApplicationProperties.getInstance().setValue( "LAUNCHCOUNT", String.valueOf( launchCount ) );
        
        String uid = ApplicationProperties.getInstance().getValue( "", "UID" );
        // The UID is generated once and then stored. The first-run date, or the current time when
        // none is known, is written in base 36 and followed by the base 36 form of the first long
        // from a Random seeded with that same time. The same date therefore always gives the same
        // UID, and the second part may carry a minus sign.
        if( ( uid == null ) || ( uid.length() == 0 ) ) {
            Date installDate = SystemProperties.getInstance().getFirstRunDate();
            if( installDate == null ) {
                installDate = new Date();
            }
            long alongRaw = installDate.getTime();
            long alongSecondRaw = new Random( alongRaw ).nextLong();
            uid = Long.toString( alongRaw, BASE36 ) + Long.toString( alongSecondRaw, BASE36 );
            ApplicationProperties.getInstance().setValue( "UID", uid );
        }
        
        // Load translation for specific UI : parts or SWT basic translation like YES/NO...
        LocaleMessageManager msgMgr = LocaleMessageManager.getInstance();
        Locale currentLocale = msgMgr.getLocale();
        // UILANG overrides the language of the current locale, which is also its default, so an
        // unset value keeps the language in use.
        Locale loc = new Locale( ApplicationProperties.getInstance().getValue( currentLocale.getLanguage(), "UILANG" ) );
        msgMgr.setLocale( loc );
        // Splash screen
        boolean showSplashScreen = ApplicationProperties.getInstance().getBooleanValue( true, "SHOWSPLASHSCREEN" ); 
        splash = new SplashScreen( display, MAXPROGRESSELEMENT, showSplashScreen );
        
        final String wallet = afile;
        display.asyncExec( new Runnable() {
            public void run() {
                LocaleMessageManager instance = LocaleMessageManager.getInstance();
                // Load the repositories
                splash.advance( instance.getMessage( "$ui.LoadingRepo" ), 0 );
                allRepo = AllRepositories.getInstance();
                splash.advance( instance.getMessage( "$ui.LoadingRepo" ), 1 );
                splash.advance( instance.getMessage( "$ui.CleanTempFolder" ), 0 );
                // clean temp folder
                cleanTempFolder();
                splash.advance( instance.getMessage( "$ui.CleanTempFolder" ), 1 );
                // Init UI
                splash.advance( instance.getMessage( "$ui.InitUI" ), 0 );
                // When initUI returns false the rest of the sequence, including the editor, is
                // skipped; as shown it always returns true.
                if( initUI( askShowConsole2 ) ) {
                    splash.advance( instance.getMessage( "$ui.InitUI" ), 1 );
                    
                    // EULA
                    if( SystemProperties.getInstance().hasFeatureAcceptLicenseToContinue() ) {
                        showEULA();
                    }
                    
                    // REGISTER
                    if( SystemProperties.getInstance().isRegisterRequired() ) {
                        showRegister();
                    }
                    
                    // if user not activated or auto update off, skip the update check
                    if( (  BrandElementFactory.getRegisterManager().isUserRegisteredActive()  ) && ( SystemProperties.getInstance().isAutoUpdate() == true ) ) {
                        // The update check runs only for an active registered user with automatic
                        // updates on. The other branch still advances the splash by one step, so
                        // the count stays at seven.
                        splash.advance( instance.getMessage( "$ui.CheckingUpdates" ), 0 );
                        checkForUpdate();
                        splash.advance( instance.getMessage( "$ui.CheckingUpdates" ), 1 );
                    } else {
                        splash.advance( instance.getMessage( "$ui.LoadingApp" ), 1 );
                    }
                    
                    // callMummy runs before isShowReadMe so that a README line from the server can
                    // set readmeURL and spare the probe of the readme address.
                    splash.advance( instance.getMessage( "$ui.LoadingApp" ), 0 );
                    callMummy();
                    splash.advance( instance.getMessage( "$ui.LoadingApp" ), 1 );
                    if( isShowReadMe( true ) ) {
                        splash.hide();
                        showReadMe( shell );
                        splash.show();
                    }
                    maintenance();
                    splash.advance( instance.getMessage( "$ui.LoadingApp" ), 1 );
                    launchMainEditor( wallet );
                    splash.advance( instance.getMessage( "$ui.LoadingApp" ), 1 );
                    splash.close();
                    // to manage minimization on start
                    if( askShowConsole2 == true ) {
                        // askShowConsole2 true keeps the window hidden after startup; otherwise
                        // showConsole makes it visible and active.
                        shell.setVisible( false );
                    } else {
                        showConsole();
                    }
                }
            }
        } );
        // Main loop
        while( ApplicationProperties.getInstance().isRunning() ) {
            // The outer loop restarts dispatching after an SWT or other exception has been logged,
            // so one failing event does not end the run. It ends when the running flag is cleared,
            // for example by doClose, or when the display is disposed; a NoClassDefFoundError
            // instead ends the process with status -1.
            try {
                while( ( ApplicationProperties.getInstance().isRunning() == true ) && ( display.isDisposed() == false ) ) {
                    if( display.readAndDispatch() == false ) {
                        display.sleep();
                    }
                }
            } catch( NoClassDefFoundError ncdfe ) {
                // if disabling one feature has killed something
                MessageStack.getInstance().addText( ncdfe.getMessage() );
                MessageStack.getInstance().addText( "force close in MainSWTUI" );
                System.exit( -1 );
            } catch( SWTException e ) {
                MessageStack.getInstance().addException( e );
            } catch( Exception err ) {
                MessageStack.getInstance().addException( err );
            }
            if( display.isDisposed() ) {
                break;
            }
        }
        // The display is disposed here only if nothing disposed it already. The MessageStack is
        // closed last so messages from disposal are still recorded.
        try {
            if( display.isDisposed() == false ) {
                display.dispose();
            }
        } catch( SWTException e ) {
            MessageStack.getInstance().addException( e );
        }
        // close message stack
        MessageStack.getInstance().close();
    }
    
    /**
     * Without a validator the license counts as accepted; otherwise acceptance means the dialog
     * closed with SWT.OK.
     */
    private boolean acceptLicense() {
        ILicenseValidator licenseValidator = LicenseValidatorFactory.getLicenseValidator( shell );
        if( licenseValidator == null ) {
            return true;
        } else {
            licenseValidator.setCentered( true );
            licenseValidator.setRootWindow( true );
            // open window
            int user = licenseValidator.open();
            return user == SWT.OK;
        }
    }
    
    /**************************
     * Initialize the UI			  *
     *         					   *
     *************************/
    private boolean initUI( final boolean askShowConsole ) {
        
        // Sizes use the display bounds, with height extended by the top offset. On a 1920x1080
        // display at y 0 the defaults are 1536 by 864, placed at 192 and 108.
        Rectangle ER = display.getBounds();
        // Default values for X,Y,Width,Height
        int defaultWidth = (int)( ER.width * DEFAULTSCREENSIZEPERCENT );
        int defaultHeight = (int)( ( ER.height + ER.y ) * DEFAULTSCREENSIZEPERCENT );
        int defaultPosX, defaultPosY;
        
        // retrieve properties
        int Width = ApplicationProperties.getInstance().getIntValue( defaultWidth, MainSWTUI.APPWIDTH );
        int Height = ApplicationProperties.getInstance().getIntValue( defaultHeight, MainSWTUI.APPHEIGHT );
        defaultPosX = ( ER.width - Width ) / 2;
        defaultPosY = ( ER.height + ER.y - Height ) / 2;
        int PosX = ApplicationProperties.getInstance().getIntValue( defaultPosX, MainSWTUI.APPPOSX );
        int PosY = ApplicationProperties.getInstance().getIntValue( defaultPosY, MainSWTUI.APPPOSY );
        boolean bMaximized = ApplicationProperties.getInstance().getBooleanValue( false, MainSWTUI.APPMAXIMIZED );
        
        // manage first run
        if( ( Width == defaultWidth ) && ( (double)( ER.height + ER.y ) / (double)ER.width< SCREENRATIO1610 ) ) {
            // When the width equals the default and the screen is flatter than 16:10 the width is
            // halved; in the example the 0.5625 ratio gives 768, which is then stored as the
            // width.
            Width = Width / 2;
        }
        
        // The shell is created once; for Arabic it uses right-to-left orientation.
        if( shell == null ) {
            int style = SWT.SHELL_TRIM;
            if( LocaleMessageManager.getInstance().getLangCode().equals( "ar" ) ) { // special case
                style = style | SWT.RIGHT_TO_LEFT;
            }
            shell = new Shell( display, style );
        }
        
        // default icon, not only window
        UIUtil.setShellIcon( shell );
        
        String name = SystemProperties.getInstance().getProductName();
        shell.setText( name );
        
        shell.setSize( Width, Height );
        ApplicationProperties.getInstance().setValue( MainSWTUI.APPWIDTH, Integer.toString( Width ) );
        ApplicationProperties.getInstance().setValue( MainSWTUI.APPHEIGHT, Integer.toString( Height ) );
        
        // manage first run, by default be the center of the width
        int x, y;
        x = PosX;
        y = PosY;
        // If the stored position still equals the default computed from the unhalved width, the
        // window is recentred. On a wide screen it goes within the left half, so 768 pixels wide
        // gives x (960 - 768) / 2 = 96, and y stays (1080 - 864) / 2 = 108.
        if( ( PosX == defaultPosX ) && ( PosY == defaultPosY ) ) {
            if( ( (double)( ER.height + ER.y ) / (double)ER.width ) < SCREENRATIO1610 ) {
                x = ( ( ER.width / 2 ) - Width ) / 2;
            } else {
                x = ( ER.width - Width ) / 2;
            }
            y = ( ER.height + ER.y - Height ) / 2;
        }
        shell.setLocation( x, y );
        // A stored maximized state is applied only when the window is to be shown; a hidden start
        // minimizes and hides the shell instead.
        if( ( bMaximized == true ) && ( askShowConsole == false ) ) {
            shell.setMaximized( true );
        } else {
            if( askShowConsole == true ) {
                shell.setMinimized( true );
                shell.setVisible( false );
            }
        }
        
        // On Mac doClose runs after the shell is disposed and its result is ignored; elsewhere it
        // answers the close event and can veto it through doit.
        if( SystemProperties.isMac() ) {
            shell.addDisposeListener( new DisposeListener() {
                public void widgetDisposed( DisposeEvent arg0 ) {
                    doClose();
                }
            } );
        } else {
            // Close window event
            shell.addListener( SWT.Close, new Listener() {
                public void handleEvent( Event arg0 ) {
                    arg0.doit = doClose();
                }
            } );
        }
        
        // Save the Maximize flag at each change
        shell.addListener( SWT.Resize, new Listener() {
            // Width and height are stored only while the window is not maximized, so the restored
            // size survives a maximized session; the maximized flag itself is stored on every
            // resize.
            public void handleEvent( Event e ) {
                Shell sh = (Shell)e.widget;
                if( shell.getMaximized() == false ) {
                    ApplicationProperties.getInstance().setValue( MainSWTUI.APPWIDTH, Integer.toString( sh.getBounds().width ) );
                    ApplicationProperties.getInstance().setValue( MainSWTUI.APPHEIGHT, Integer.toString( sh.getBounds().height ) );
                }
                ApplicationProperties.getInstance().setValue( MainSWTUI.APPMAXIMIZED, Boolean.toString( shell.getMaximized() ) );
            }
        } );
        // Save X,Y at each change
        shell.addListener( SWT.Move, new Listener() {
            public void handleEvent( Event e ) {
                ApplicationProperties.getInstance().setValue( MainSWTUI.APPPOSX, Integer.toString( shell.getLocation().x ) );
                ApplicationProperties.getInstance().setValue( MainSWTUI.APPPOSY, Integer.toString( shell.getLocation().y ) );
            }
        } );
        return true;
    }
    
    /**
     * Returns false to keep the window. Outside Mac, unless QUITWHENCLOSE is set (defaulting to
     * the media-catcher-only setting) or a stop is under way, closing only hides the window.
     * Otherwise the editor decides, and a refusal resets the stop request and keeps the running
     * flag set. On acceptance properties are saved and running is cleared, so the event loop in
     * launchUI ends. Caches, temp files and the system tray are then cleaned up.
     */
    private boolean doClose() {
        if( ApplicationProperties.getInstance().isRunning() ) {
            // dont' close window just reduce
            if( ( ApplicationProperties.getInstance().getBooleanValue( SystemProperties.getInstance().isMediaCatcherOnly(), "QUITWHENCLOSE" ) == false ) && ( ApplicationProperties.getInstance().isStopping() == false ) && ( SystemProperties.isMac() == false ) ) {
                // hide and just reduce if in TrayIconMode
                shell.setVisible( false );
                // not doit
                return false;
            }
            
            boolean allowClose = false;
            if( SystemProperties.isMac() ) {
                if( editor != null ) {
                    editor.closeNow();
                }
                allowClose = true;
            } else {
                allowClose = editor.close();
            }
            
            // One component doesn't want to quit
            if( allowClose == false ) {
                ApplicationProperties.getInstance().resetStop();
                ApplicationProperties.getInstance().setRunning( true );
                return false;
            }
            ApplicationProperties.getInstance().save();
            ApplicationProperties.getInstance().setRunning( false );
            // to avoid flicker
            shell.setVisible( false );
            cleanOnExit();
            Tray systemTray = shell.getDisplay().getSystemTray();
            if( systemTray != null ) {
                systemTray.dispose();
            }
        }
        return true;
    }
    
    /**************************
     * Launch Main Editor UI	 *
     * 							         *
     *************************/
    private void launchMainEditor( String file ) {
        // The editor is kept in a field so doClose can ask it whether closing is allowed.
        editor = new MainEditorUI( shell, allRepo, file );
        editor.mainInterface( null );
    }
    
    // Public methods
    
    /**************************
     * Return the running state          *
     *************************/
    public boolean isRunning() {
        return ApplicationProperties.getInstance().isRunning();
    }
    
    /**************************
     * Return the update state			     *
     * 										                 *
     *************************/
    public boolean needUpdate() {
        return ApplicationProperties.getInstance().needUpdate();
    }
    
    /**
     * The cache is cleaned before it is saved, then the temp folder is emptied as at startup.
     */
    public void cleanOnExit() {
        MessageStack.getInstance().addText( "cleanOnExit..." );
        // cleaning Cache
        CacheManager.getInstance().clean();
        CacheManager.getInstance().saveCache();
        // clean temp folder
        cleanTempFolder();
        MessageStack.getInstance().addText( "done" );
        // debug list
        Skinner.getInstance().debugList();
    }
    
    /**
     * The temp folder is emptied completely, while history files are deleted only when older than
     * HISTORYKEEPDAYS, 20 by default. The day count is multiplied as a long because 25 days is
     * 2,160,000,000 ms, beyond the int maximum.
     */
    private void cleanTempFolder() {
        // delete all TEMPPATH content
        FileHelper.cleanFolder( SystemProperties.getInstance().getTempPath(), false, SystemProperties.TEMPPATH );
        long maxDate = ( new Date() ).getTime() - ApplicationProperties.getInstance().getIntValue( 20, "HISTORYKEEPDAYS" ) * (long) DAYSTOMS;
        FileHelper.cleanFolderOlderThan( SystemProperties.getInstance().getHistoryPath(), maxDate, false, SystemProperties.HISTORYPATH );
    }
    
    /**
     * Work is queued with asyncExec so this can be called from any thread; with no display, or a
     * disposed one, nothing happens.
     */
    public void showConsole() {
        if( ( display != null ) && ( display.isDisposed() == false ) ) {
            display.asyncExec( new Runnable() {
                public void run() {
                    shell.setVisible( true );
                    shell.setMinimized( false );
                    shell.moveAbove( null );
                    shell.setActive();
                }
            } );
        }
    }
    
    // Static and inner methods
    public static boolean isShowReadMe( boolean compareVersion ) {
        // With compareVersion true the readme is offered only when LASTREADMEVERSION sorts before
        // the current version as a string; with false the version test is skipped. If the version
        // class cannot be loaded nothing is shown.
        boolean showReadMe = false;
        String lastReadMeVersion = ApplicationProperties.getInstance().getValue( "0000b0000", "LASTREADMEVERSION" );
        String currentVersion;
        try {
            currentVersion = Version.VERSION;
        } catch( NoClassDefFoundError e ) {
            return false;
        }
        if( ( compareVersion == false ) || ( lastReadMeVersion.compareTo( currentVersion ) < 0 ) ) {
            // While readmeURL is null, a readme page named by version and language is looked for
            // under the update server path. It is accepted when its HTTP HEAD answer has any
            // header fields, and the found address is cached. A set but empty readmeURL never
            // shows a readme.
            if( readmeURL == null ) {
                String productRootPath = UpdateManager.getServerProductPath();
                if( productRootPath != null ) {
                    String urlString = productRootPath + "readme_" + currentVersion + "_" + LocaleMessageManager.getInstance().getLangCode() + ".html";
                    // test url
                    Map m = DownloadFileFromURL.getHTTPResponseHead( urlString );
                    if( ( m != null ) && ( m.size() > 0 ) ) {
                        showReadMe = true;
                        readmeURL = urlString;
                    }
                }
            } else if( readmeURL.length() > 0 ) {
                showReadMe = true;
            }
        }
        return showReadMe;
    }
    
    public static void showReadMe( Shell shell ) {
        // The version is stored only after the dialog is opened, so with compareVersion true the
        // same readme is not offered again for this version.
        if( ( readmeURL != null ) && ( HTTPUtils.isValidURL( readmeURL ) == true ) ) {
            String currentVersion;
            try {
                currentVersion = Version.VERSION;
            } catch( NoClassDefFoundError e ) {
                return;
            }
            BrowserDialog bDlg = new BrowserDialog( shell, LocaleMessageManager.getInstance().getMessage( "$ui.ReadMeTitle" ), readmeURL );
            bDlg.open();
            ApplicationProperties.getInstance().setValue( "LASTREADMEVERSION", currentVersion );
        }
    }
    
    private void maintenance() {
        // Only for one product ID: the startup shortcut is created or removed to match
        // OPENONWINDOWSSTART on every launch.
        if( SystemProperties.getInstance().getProductID().equalsIgnoreCase( "djixmedia" ) ) {
            if( ApplicationProperties.getInstance().getBooleanValue( false, "OPENONWINDOWSSTART" ) == true ) {
                JNIUtils.createStartupShortcut();
            } else {
                JNIUtils.removeStartupShortcut();
            }
        }
    }
    
    /**
     * Sends product, language, version, UID, launch count, operating system and the default
     * favorite device id as query parameters. The version falls back to unknown when its class
     * cannot be loaded, and os is left out on other systems. A failed download is only logged.
     */
    private void callMummy() {
        String urlString = getMummyURL();
        if( urlString != null ) {
            String query = "?product=" + HTTPUtils.urlEncode( SystemProperties.getInstance().getProductID() );
            query += "&lang=" + LocaleMessageManager.getInstance().getLangCode();
            
            String currentVersion;
            try {
                currentVersion = Version.VERSION;
            } catch( NoClassDefFoundError e ) {
                currentVersion = "unknown";
            }
            query += "&version=" + HTTPUtils.urlEncode( currentVersion );
            currentVersion = ApplicationProperties.getInstance().getValue( "UID" );
            query += "&ts=" + HTTPUtils.urlEncode( currentVersion );
            int launchCount = ApplicationProperties.getInstance().getIntValue( 0, "LAUNCHCOUNT" );
            query += "&lc=" + HTTPUtils.urlEncode( String.valueOf( launchCount ) );
            if( SystemProperties.isWindows() ) {
                query += "&os=win";
            } else if( SystemProperties.isMac() ) {
                query += "&os=mac";
            }
            String productId = allRepo.getFavoriteDeviceRepository().getDefaultDeviceId();
            if (productId!=null) {
                query += "&productid="+HTTPUtils.urlEncode(productId); 
            }
            
            try {
                // download string
                byte[] bytes = DownloadFileFromURL.download( urlString + query );
                if( ( bytes != null ) && ( bytes.length > 0 ) ) {
                    // The reply is decoded with the platform default charset and split on line
                    // feeds; trim removes any carriage return. The last README= line sets
                    // readmeURL, and an empty value there suppresses the readme. Lines starting
                    // with ERROR are logged, and other lines are ignored.
                    String str = new String( bytes );
                    // split with "\n" multiplatform
                    String[] lines = str.split( "\n" );
                    for( int i = 0; i < lines.length; i++ ) {
                        String line = lines[i].trim();
                        if( line.startsWith( "README=" ) ) {
                            readmeURL = line.substring( "README=".length() );
                        } else if( line.startsWith( "ERROR" ) ) {
                            MessageStack.getInstance().addText( "Warning: Check failed "+line );
                        }
                    }
                }
            } catch( ExceptionCantDownloadFile ex ) {
                MessageStack.getInstance().addText( "Warning: Check failed" );
            }
        }
    }
    
    /**
     * A configured register URL is cut before its last register.php and check.php is appended, so
     * a path ending in register/register.php becomes register/check.php. Without one, the address
     * is built from the lowercased manufacturer name.
     */
    private String getMummyURL() {
        String productRootPath = null;
        String registerUrl = Brand.getInstance().getRegisterURL();
        if( ( registerUrl != null ) && ( registerUrl.length() != 0 ) ) {
            productRootPath = registerUrl.substring( 0, registerUrl.lastIndexOf( "register.php" ) );
        } else {
            String urlStringnamePart = SystemProperties.getInstance().getManufacturer().toLowerCase();
            productRootPath = "http://www.vendor.example/" + urlStringnamePart + "/register/";
        }
        if( productRootPath != null ) {
            productRootPath += "check.php";
        }
        return productRootPath;
    }
}

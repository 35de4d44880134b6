/*
 * Static helpers for the Kapsys screens: getting and prompting for the password, device
 * registration, backup and restore of the device data directory through progress dialogs, tray
 * notifications, and localized message boxes. The password is resolved from the saved UserInfo in
 * SystemProperties and from a static session password. readPassword fills the session password
 * when the user declines saving, and that value wins when set. backupDevice zips the data
 * directory to a ".tmp" file and replaces the target archive only when the task recorded no
 * exception. restoreDevice deletes the existing files first and then extracts the archive.
 */
package com.galretia.userinterface.brand.kapsys;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KapServer;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KaptenSettings;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.KapsysNGUtils;
import com.galretia.exceptions.ExceptionCantCreateZipFile;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.security.UserInfo;
import com.galretia.userinterface.devicepane.FilesTask.RemoveFilesTask;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.SystemTrayNotification;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Misc utilities Kapsys UI only
 * </p>
 */
public final class KapsysUIUtils {
  
  /**
   * Private constructor; only the static members are meant to be used.
   */
  private KapsysUIUtils() {
  }
  
  /**
   * Multiplier that turns the device space figures into the byte count the backup task passes to
   * createZip.
   */
  private static final int BYTESIZE = 1024;
  
  /**
   * Session-only password: set when the user accepts without saving, and cleared whenever
   * readPassword has to prompt; when non-null it overrides the saved password.
   */
  private static String password = null;
  
  /**
   * Returns the session password if set, else the saved user's password, else null; it never
   * prompts.
   */
  public static String getPassword() {
    
    String pwd = null;
    
    UserInfo user = SystemProperties.getInstance().getSecUserInfo();
    
    if (user != null) {
     pwd = user.getPassword(); 
    }
    
    // Checked after the saved value so it takes precedence.
    if (password != null) {
      pwd = password;
    }

    
    return pwd;
    
  }
  
  /**
   * Request a password by showing a 'login dialog'. If success then the
   * password is returned, return null otherwise.
   * 
   * @param shell
   *          Parent shell (should be the main application shell)
   * @param needToAsk
   *          false we skip the dialog if the password is already nominated
   *          (hidden password field), true we 'always' ask a new password
   * @return the new password if success null otherwise
   */
  public static String readPassword(boolean needToAsk, Shell shell) {

    // Resolves the current password the same way getPassword does, then prompts only when forced
    // or when no password is known.
    String pwd = null;
    boolean bAsk = false;
    UserInfo user = null;
    
    // Check if we have a password and an username
    user = SystemProperties.getInstance().getSecUserInfo();
    
    if (user != null) {
      pwd = user.getPassword();
    }
    
    if (password != null) {
      pwd = password;
    }

    // Clearing the session password before prompting means a cancelled dialog leaves no session
    // password; readPassword then returns null.
    if (needToAsk || pwd == null) {
      password = null;
      bAsk = true;
    }
    
    if (bAsk) {
      // ------------------------------------------------------------------
      // Prompt the password
      // ------------------------------------------------------------------

      // Create and open the dialog
      KapsysLoginDialog dialog = new KapsysLoginDialog(shell);
      dialog.setCentered(true);
      dialog.setModality(SWT.APPLICATION_MODAL);
      int rc = dialog.open();

      // Check return code, if SWT.OK then return the password
      if (rc == SWT.OK) {

        // The dialog reports OK only for a 1 to 10 character entry, so pwd is non-empty here.
        pwd = dialog.getPassword();
        boolean bSavePass = dialog.haveToSavePassword();
        
        // Saving: an existing UserInfo gets the new password, otherwise a new one is built with an
        // empty user name, and then the properties are persisted.
        if (pwd != null && (pwd.length() > 0) && bSavePass) {
          // Upadte password
          if (null != user) {
            user.setPassword(pwd);
          } else {
            user = new UserInfo("", pwd);
          }
          
          SystemProperties.getInstance().setSecUserInfo(user);
          SystemProperties.getInstance().save();
          
        } else if (!bSavePass) {
          // Don't save
          if (user != null) {
            // Reset password
            user.setPassword(null);
            // Persisting the nulled password means a previously saved password is no longer kept.
            SystemProperties.getInstance().setSecUserInfo(user);
            SystemProperties.getInstance().save();
          }
          // Not saving: the entry lives only in the static field for the rest of the session.
          password = pwd; // store the password
        }
        
      } else {
        // Return null
        pwd = null;
      }

    }
    
    return pwd;

  }
  
  /**
   * Checks the device's data directory and serial, gives the serial to KapServer, and shows the
   * registration page only when the register status is 0. Returns true when the device is already
   * registered or the page reached its success URL, and false on any earlier failure.
   */
  public static boolean launchRegister(IDeviceInstance di, Shell shell) {

    // Kn id?
    String datadir = KapsysUtils.getDataDir(di);

    if (datadir == null || datadir.length() == 0) {
      System.err.println("ERROR launchRegister: datadir = " + datadir);
      return false;
    }

    String kn = KapsysUtils.getKN(datadir);

    // The serial must be exactly 19 characters; anything else is reported to the user as a missing
    // device.
    if (kn == null || kn.length() != 19) {
      System.err.println("ERROR launchRegister: kn = " + kn);
      showDeviceMissingDialog(shell);
      return false;
    }

    // Instantiate kapserver singelton and set the kn (serial #)
    KapServer kapServer = KapServer.getInstance();
    kapServer.setKnId(kn);
    
    // Use "&" if the url already has a query string
    String urlRegister = "?";
    String m = kapServer.getRegisterPageURL();
    // Example: a page URL ending in "/register" gets "?" plus the language parameter, while one
    // already containing "?a=1" gets "&" instead.
    if (m.contains(urlRegister)) {
      urlRegister = "&";
    }
    
    // Build the final register url: add the language
    String url = m + urlRegister + KapsysUtils.getLanguageParameter();

    // Is it already registered ?
    if (KaptenSettings.getRegisterStatus(di) == 0) {

      RegisterMyKapsysDialog registerDialog = new RegisterMyKapsysDialog(shell, url);
      registerDialog.setModality(SWT.APPLICATION_MODAL);
      registerDialog.setCentered(true);
      registerDialog.open();

      // True only if the embedded browser navigated to the success page before the dialog closed.
      return registerDialog.isRegOK();

    } else {
      return true;
    }

  }
  
  /**
   * Display a dialog to indicate that the build failed
   * 
   * @param shell
   *          Parent shell
   */
  public static void showUnableToBuildDialog(Shell shell) {

    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
    messageBox.setText(LocaleMessageManager.getInstance().getMessage(
        "$ui.Error"));
    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.UnableToBuildDialog"));
    messageBox.open();
  }
  
  public static void showNoConnectionDialog(Shell shell) {

    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
    messageBox.setText(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.NoConnection"));
    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.NoConnectionMsg"));
    messageBox.open();
  }

  public static void showContactSupportDialog(Shell shell) {

    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
    messageBox.setText(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.CriticalErrorContactSupportTitle"));
    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.CriticalErrorContactSupportMsg"));
    messageBox.open();
  }

  public static void showPasswordRejectedDialog(Shell shell) {

    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
    messageBox.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.PasswordRejected"));
    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.PasswordRejectedMsg"));
    messageBox.open();
  }

  public static void showRestoreErrorDialog(Shell shell) {

    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
    messageBox.setText(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.RestoreFailure"));
    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.RestoreFailureMsg"));
    messageBox.open();
  }

  /**
   * Title and message use the same message key.
   */
  public static void showRestoreSuccessDialog(Shell shell) {

    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
    messageBox.setText(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.RestoreSuccess"));
    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(
        "$mfkapsys.RestoreSuccess"));
    messageBox.open();
  }

  /**
   * launchRegister also shows this box when the serial cannot be read.
   */
  public static void showDeviceMissingDialog(Shell pShell) {
    
    MessageBox diag = new MessageBox(pShell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
    
    diag.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
    diag.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.AutoLoginErrorNoDevice"));
    
    diag.open();

  }
  
  public static void notifySyncStarted(SystemTrayNotification notif, IDeviceInstance di) {

    // Does nothing without a notifier or when it reports no tray feature; di must be non-null when
    // the balloon is shown.
    if (notif != null && notif.hasFeature()) {
      String[] arg = { di.getLocalizedBaseName() };
      String msg = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncStartedTrayMsg", arg);
      String title = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncTrayTitle");
      notif.setBallonText(title, msg, false);
    }
  }
  
  public static void notifySyncEnded(SystemTrayNotification notif, IDeviceInstance di) {

    if (notif != null && notif.hasFeature()) {
      String[] arg = { di.getLocalizedBaseName() };
      String msg = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncEndedTrayMsg", arg);
      String title = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncTrayTitle");
      notif.setBallonText(title, msg, false);
    }
  }

  /**
   * Zips the device data directory into sFullpath through a cancellable progress dialog, then
   * either swaps the new archive in or shows a message box. Returns without doing anything when
   * the device is null or not ready to synchronize.
   */
  public static void backupDevice(Shell shell, final DeviceInstance di, final String sFullpath) {

    if ((di == null) || (!di.isReadyToSynchronize())) {
      System.err.println("ERROR backupDevice: deviceInstance is null or not ready to synchronize");
      return; 
    }
    
    // The zip is written to a sibling temp file so the existing archive stays intact until the new
    // one completes, e.g. "dev.zip" is built as "dev.zip.tmp".
    final String sTimestamp = sFullpath + ".tmp";
    
    // Remove old file
    if (FileHelper.fileExist(sTimestamp)) {
      // A leftover temp file is deleted so the zip starts from nothing.
      FileHelper.fileDelete(sTimestamp);
    }
    
    AbstractProgressTask task = new AbstractProgressTask() {
      
      @Override
      protected void execute() {
        
        // Compute the used space of the device in bytes
        long size = (di.getTotalSpace() - di.getFreeSpace()) * (long) BYTESIZE;
        
        String datadir = KapsysNGUtils.getDataDir(di);
        
        // Either caught exception is stored on the task; after the dialog, getLastException is how
        // backupDevice tells failure from success.
        try {
          FileHelper.createZip(sTimestamp, datadir, 2, size, this, true);
          progress(1048576, 100L, 4);
        } catch (ExceptionCantCreateZipFile e) {
          
          // On failure
          addException(e);
          
          // Report the failure
          progress(1048576, 100L, 12);
          
        } catch (ExceptionInterrupt e) {
          
          // On failure
          addException(e);
          
          // Report the failure
          progress(1048576, 100L, 12);
 
        }
      }
      
    };
    
    ProgressDialog dialog = new ProgressDialog(shell, LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupTitle"), task);
        
    dialog.setShowDetails ("", false);
    dialog.setCentered(true);
    dialog.setAllowCancel(true);
    dialog.open();
    
    // --- STEP 2
    // Zipping file is success rename the zip file
    if (task.getLastException() == null){
      
      // Remove old file
      FileHelper.fileDelete(sFullpath);
      
      // Rename the file
      FileHelper.rename(sTimestamp, sFullpath);
          
    } else {
      
      // Error
      MessageBox mb = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
      
      // Any recorded exception, including a zip creation failure, produces the cancelled-by-user
      // message, and the temp file stays until the next backup deletes it.
      mb.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupTitle"));
      mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CancelByUser"));
      
      mb.open();
    }  

  }
  
  /**
   * Checks that the archive exists, empties the device data directory with RemoveFilesTask, then
   * extracts the archive into that directory. Shows the restore error dialog if the archive or the
   * directory is missing, or if extraction fails.
   */
  public static void restoreDevice (Shell shell, final DeviceInstance di, final String sFullpath) {

    if (!FileHelper.fileExist(sFullpath)) {
      System.err.println("restoreDevice: archive not found " + sFullpath);
      KapsysUIUtils.showRestoreErrorDialog(shell);
      return;
    }

    // Remove old files
    JavaFile kapsysDataDir = new JavaFile(KapsysNGUtils.getDataDir(di));

    // A missing data directory stops the restore before anything is deleted or extracted; an
    // existing but empty one skips the cleanup dialog.
    if (kapsysDataDir != null && kapsysDataDir.getData().exists()) {
      JavaFile files[] = kapsysDataDir.listFiles();
      if (files != null && files.length > 0) {
        RemoveFilesTask rmas = new RemoveFilesTask(files);
        ProgressDialog dialog = new ProgressDialog(shell, LocaleMessageManager.getInstance().getMessage("$ui.RestoreCleanTitle"), rmas);
        dialog.setWindowTrim(SWT.BORDER | SWT.CLOSE | SWT.TITLE);
        dialog.setModality(SWT.APPLICATION_MODAL);
        // The cleanup cannot be cancelled from its dialog.
        dialog.setAllowCancel(false);
        dialog.setCentered(true);
        dialog.setShowDetails("", false);
        dialog.open();
      }

    } else {
      System.err.println("restoreDevice: unable to get handle on datadir");
      KapsysUIUtils.showRestoreErrorDialog(shell);
      return;
    }
    
    AbstractProgressTask mwd = new AbstractProgressTask() {
      
      @Override
      protected void execute() {
        
        progress(1048576, 0L, 1);
        
        // Extract zip file into the data directory
        try {
          FileHelper.extractZip(sFullpath, KapsysNGUtils.getDataDir(di), this, null);
          progress(1048576, 100L, 4);
          
        } catch (ExceptionCantDecompressZipFile e) {
          
          // On failure
          MessageStack.getInstance().addException(e);
          // The failure goes both to the global MessageStack and to the task; the task copy is
          // what triggers the error box after the dialog.
          addException(e);
          
          // Report the failure
          progress(1048576, 100L, 12);
        }
        
      }
    };
    

    ProgressDialog dialog = new ProgressDialog(shell, LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreTitle"), mwd);
    
    dialog.setShowDetails ("", false);
    dialog.setCentered(true);
    dialog.setAllowCancel(false);
    dialog.setWindowTrim(SWT.TITLE);
    dialog.setAntiBounce(false);
    dialog.open();
    
    // Only an extraction failure recorded on the task triggers the error box here.
    if (mwd.getLastException() != null) {
      KapsysUIUtils.showRestoreErrorDialog(shell);
    }
    
  }
  
}

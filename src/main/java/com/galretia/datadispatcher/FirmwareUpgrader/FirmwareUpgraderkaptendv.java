/*
 * Checks whether a newer firmware is listed for a KAPSYS device, copies that firmware onto the
 * device, and supplies the folders, file names and messages that the surrounding upgrade flow
 * uses. firmwareNeedsUpgrade must run first: it reads the device's current version and stores it
 * as the source, and it stores each listed target version with its MD5 and size. getRemoteFolder,
 * getLocalFolder, getFirmwareFileName and upgradeFirmware then build their paths from those stored
 * versions. The local cache folder is named SOURCE_target, and getFirmwareFileName produces the
 * same name, so the download cache and the copy source line up. specificStuff and
 * lastCheckBeforeUpgrade run modal SWT dialogs for the data downloads and the device backup.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerdv.Downloader;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerdv.KapsysDVUtils;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.IDeviceHardwareId;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.brand.kapsys.KapsysUIUtils;
import com.galretia.userinterface.dialogs.ContinueCancelDialog;
import com.galretia.userinterface.dialogs.FirmwareUpgradeProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.USBInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Firmware upgrader for KAPSYS devices.<br>
 * This class follows the Copy strategy
 *
 */
public final class FirmwareUpgraderkaptendv extends FirmwareUpgraderByCopy {
    
    /**
     * Positions of the space-separated fields in one firmware list row: version, MD5, the optional
     * "critical" flag and the size. A full row has INDEXROWCOUNT (four) fields.
     */
    private static final int INDEXVERSION    = 0;                
    private static final int INDEXMD5        = 1;            
    private static final int INDEXCRITICAL   = 2;        
    private static final int INDEXSIZE       = 3;            
    private static final int INDEXROWCOUNT   = 4;    

    private static final int TENBYTES        = 10; 
    
    /**
     * storage space required for each download item (updater)  
     */
    private HashMap<String, Long> sizes = new HashMap<String, Long>();
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean firmwareNeedsUpgrade(String firmwareSource, boolean criticalOnly) {
        // Returns false as soon as any input is missing: no list text, no device data folder, or
        // no version readable from the device.
        if (firmwareSource==null)
            return false;
        
        String datadir = getDataDir();
        if (datadir == null || datadir.equals(""))
            return false;
        if (!FileHelper.fileExist(datadir))
            return false;
        
        // The version is read from the device itself and stored upper-cased as the source version.
        // Folder names built later use this upper-cased form.
        String currentVersion = KapsysDVUtils.getFirmwareVersion(this.getDevice());        
        if (currentVersion==null)
            return false;
        
        /**
         * store current version in upper case
         */
        setFirmwareVersionSource(currentVersion.toUpperCase());                   
            
        boolean rc=false, critical=false;
        String[] fwRows = null;
        String fwVersion;
        // Splits on each CR or LF on its own, so a CRLF ending leaves an empty row between lines.
        // The blank check below skips that row.
        fwRows = firmwareSource.split("[\\n\\r]");     
        
        for (int i=0; i < fwRows.length; i++) {
            fwVersion = fwRows[i].trim();
            if (fwVersion.equals("")) 
                continue;
            
            if (fwVersion.indexOf(' ')>0)
                fwVersion = fwVersion.trim();
            // Splits on single spaces, so two spaces in a row give an empty field, which counts
            // toward the field total.
            String[] fwRow = fwVersion.split("[ ]");
            
            // A row needs at least a version and an MD5. Shorter rows are ignored and do not count
            // toward the result.
            if ((fwRow == null) || (fwRow.length<2))
                continue;
            
            /**
             * get target version in its lowcase original writing (visible in ui and used for files / folders lookup)
             */
            fwVersion = fwRow[INDEXVERSION].trim().toLowerCase();
            // Each valid row overwrites the stored target version, so the last valid row in the
            // list becomes the target. Every row's MD5 and size are still kept, keyed by its
            // lower-cased version.
            rc=true;
            
            // A row counts as critical only when it has exactly four fields and the third is
            // "critical" in any case. For example, "2.1.0 abc critical 1048576" sets critical,
            // while "2.1.0 abc" does not. One critical row keeps the flag set for the whole list.
            critical |= ((fwRow.length==INDEXROWCOUNT) && fwRow[INDEXCRITICAL].equalsIgnoreCase("critical"));
            setFirmwareVersionTarget(fwVersion);
            // -1 marks an unknown size. It is replaced only by a positive size from a four-field
            // row.
            sizes.put(fwVersion, new Long(-1));
            
            if (fwRow.length==INDEXROWCOUNT) {
                // Long.valueOf throws NumberFormatException when the fourth field is not a number,
                // and that exception leaves this method.
                Long l = Long.valueOf(fwRow[INDEXSIZE]);
                if (l>0)
                    sizes.put(fwVersion, l);
            }                
            setFirmwareFileMd5(fwVersion, fwRow[INDEXMD5]);
        }  
        // With criticalOnly, the result is true only if some row was marked critical. Otherwise it
        // is true if any valid row was found.
        return criticalOnly?critical:rc;
    }
    

 
    
    @Override
    public void upgradeFirmware(ProgressIndicator indicator, String firmwaresrcparentdir) throws ExceptionCantUpgradeFirmware {
        // The parent folder holds one subfolder per target version. It is normally the local cache
        // folder.
        if ((firmwaresrcparentdir == null) || (!FileHelper.fileExist(firmwaresrcparentdir)))
            throw new ExceptionCantUpgradeFirmware();
        
        Iterator<String> it=getFirmwareVersions().iterator();
        String firmwareSourcePath  = null;
        String firmwareDestPath   = null;

        while (it.hasNext()) {
            // The source folder name comes from getFirmwareFileName. For example, parent
            // "/cache/fw/update/", source "V1" and version "2.1" give "/cache/fw/update/V1_2.1".
            firmwareSourcePath = FileHelper.ensureLastFSEP(firmwaresrcparentdir) + getFirmwareFileName(it.next());
            JavaFile srcfirmwareFolder = new JavaFile(firmwareSourcePath);
            if (srcfirmwareFolder == null)
                continue;
            
            /**
             * firmware contents, in an archive or a whole folder
             */ 
            JavaFile[] firmwarefiles = srcfirmwareFolder.listFiles();
            // A version whose folder is missing or empty is skipped without an error.
            if ((firmwarefiles==null) || (firmwarefiles.length==0))
                continue;

            // The destination path depends on the stored favorite device for this device id.
            // Without one, the whole upgrade fails.
            firmwareDestPath = KapsysDVUtils.getFirmwareDestPath(AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId()));
            if (firmwareDestPath==null) {
                System.err.println("ERROR: Unable to get a firmware dest path");
                throw new ExceptionCantUpgradeFirmware();
            }
            firmwareDestPath = FileHelper.ensureLastFSEP(firmwareDestPath);

            // The folder's file count sets the progress maximum, and the progress moves to step 3.
            long totalsize   = srcfirmwareFolder.getFileCount();
            JavaFile[] files = firmwarefiles;

            if (indicator != null) {
                indicator.setProgressMax(totalsize);
                /**
                 * step 3: browse source firmware folder and update device accordingly
                 */
                indicator.progress(3, 0l, 2);
            }

            for (int i = 0; i < files.length; i++) {
                JavaFile f        = new JavaFile(files[i].getAbsolutePath());
                // Each top-level entry is copied into the data folder plus the destination path.
                // That folder is created first, so the copy always has a target.
                JavaFile destFile = new JavaFile(getDataDir()+ firmwareDestPath);
                destFile.getData().mkdirs();
               
                destFile=(JavaFile) f.copy(destFile, indicator, true, false, true, true);
                // A failed copy or a user interrupt, checked after each entry, ends the upgrade
                // with ExceptionCantUpgradeFirmware.
                if (destFile==null || (indicator != null && indicator.isInterrupted())) {
                    System.err.println("ERROR: Unable to copy all firmware files to device: restoring device"); 
                    throw new ExceptionCantUpgradeFirmware();
                }
            }
        }   
    }    

    /**
     * {@inheritDoc}
     */
    public boolean firmwareDetailsIsSupported() {
        // Returns false, so callers get no firmware details; getFirmwareDetails only returns two
        // empty strings.
        return false;
    }

    
    public String[] getFirmwareDetails() {
        return new String[] {"",""};
    }
    
     
    @Override
    public boolean needsToWriteFirmwareVersion() {
        // Returns false: the device reports its version itself, so no version file is written
        // after the copy.
        return false;
    }


    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getSuccessMessage() {
        // Reads a localized success message that is specific to this brand.
        return LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeSucceeded");
    }

  
  
   /**
    *{@inheritDoc}
    */
    public boolean needsConfirm() {
        // Returns false, so the upgrade flow asks for no extra confirmation.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getCurrentFirmwareVersion() {
        // Returns the source version that firmwareNeedsUpgrade stored in upper case. It is null
        // until that method has read it.
        return getFirmwareVersionSource();
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfirmMessage() {
        // Both versions are filled into the message: the upper-cased source first, then the
        // lower-cased target.
        String[] param = new String[] { getFirmwareVersionSource(),getFirmwareVersionTarget() };
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", param);
    }
    
    
    /**
    *{@inheritDoc}
     */
    @Override
    public String getRemoteFolder() {
        
        // check firmware upgrade server webapp address
        String firmwareUpgradeServer = UIProperties.getInstance().getValue("firmwareUpgradeServer");   
        // The server value is put first exactly as configured, so it must already end with a slash
        // to join the device id correctly.
        if (firmwareUpgradeServer == null || firmwareUpgradeServer.length() == 0)
            return null;

        if (getDeviceId() == null || getDeviceId().length() == 0)
            return null;

        // The USB product id adds one more path level, but only for a device stored with USB
        // hardware info. Otherwise that level is left out.
        DeviceInstance deviceInstance = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());
        
        String productIdStr = "";
        if (deviceInstance != null && deviceInstance.getHardwareId() != null) {
            IDeviceHardwareId deviceHardwareId = deviceInstance.getHardwareId();
            if (deviceHardwareId instanceof USBInfo) {
                USBInfo usbInfo    = (USBInfo) deviceHardwareId;
                productIdStr       = usbInfo.getUSBid().toString();
                // The slash is added only when the id is not empty, so an empty id leaves no
                // double slash.
                if (productIdStr.length() != 0)
                    productIdStr += "/";
            }
        }         
        // The path is built from the server, the encoded lower-cased device id, the optional
        // product id, and the upper-cased version read from the device. For example, server S, id
        // "Kapten", product "1234" and version "v1.2" give S + encoded "kapten" + "/1234/V1.2/".
        String targetFolder = firmwareUpgradeServer + HTTPUtils.encodeSpecific(getDeviceId().toLowerCase()) + "/" + productIdStr;
        String deviceFirmwareVersion = KapsysDVUtils.getFirmwareVersion(this.getDevice());
        
        if (deviceFirmwareVersion == null || deviceFirmwareVersion.length() == 0)
            return null;
        targetFolder += deviceFirmwareVersion.toUpperCase() + "/";      
        
        return targetFolder;
    }
  
 
    
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalFolder() {
        String downloadCache = SystemProperties.getInstance().getDownloadCachePath();
        
        // Without a cache path or a readable device version, the method returns null.
        // cleanLocalFolder treats null as "nothing to clean".
        if (downloadCache == null || downloadCache.length() == 0) {
            System.err.println("FirmwareUpgradeKapten: unable to get a download cache path");
            return null;
        }     
       
        String deviceFirmwareVersion = KapsysDVUtils.getFirmwareVersion(this.getDevice());
        if (deviceFirmwareVersion == null || deviceFirmwareVersion.length()==0) {
            System.err.println("FirmwareUpgradeKapten: unable to read firmware version on device");
            return null;
        }
            
        // The cache path is put first exactly as given, so it must end with a separator. For
        // source "v1" and target "2.1" the folder is cache + "fw/update/V1_2.1/". The target must
        // already be set, which firmwareNeedsUpgrade does.
        String firmwareFolder = downloadCache + "fw" + File.separator         /* dispatcher folder */
                              + "update" + File.separator                     /* update folder */
                              + deviceFirmwareVersion.toUpperCase()           /* source version needed for update, as read from the device */
                              + "_" + getFirmwareVersionTarget().toLowerCase()                      /* destination version */
                              + File.separator;
        // Returns whatever FileHelper.checkAndCreate returns for the folder; the method name shows
        // it also creates the folder.
        return FileHelper.checkAndCreate(firmwareFolder);
    }
    
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getFirmwareFileName(String newVersion) {
        // Uses the same SOURCE_target form as the local cache folder, so upgradeFirmware finds the
        // extracted firmware under the cache parent.
        return getFirmwareVersionSource() + "_" + newVersion;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanDestFolder() {
        String datadir = getDataDir();
        // The data folder must exist before anything is cleaned. The relative folder below is
        // appended directly, so the data folder must end with a separator.
        if (datadir == null ||
            datadir.equals("") ||
            (!FileHelper.folderExist(datadir))
        )
            return;


        // Only the device's "system/updates" folder is cleaned. Its name is also passed to
        // cleanFolder as the third argument.
        String destfolders[] = { "system/updates"}; 
        for (String s: destfolders) {
            FileHelper.cleanFolder(datadir+s, false, s);
        }
    }

    
    /**
     * {@inheritDoc}
     */
     @Override
     public boolean specificStuff(final MainEditorUI topUI) {  
        // The Downloader works from the device's data folder and decides whether any data items
        // need downloading.
        final Downloader downloader = new Downloader(this.getDataDir(), topUI);
        // A one-element array lets the anonymous Runnable record a cancel, because a captured
        // local variable must be final.
        final boolean[] stopprocess = new boolean[1];stopprocess[0]=false;
        if (downloader.needsDownload()) {
             
            StringBuilder criticalmsg = new StringBuilder("");
            // Builds a bulleted list of localized descriptions, one line per item. Each key is
            // "$mfkapsys.DownloadDesc" followed by the item's message id.
            for (int i=0; i < downloader.getFileList().size(); i++) {
                if (i > 0)
                    criticalmsg.append("\n");
                criticalmsg.append("   -   "+LocaleMessageManager.getInstance().getMessage("$mfkapsys.DownloadDesc"+downloader.getFileList().get(i).getMessageId()));
                
            }
            final String message = LocaleMessageManager.getInstance().getMessage("$mfkapsys.DataUpdateMessage", new String[] { criticalmsg.toString() } );
        
            // syncExec runs the dialogs on the SWT UI thread and blocks the caller until they
            // close.
            topUI.getShell().getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    String title = LocaleMessageManager.getInstance().getMessage("$mfkapsys.DataUpdateNotificationTitle");
                    ContinueCancelDialog confirmDialog = new ContinueCancelDialog(topUI.getShell(), title, "dialog.firmwareupgrade");
                    confirmDialog.setCentered(true);
                    confirmDialog.setText(message);
                    
                    
                    // After confirmation, each item is downloaded and extracted in turn, each with
                    // its own modal progress dialog. One item's failure does not stop the next
                    // item.
                    if (confirmDialog.open() == SWT.OK) {
                        for (final Downloader.DownloadItem item : downloader.getFileList()) {
                            AbstractProgressTask formatTask = new AbstractProgressTask() {
    
                                @Override
                                protected void execute() {         
                                    // The progress moves through step 0 (download), step 1
                                    // (download done) and step 2 (extraction, then done).
                                    progress(0, 0L, 1);
                                    item.download(this);
                                    progress(1, 100L, 1);
                                    progress(2, 0L, 1);                                                  
                                    item.extract(this, null);                              
                                    progress(2, 100L, 5);
                                }                        
                            };
                            
                            String msg = "$ui.DataUpdateTitle";
                            String[] msgparam = new String[] {LocaleMessageManager.getInstance().getMessage(item.getMessageId()) };
                            
                            FirmwareUpgradeProgressDialog progressDialog = new FirmwareUpgradeProgressDialog(topUI.getShell(),
                                                                    LocaleMessageManager.getInstance().getMessage(msg, msgparam), 
                                                                    formatTask, 
                                                                    false,
                                                                    true, 
                                                                    false);
                            
                            
                            progressDialog.setCentered(true);
                            progressDialog.open(); 
                            
                            // The message depends on whether the progress dialog recorded an
                            // exception. Both the error key and the info key end with the item's
                            // message id.
                            if (progressDialog.getLastException()!= null) {
                                MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
                                messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
                                msg = "$mfkapsys.DataDownloadNotificationError"+item.getMessageId();
                                messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(msg));
                                messageBox.open();
                            }
                            else {
                                MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
                                messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
                                msg = "$mfkapsys.DataDownloadNotification"+item.getMessageId();
                                messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(msg));
                                messageBox.open();                                
                            }
                            
                        }
                    }
                    else
                        stopprocess[0]=true;
                }
                
            });
        }
        // Returns true in every path, whether the user confirmed or canceled, and whether or not a
        // download was needed.
        return true;
     }

     
     /**
      * {@inheritDoc}
      */
      @Override
      public boolean lastCheckBeforeUpgrade(MainEditorUI topUI) {
              // The backup archive path is the backup folder joined with the archive name for the
              // current device.
              String backupfile = KapsysDVUtils.getBackupArchivePath()+KapsysDVUtils.getBackupArchiveName(topUI.getCurrentDeviceInstance());
              // The user is asked only when no backup archive exists yet. If they choose OK, the
              // device is backed up before the upgrade.
              if (backupfile!=null && !FileHelper.fileExist(backupfile)) {
                  MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL );
                  messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
                  messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeNeedsBackup"));
                  if (messageBox.open()==SWT.OK) {
                      KapsysUIUtils.backupDevice(topUI.getShell(), topUI.getCurrentDeviceInstance(), backupfile);
                      return true;
                  }
              }
          // Returns true in every path, so canceling the backup prompt does not stop the upgrade.
          return true;
      }
            
      /**
       * {@inheritDoc}
       */
        @Override
        public final void cleanLocalFolder() {
            // Reuses getLocalFolder, so this also needs a readable device version and an existing
            // target version.
            String downloadCache = getLocalFolder();
            if (downloadCache==null || downloadCache.length()<=0)
                return;
            String except=getFirmwareVersionTarget();
            // The target version is passed with its dots removed as the third cleanFolder
            // argument. For example, "2.1.0" becomes "210".
            if (except!=null)
                except=except.replace(".", "");
            FileHelper.cleanFolder(downloadCache, true,except);
        }
        

    /**
     * Does nothing: no separate eject step is run for these devices.
     */
    @Override
    public void eject() {
        
    }
    
}

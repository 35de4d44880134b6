/*
 * Finds which data files on the update server are newer than the device's copies, then fetches and
 * unpacks them. The constructor builds the server base path from the "dataUpdateServer" UI
 * property, the product ID and "/data/". needsDownload reads the server's version.txt, checks each
 * line against versions that KaptenNGSettings reads from the device's settings.xml, and queues a
 * DownloadItem for each file to fetch. Callers take the queue from getFileList and must call
 * download on an item before extract, because extract unpacks the temp file that download wrote.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Downloader {
    /**
     * Field positions in one version.txt line: remote file name, hash, message id, version, and
     * the firmware version the device must reach. A line must have exactly COLUMNCOUNT fields.
     */
    private static final int INDEXREMOTEFILE = 0;
    private static final int INDEXMD5 = 1;
    private static final int INDEXMSGID = 2;
    private static final int INDEXVERSION = 3;
    private static final int INDEXFWVERSION = 4;
    private static final int COLUMNCOUNT = 5;
    private static final String REMOTEVERSIONFILENAME = "version.txt";
    private String serverPath;
    /**
     * Filled by needsDownload and handed out as the same object by getFileList. This class only
     * adds to it, so a second needsDownload call queues the same files again.
     */
    private Vector<DownloadItem> downloads = new Vector<DownloadItem>();
    private String dataDir;
    public Downloader(String dataDirPath, MainEditorUI ui) {
        serverPath = UIProperties.getInstance().getValue("dataUpdateServer");
        serverPath += SystemProperties.getInstance().getProductID()+"/data/";
        dataDir = dataDirPath; 
    }
    
    /**
     * Returns false, queuing nothing, when the server path is empty or version.txt can't be
     * fetched or is empty. Otherwise it returns true when the queue is non-empty, which counts
     * entries from earlier calls as well.
     */
    public boolean needsDownload() {
        String remVersionFilePath = this.getRemoteFilePath(REMOTEVERSIONFILENAME);
        if(remVersionFilePath == null) return false;
        byte [] vFileB = null;
        try {
            vFileB = DownloadFileFromURL.download(remVersionFilePath);
        } catch(ExceptionCantDownloadFile e) {
            e.printStackTrace();
            return false;
        }
        if(vFileB == null || vFileB.length == 0) return false;
        String vFile = new String(vFileB);
        if(vFile == null || vFile.length() == 0) return false;
        // Splits on each single CR or LF, so a CRLF between two entries yields an empty line that
        // is logged and skipped below. Trailing empty strings are dropped by split.
        String[] lines = vFile.split("[\\n\\r]");
        if(lines == null || lines.length == 0) return false;
        for(int i=0; i<lines.length; i++) {
            if(lines[i] == null || lines[i].length() == 0) {
                System.err.println("kaptenng downloader: error parsing line "+(i+1)+" in file "+remVersionFilePath);
                continue;
            }
            // Splits on single spaces, so a double space makes an empty field and the line fails
            // the count check.
            String[] columns = lines[i].split("[ ]");
            if(columns == null || columns.length != COLUMNCOUNT) {
                System.err.println("kaptenng downloader: invalid column count at line "+(i+1)+" in file "+remVersionFilePath);
                continue;
            }
            String locaDestPath = getLocalPath(columns[INDEXREMOTEFILE]);
            boolean downloadFile = haveToDownloadFile(columns[INDEXMD5],
                                                      columns[INDEXVERSION],
                                                      columns[INDEXREMOTEFILE],
                                                      columns[INDEXFWVERSION]);
            if(downloadFile) {
                DownloadItem dl = new DownloadItem(columns[INDEXREMOTEFILE],
                                                   locaDestPath,
                                                   columns[INDEXMSGID]);
                downloads.add(dl);
            }
        }
        return (downloads.size() > 0);
    }
    
    /**
     * Chooses the destination by substring of the remote name, testing "radar", then "map", then
     * "wince"; a name containing both "radar" and "map" therefore goes to the radar path. One
     * leading slash or backslash is removed from the settings value before dataDir is prefixed. A
     * name matching none of the three gives dataDir itself, and a missing settings entry gives
     * null.
     */
    private String getLocalPath(String remoteFileName) {
        if(remoteFileName == null || remoteFileName.length() == 0) return null;
        String destPath = "";
        if(remoteFileName.contains("radar")) {
            destPath = KaptenNGSettings.getRadarsDestPath(dataDir);
        }
        else if(remoteFileName.contains("map")) {
            destPath = KaptenNGSettings.getMapDestPath(dataDir);
        }
        else if(remoteFileName.contains("wince")) {
            destPath = KaptenNGSettings.getWinCEDestPath(dataDir);
        }
        if(destPath != null) {
            if(destPath.startsWith("/") || destPath.startsWith("\\"))
                destPath = destPath.substring(1);
            destPath = dataDir+destPath;
        }
        return destPath;
    }
    
    private boolean haveToDownloadFile(String lRemoteHash, String lRemoteVersion,
                                       String lRemoteFile, String lRemoteFwVersion) {
        // Firmware gate: when the local firmware version is missing or ranks below the line's
        // firmware field, the comparison is retried with dots removed, so "1.2.3" becomes "123".
        // The file is skipped only if that retry also fails.
        String fwVersion = KaptenNGSettings.getFirmwareVersion(dataDir);
        if(fwVersion == null || (KapsysUtils.compareVersionNumbers(fwVersion, lRemoteFwVersion) < 0)) {
            fwVersion = (fwVersion == null) ? null : fwVersion.replace(".", "");
            if(fwVersion == null || (KapsysUtils.compareVersionNumbers(fwVersion, lRemoteFwVersion) < 0)) {
                return false;
            }
        }
        // For "infile" lines the hash field is compared as text with the radar version in
        // settings.xml. The file is fetched when that version is missing, empty or different.
        if(lRemoteVersion != null && lRemoteVersion.equals("infile")) {
            String radarIN = KaptenNGSettings.getRadarVersion(dataDir);
            return (radarIN == null || radarIN.length() == 0 || !radarIN.equals(lRemoteHash)); 
        }
        else if(lRemoteFile != null && lRemoteFile.length() > 0) {
            // Otherwise both versions become integers. A map version is cut to its first "dddd.d"
            // or "dddd.dd" match, and an OS version to its first "n.n.n" match, before dots are
            // removed. For example, "Europe 2012.3" becomes 20123, so a remote "20124" counts as
            // newer. A null local version counts as 0, and a value that doesn't match its pattern
            // is used whole, minus dots.
            try {
                String localVersion = "";
                if(lRemoteFile.contains("map")) {
                    localVersion = KaptenNGSettings.getMapVersion(dataDir);
                    Pattern mapsVersionPattern = Pattern.compile("([0-9]){4}[.]([0-9]){1,2}");
                    Matcher m = mapsVersionPattern.matcher(localVersion == null ? "" : localVersion);
                    if(m.find())
                        localVersion = m.group();
                }
                else if(lRemoteFile.contains("wince")) {
                    localVersion = KaptenNGSettings.getOSVersion(dataDir);
                    Pattern winCeVersionPattern = Pattern.compile("([0-9]){1,6}[.]([0-9]){1,6}[.]([0-9]){1,6}");
                    Matcher m = winCeVersionPattern.matcher(localVersion == null ? "" : localVersion);
                    if(m.find())
                        localVersion = m.group();
                }
                if(localVersion != null && localVersion.length() > 0)
                    localVersion = localVersion.replaceAll("[.]", "");
                int remotev = Integer.valueOf(lRemoteVersion).intValue();
                int localv = (localVersion == null) ? 0 : Integer.valueOf(localVersion).intValue();
                return (remotev > localv);
            }
            catch (Exception e) {
                MessageStack.getInstance().addException(e);
                return false;
            }
        }
        return false;
    }
    
    
    
    /**
     * Returns null only when serverPath is null or empty.
     */
    private String getRemoteFilePath(String remoteFileName) {
        String ret = null;
        if(serverPath == null || serverPath.length() == 0) {
            return ret;
        }
        ret = serverPath+remoteFileName;
        return ret;
    }
    
    public Vector<DownloadItem> getFileList() {
        return downloads;
    }
    
    
    
    /**
     * One queued file. remotePath, taken from version.txt, is used both as the path under
     * serverPath and as the file name under the temp directory.
     */
    public final class DownloadItem {
        private String remotePath;
        private String localFileName;
        private String localDestPath;
        private String messageId;
        public String getLocalFileName() { return localFileName; }
        public String getMessageId() { return messageId; }
        public DownloadItem(String lRemotePath, String lLocalDestPath, String lMessageId) {
            remotePath = lRemotePath;
            localDestPath = lLocalDestPath;
            messageId = lMessageId;
        }
        /**
         * Returns false when FileHelper.checkAndCreate returns null for the temp directory, or
         * when the fetch fails or is interrupted. On a failed or interrupted fetch the partial
         * temp file is deleted and the exception goes to the MessageStack.
         */
        public boolean download(ProgressIndicator indicator) {
            String remoteUrl = serverPath+remotePath;
            String tempPath = SystemProperties.getInstance().getTempPath();
            if(FileHelper.checkAndCreate(tempPath) == null) return false;
            String tempFile = tempPath+remotePath;
            boolean success = true;
            try {
                CacheManager.getInstance().download(remoteUrl, tempFile, indicator, true, false);
            } catch (ExceptionCantDownloadFile e) {
                FileHelper.fileDelete(tempFile);
                MessageStack.getInstance().addException(e);
                success = false;
            } catch(ExceptionInterrupt e) {
                FileHelper.fileDelete(tempFile);
                MessageStack.getInstance().addException(e);
                success = false;
            }
            return success;
        }
        /**
         * Unpacks the temp file into localDestPath, passing pwd on to FileHelper.extractZip.
         * Unlike download, this method reports a failure to the indicator, not to the
         * MessageStack.
         */
        public boolean extract(ProgressIndicator indicator, String pwd) {
            String zipFileName = SystemProperties.getInstance().getTempPath()+remotePath;
            try {
                FileHelper.extractZip(zipFileName, localDestPath, indicator, pwd);
            } catch (ExceptionCantDecompressZipFile e) {
                indicator.addException(e);
                return false;
            }
            return true;
        }
        public String getRemotePath() { return remotePath; }
    }
}

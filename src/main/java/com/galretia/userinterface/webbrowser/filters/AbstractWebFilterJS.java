/*
 * Provides the shared base for browser filters that act on URLs matching registered patterns, run
 * JavaScript in the attached browser, and download a URL into the downloads folder behind a
 * progress dialog. setBrowserUI must be called before injectJS or download, because both reach the
 * browser or its shell through the stored WebBrowserUI. In download, a progress task has the cache
 * manager fetch the file. The task then picks a target name from the caller, the
 * Content-Disposition header or the URL, and copies the cached file into the downloads folder.
 * Failures are recorded on the task and shown to the user as a message dialog once the progress
 * dialog returns.
 */
package com.galretia.userinterface.webbrowser.filters;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.webbrowser.WebBrowserUI;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.httpclient.Cookie;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public abstract class AbstractWebFilterJS implements IWebFilter {
    /**
     * Patterns read by isMatchURL, in insertion order; each one is tried both as a plain substring
     * and as a regular expression.
     */
    private Vector<String> urlPatterns;
    private WebBrowserUI browserUI;

    public AbstractWebFilterJS() {
        urlPatterns = new Vector<String>();
    }

    protected final boolean injectJS(final String js) {
        return browserUI.getBrowser().execute(js);
    }

    @Override
    public final void setBrowserUI(WebBrowserUI browserUI) {
        this.browserUI = browserUI;
    }

    public final WebBrowserUI getBrowserUI() {
        return browserUI;
    }

    public final void addURLPattern(final String pattern) {
        this.urlPatterns.add(pattern);
    }

    public final boolean isMatchURL(final String url) {
        for (String pattern : urlPatterns) {
            if ((url.indexOf(pattern) > -1) || url.matches(pattern)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public abstract boolean executeBefore(Shell shell, String url);

    @Override
    public abstract boolean executeAfter(Shell shell, String url);

    @Override
    public abstract boolean titleChanged(Shell shell, String title);

    @Override
    public void setParam(String params) {
    }

    @Override
    public boolean createToolbarItems(ToolBar toolBar) {
        return false;
    }

    public abstract String getMsgSpecial();

    /**
     * Keeps only the text after the last '/' or '\', so the name can carry no directories.
     * Example: "dir/sub\x.txt" has its last separator at index 7, giving "x.txt"; with no
     * separator idx is -1 and the name is returned whole; null stays null.
     */
    private static String baseName(final String name) {
        if (name == null) {
            return null;
        }
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(idx + 1);
    }

    /**
     * Canonical paths resolve "." and ".." segments, so a name such as "../x" fails here. The
     * separator is appended so that a sibling like "/data/dl2/f" does not pass for folder
     * "/data/dl" by prefix alone.
     */
    private static boolean isInsideFolder(final File file, final String folder) throws IOException {
        String base = new File(folder).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns true once the file has been copied, and false after showing the error dialog. A
     * non-null fileName is appended directly to the downloads path, and isDetermine false makes
     * the progress bar indeterminate.
     */
    public final boolean download(final String url, String fileName, final Cookie[] cookies, final boolean isDetermine) {
        final String downloadPath = SystemProperties.getInstance().getDownloadsPath();
        FileHelper.checkAndCreate(downloadPath);

        // One-element array so the anonymous task can store the name it derives, since captured
        // locals must be effectively final.
        final String[] localFileName = new String[1];
        if (fileName != null) {
            localFileName[0] = downloadPath + fileName;
        } else {
            localFileName[0] = null;
        }

        AbstractProgressTask task = new AbstractProgressTask() {
            private static final String CDFILENAMEATTACHMENT = "filename=";

            @Override
            protected void execute() {
                progress(0, 0L, 1);

                String localPath;
                try {
                    localPath = CacheManager.getInstance().download(url, this, true, cookies);
                    String contentDisposition = CacheManager.getInstance().getCacheResource(url).getContentDisposition();

                    if (localFileName[0] == null) {
                        String cFileName = null;
                        // Example: for attachment; filename="a b.pdf" the part after filename= is
                        // the quoted name. The quotes become spaces and trim drops them, leaving a
                        // b.pdf, and the loop stops at the first matching segment.
                        if ((contentDisposition != null) && (contentDisposition.length() > 0)) {
                            String tmpS[] = contentDisposition.split(";");
                            for (int i = 0; i < tmpS.length; i++) {
                                if (tmpS[i].indexOf(CDFILENAMEATTACHMENT) >= 0) {
                                    cFileName =
                                            tmpS[i]
                                                    .substring(
                                                            tmpS[i].indexOf(CDFILENAMEATTACHMENT)
                                                                    + CDFILENAMEATTACHMENT.length()).replace("\"", " ").trim();
                                    cFileName = baseName(cFileName);

                                    break;
                                }
                            }
                        }

                        // si contentDisposition ne contient pas de nom de fichier, on
                        // recupere le nom de fichier sur l'URL.
                        if (localFileName[0] == null && cFileName == null) {
                            // Fallback to the URL's last path element, URL-decoded and then cut to
                            // a base name again, since decoding can turn %2F into a separator.
                            cFileName = baseName(HTTPUtils.urlDecode(FileHelper.getFileNameFromPath(url)));
                        }

                        localFileName[0] = downloadPath + cFileName;
                    }

                } catch (ExceptionCantDownloadFile e) {
                    // A failed fetch or an interrupt ends the task with the exception recorded for
                    // the dialog, and no copy is attempted.
                    this.addException(e);
                    progress(0, 100L, 13);
                    return;
                } catch (ExceptionInterrupt e) {
                    this.addException(e);
                    progress(0, 100L, 13);
                    return;
                }

                try {
                    // copy previously downloaded file to downloads folder.
                    File targetFile = new File(localFileName[0]);
                    // A caller-supplied or derived name that resolves outside the downloads folder
                    // becomes an IOException and is reported like a failed copy.
                    if (!isInsideFolder(targetFile, downloadPath)) {
                        throw new IOException("Invalid file name: " + localFileName[0]);
                    }
                    FileHelper.copy(new File(localPath), targetFile);
                } catch (IOException ioe) {
                    // The IOException is wrapped in ExceptionCantDownloadFile with a localized
                    // MessageInfo so the dialog in download can show it; the same info also goes
                    // on the global message stack.
                    String msg =
                            LocaleMessageManager.getInstance().getMessage("$err.CantLoadURL", new String[] {
                                url});
                    MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-URL002", "$err.URLLoadingError", msg);
                    MessageStack.getInstance().addMessage(msgInfo);
                    ExceptionCantDownloadFile exception = new ExceptionCantDownloadFile();
                    exception.setMessageInfo(msgInfo);

                    MessageStack.getInstance().addException(ioe);
                    ioe.printStackTrace();
                    exception.initCause(ioe);
                    this.addException(exception);
                    progress(0, 100L, 13);
                    return;
                }

                progress(0, 100L, 5);
            }
        };

        task.setIndeterminate(!isDetermine);
        Shell shell = getBrowserUI().getShell();
        ProgressDialog pDlg =
                new ProgressDialog(shell, LocaleMessageManager.getInstance().getMessage("$ui.Downloading"), task);

        pDlg.setShowDetails("$ui.DownloadingValue", true);
        pDlg.setShowSpecial(getMsgSpecial(), null);

        pDlg.setModality(0);
        pDlg.setWindowTrim(192);

        pDlg.setRootWindow(true);

        pDlg.open();

        // Any exception the task recorded comes back as the dialog's last exception and decides
        // the return value.
        if (pDlg.getLastException() != null) {
            MessageInfoDialog msgDlg = new MessageInfoDialog(getBrowserUI().getShell(), pDlg.getLastException().getMessageInfo());
            msgDlg.showDialog();
            return false;
        }

        return true;
    }
}

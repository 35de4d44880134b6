package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This Dialog displays the documentation in a browser element.
 *
 */
public class HelpDialog extends CloseDialog {
	/**
	 * The shell can't shrink below these sizes.
	 */
	private static final int DIALOGWIDTH = 600;
	private static final int DIALOGHEIGHT = 500;

	// HTMT template keys
	private static final String DDTITLENEEDACROBAT = "DD_NOACROBAT";
	/**
	 * Page titles the template page may set. The title listener reacts only to these two values.
	 */
	private static final String DDTITLEBUGVERSION9 = "DD_TITLEBUGVERSION9";

	// HTMT template key content
	private static final String ACROBATURL =
		  "http://www.adobe.fr/products/acrobat/readstep2.html";

	private Browser browser;
	private String helpURL;

	/**
	 * Create the dialog.
	 * @param shell the parent shell of the dialog.
	 */
	public HelpDialog(final Shell shell) {
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.HelpTitle"), "dialog.help");
		// The dialog is modeless and resizable, with minimize and maximize buttons.
		this.setModality(SWT.NONE);
		this.setWindowTrim(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.TITLE | SWT.RESIZE);
	}

	@Override
	protected final void createDialog(final Composite dialogcontent) {
		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);
		dialogcontent.setLayout(new FillLayout());
		browser = new Browser(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".browser", browser);

		browser.addTitleListener(new TitleListener() {
			// These flags make each title reaction run at most once per dialog, even if the same
			// title is reported again.
			private boolean userWarnedPDFMissing = false;
			private boolean antiBouncFlagBugVersion9 = false;

			public void changed(final TitleEvent titleEvent) {
				if (titleEvent.title != null) {
					// Tells the user a PDF plugin is needed and opens the download page in an
					// external browser. This dialog then closes.
					if (titleEvent.title.equals(DDTITLENEEDACROBAT)) {
						if (userWarnedPDFMissing) {
							return;
						}
						userWarnedPDFMissing = true;

						// Show a dialog box
						MessageBox mb = new MessageBox(dialogcontent.getShell(),
								SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
						mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.HelpNeedPDFTitle"));
						mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.HelpNeedPDFMessage"));
						mb.open();
						try {
							UIUtil.openBrowser(ACROBATURL);
						}
						catch (ExceptionCantOpenBrowser e) {
							new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo()).showDialog();
						}
						// Close this window
						close();
					} else if (titleEvent.title.equals(DDTITLEBUGVERSION9)) {
						if (antiBouncFlagBugVersion9) {
							return;
						}
						antiBouncFlagBugVersion9 = true;

						try {
							UIUtil.openBrowser(helpURL);
						}
						catch (ExceptionCantOpenBrowser e) {
							new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo()).showDialog();
						}
						// Close this window
						close();
					}
				}
			}
		});
	}

	/**
	 * get the help URL.
	 *
	 * @return String
	 */
	public final String getHelpURL() {
		return helpURL;
	}

	/**
	 * Set the help URL to be displayed in the browser window.
	 *
	 * @param helpURL the help URL.
	 */
	public final void setHelpURL(final String helpURL) {
		this.helpURL = helpURL;
	}

	@Override
	protected final void dialogCreated() {
		// On Mac the help file is loaded directly. Elsewhere a template page embeds the PDF plugin
		// and reports problems through its title.
		if (SystemProperties.isMac()) {
			// Just set the URL of the browser widget
			// Don't try to use the Acrobat plugin which doesn't exist on Macs.
			browser.setUrl("file://" + BrowserDialog.doubleBackslashes(helpURL));
		} else {
			launchAcrobatReaderPlugin();
		}
	}

	/**
	 * Launch the Acrobat reader plugin that uses a tag template htmt
	 * to create an html page containing the plugin.
	 */
	private void launchAcrobatReaderPlugin() {
		// Create a HTMT tag to htmt descriptor map
		HashMap htmtvalues = new HashMap();
		// add values: key=HTMT tag, value=html content to render tag
		htmtvalues.put("sHelpURL", "file://" + BrowserDialog.doubleBackslashes(helpURL));
		// Passing the constants as template values keeps the titles the page sets equal to those
		// the listener compares against.
		htmtvalues.put("DDTITLENEEDACROBAT", DDTITLENEEDACROBAT);
		htmtvalues.put("DDTITLEBUGVERSION9", DDTITLEBUGVERSION9);
		// The config path is joined without a separator, so it must end with one.
		String fileName = SystemProperties.getInstance().getConfigPath() + "insertAcrobat.htmt";
		// get htmt file template concatenated with values
		StringBuffer helpbufferhtml = BrowserDialog.readAndParseHTMT(fileName, htmtvalues);

		// show documentation in a browser window
		if (helpbufferhtml != null) {
			// A null template result leaves the browser blank and the dialog open.
			browser.setText(helpbufferhtml.toString());
		}
	}

	/**
	 * No-op.
	 *
	 * @param e
	 *            the event that triggers the closing of the dialog.
	 */
	@Override
	protected void specificClose(final ShellEvent e) {
	}
}

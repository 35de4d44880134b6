/*
 * Modeless, resizable dialog that shows either a URL or raw HTML in an SWT Browser inside the
 * Close-button frame of CloseDialog. The HTML, size and close-button text must be set before open,
 * because createDialog and dialogCreated read them while the shell is built. readAndParseHTMT is a
 * static helper that fills <%= name %> tags in a file from a map.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class BrowserDialog extends CloseDialog {

	private static final int	DIALOGWIDTH		= 600;

	private static final int	DIALOGHEIGHT	= 400;

	/** Width */
	private int					width			= DIALOGWIDTH;

	/** Height */
	private int					height			= DIALOGHEIGHT;

	private final String		url;

	private String				htmlCode;

	private Browser				browser;

	private String				closeButText	=null;

	public BrowserDialog(Shell parent, String title, String url) {

		super(parent, title, "dialog.browse");

		this.url=url;
		setModality(SWT.MODELESS);
		setWindowTrim(SWT.SHELL_TRIM);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.galretia.userinterface.dialogs.CloseDialog#createDialog(org.eclipse.swt.widgets.Composite)
	 **/
	@Override
	protected void createDialog(Composite parent) {

		// The default size is also the minimum the user can shrink the window to.
		getShell().setMinimumSize(DIALOGWIDTH,DIALOGHEIGHT);
		parent.setLayout(new FillLayout());
		browser=new Browser(parent,SWT.NONE);
		Skinner.getInstance().skinThis(".browser",browser);
		// Uses the size recorded by setSize; the shell itself is still packed around the browser.
		browser.setSize(width,height);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.galretia.userinterface.dialogs.CloseDialog#dialogCreated()
	 **/
	@Override
	public void dialogCreated() {

		// Content loads only when exactly one of url and htmlCode is set; with both or neither the
		// browser stays empty.
		if(url!=null&&htmlCode==null) {
			browser.setUrl(url);
		} else
		if(htmlCode!=null&&url==null) {
			browser.setText(htmlCode);
		}
		// The text is a message key resolved through LocaleMessageManager; the shell, the button's
		// grandparent, is laid out again so the button fits its new label.
		if (closeButText != null && closeButText.length() > 0) {
			getCloseButton().setText(LocaleMessageManager.getInstance().getMessage(closeButText));
			getCloseButton().getParent().getParent().layout();
		}

	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.galretia.userinterface.dialogs.CloseDialog#specificClose(org.eclipse.swt.events.ShellEvent)
	 **/
	@Override
	protected void specificClose(ShellEvent e) {

		// Do nothing.
	}

	public void setHtmlCode(String htmlCode) {
		this.htmlCode=htmlCode;
	}

	@Override
	public void setSize(int x,int y) {
		this.width=x;
		this.height=y;
	}

	/**
	 * Reads a file and replaces its <code>&lt;%= name %&gt;</code> tags by the matching values.
	 *
	 * @param url path of the file to read
	 * @param vars values by tag name
	 * @return the file content with the tags substituted, empty on read error
	 **/
	public static StringBuffer readAndParseHTMT(String url,HashMap<String,String> vars) {

		StringBuffer retour=new StringBuffer(""); //$NON-NLS-1$

		BufferedReader br=null;
		final String _TBEG="<%=";
		final String _TEND="%>";
		final String _vide="null";

		try {
			br=new BufferedReader(new FileReader(url));
			String tline=br.readLine();

			while(tline!=null) {

				// search position, moved past each tag so that unclosed or empty tags end the loop
				int from=0;
				// Example: "Hi <%= name %>!" with name → "Bob" gives pos1 3, pos2 12 and var
				// "name", so the line becomes "Hi Bob!". An unknown name becomes the text "null",
				// and a tag without "%>" stays as written.
				while(tline.indexOf(_TBEG,from)>-1) {

					int pos1=tline.indexOf(_TBEG,from);
					int pos2=tline.indexOf(_TEND,pos1+_TBEG.length());
					from=pos1+_TBEG.length();

					if(pos2>-1) {

						String var= tline.substring(pos1+_TBEG.length(),pos2).trim();
						if(var.length()>0) {
							String val=vars.get(var);
							if(val==null) {
								val=_vide;
							}
							tline=tline.substring(0,pos1)+val+tline.substring(pos2+_TEND.length());
							from=pos1+val.length();
						}
					}

				}

				retour.append(tline).append("\n"); //$NON-NLS-1$

				tline=br.readLine();

			}

			br.close();

		} catch(IOException ioex) {
			MessageStack.getInstance().addException(ioex);
			// On a read error the partial output is dropped, so callers get an empty buffer, and
			// the exception goes to the MessageStack.
			retour=new StringBuffer(""); //$NON-NLS-1$
		} finally {
			try {
				if(br!=null) {
					br.close();
				}
			} catch(IOException iox) {
				MessageStack.getInstance().addException(iox);
			}
		}

		return retour;
	}

	/**
	 * @param text String
	 * @return the text with backslashes doubled
	 **/
	protected static String doubleBackslashes(String text) {

		if(text==null) {
			return ""; //$NON-NLS-1$
		}

		// Twice the length covers a text made only of backslashes; for example, "a\b" becomes
		// "a\\b".
		StringBuffer ret=new StringBuffer(text.length()*2);
		if(text!=null) {
			for(int j=0; j<text.length(); j++) {
				ret.append(text.charAt(j));
				if(text.charAt(j)=='\\') {
					ret.append('\\');
				}
			}
		}
		return ret.toString();
	}

	public void setCloseButtonText(String mes) {

		closeButText=mes;
	}

}

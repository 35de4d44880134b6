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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Class to display a browser.
 */
public final class CustomBrowserDialog extends OKCancelDialog {

	private static final int DIALOGWIDTH = 600;
	
	private static final int DIALOGHEIGHT = 400;
	
	private int width = DIALOGWIDTH;
	
	private int height = DIALOGHEIGHT;

	private final String url;	
	private String htmlCode = null;
	
	
	private Browser browser;
	private String message = null;	
	
	

	/**
	 * Create browser dialog
	 * 
	 * @param pShell
	 * @param pTitle dialog title
	 * @param url url to display
	 */
	public CustomBrowserDialog(Shell pShell, String pTitle, String url) {
		super(pShell, pTitle,"dialog.browse"); 
		this.url = url;
		setModality(SWT.NONE);
		setWindowTrim(SWT.SHELL_TRIM);

	}

	@Override
	protected void createDialog(Composite parent) { 
		// The shell cannot shrink below 600x400, the default browser size.
		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);  
		parent.setLayout(new GridLayout());  
		
		// setMessage must be called before the dialog is built, or the label is not created.
		if(message != null) {
			Label label = new Label(parent, SWT.NONE);
			Skinner.getInstance().skinThis(null, label);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			label.setText(message);
		}
		 
		
		browser = new Browser(parent, SWT.BORDER);
		Skinner.getInstance().skinThis(".browser",browser);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browser.setSize(width, height);

		getOkButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.Continue"));
		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setAction(SWT.OK);
				close();
			}
		});	

		
		getCancelButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setAction(SWT.CANCEL);
				close();
			}
		});


		// Exactly one of url and htmlCode should be set. If both are set or both are null, no
		// content is loaded.
		if(url != null && htmlCode == null)
			browser.setUrl(url);
		else if(htmlCode != null && url == null) {
			browser.setText(htmlCode);
		}
	}

	protected void specificClose(ShellEvent e) {
		//NOP		
	}

	
	public void setHtmlCode(String htmlCode) {
		this.htmlCode = htmlCode;
	}

	/**
	 * Read and parse a html file.
	 * <br>Replaces <%= name %> by the paramNames name in the map parameters
	 * @param filename
	 * @param parameters
	 * @return html file with parameters replaced
	 */
	public static StringBuffer readAndParseHTMT(String filename, HashMap<String,String> parameters) {
		// Reads a file line by line and replaces each <%= name %> with parameters.get(name). For
		// example, "Hi <%= user %>!" with user=Ann gives "Hi Ann!\n". A name missing from the map
		// becomes the text "null". Placeholders cannot span lines, and every line, the last
		// included, ends with "\n". On an I/O error the result is empty.
		StringBuffer content = new StringBuffer("");		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
			String line = reader.readLine();
			String valueToChange = null;;
			while ( line != null) {
				int searchFrom = 0;
				// replace all replaces in the current line
				while(line.indexOf("<%=", searchFrom) > -1) { 
					// find replace string
					int startIndex = line.indexOf("<%=", searchFrom);
					// The search for "%>" starts after the three-character "<%=" opener, so
					// "<%=%>" is seen as empty.
					int stopIndex = line.indexOf("%>", startIndex + 2 + 1);
					
					if(stopIndex > -1) {
						// find value to change
						valueToChange = line.substring(startIndex + 2 + 1, stopIndex).trim();	

						if(valueToChange.length() > 0) { 
							String value = parameters.get(valueToChange);

							if(value == null)  
								value = "null";

							// String.replace substitutes every identical copy of this placeholder
							// in the line at once.
							value = line.replace(line.substring(startIndex, stopIndex + 2), value);						
							line = value;
						}
						else
							searchFrom = stopIndex + 2; // skip empty placeholder
					}
					else
						break; // unclosed placeholder
				}
				
				content.append(line).append("\n");
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {	
			MessageStack.getInstance().addException(e);
			// clear content
			content = new StringBuffer("");
		}
		finally {			
			try {
				if(reader != null) reader.close();
			} catch (IOException e2) {
				MessageStack.getInstance().addException(e2);
			}
		} 
		
		return content;
	}
	
	/**
	 * Double all backslashes
	 * @param toChange
	 * @return the string with its backslashes doubled, or an empty string for null
	 */
	protected static String doubleBackslashes(String toChange) {
		// Returns an empty string for null input.
		if(toChange == null) return "";
		
		// A capacity of twice the length covers the worst case, where every character is a
		// backslash. For example, "a\b" becomes "a\\b".
		StringBuffer result = new StringBuffer(toChange.length() * 2);
		char flag = '\\';
		
		if(toChange != null) {
		    for(int index =0; index < toChange.length(); index++) {
			    result.append(toChange.charAt(index));
			    if(toChange.charAt(index) == flag) result.append(flag);
		    }
		}

		
		return result.toString();
	}

	/**
	 * Add a message to the browser dialog
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}

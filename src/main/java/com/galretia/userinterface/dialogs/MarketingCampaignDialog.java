/*
 * Shows a marketing campaign page in a modeless, resizable embedded browser with a checkbox for
 * never showing it again. The constructor parses a small XML description for id, title, language
 * and url; needToShow checks application properties so a dismissed campaign is skipped;
 * createDialog loads the url and adds the checkbox. Closing with the box ticked records the
 * dismissal under a key built from id and language, and dialogCreated sets the window title once
 * the shell exists.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class MarketingCampaignDialog extends CloseDialog {
	/**
	 * Prefix of the dismissal property key; needToShow shows the full key with an example.
	 */
	private static final String APPID = "FORGETCAMPAIGNID_";

	private static final int CLIENTWIDTHMIN = 480;
	private static final int CLIENTHEIGHTMIN = 322;

	private String id;
	private String language;
	private String title;
	private String url;
	private Browser browser;

	private Button checkButton;

	public MarketingCampaignDialog(Shell parent, String xmldata) {
		super(parent, "", "dialog.browse");

		setModality(SWT.NONE);
		setWindowTrim(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE);

		DocumentBuilderFactory factory = XMLHelper.newDBFactoryNonValidating();
		DocumentBuilder builder;
		try {
			// Keep external entities and DTDs out of the campaign data
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();

			try {
				Document doc;
				doc = builder.parse(new InputSource(new StringReader(xmldata)));
				// Each element must occur exactly once and is read only after the previous one was
				// found, so a missing or duplicated id leaves title, language and url null as
				// well, while a missing url alone still leaves id and language set.
				NodeList arraywctemplate = doc.getElementsByTagName("id");
				if (arraywctemplate.getLength() == 1) {
					Element wcdness = (Element) arraywctemplate.item(0);
					id = wcdness.getTextContent();

					arraywctemplate = doc.getElementsByTagName("title");
					if (arraywctemplate.getLength() == 1) {
						wcdness = (Element) arraywctemplate.item(0);
						title = wcdness.getTextContent();

						arraywctemplate = doc.getElementsByTagName("title");
						if (arraywctemplate.getLength() == 1) {
							wcdness = (Element) arraywctemplate.item(0);
							title = wcdness.getTextContent();

							arraywctemplate = doc.getElementsByTagName("language");
							if (arraywctemplate.getLength() == 1) {
								wcdness = (Element) arraywctemplate.item(0);
								language = wcdness.getTextContent();

								arraywctemplate = doc.getElementsByTagName("url");
								if (arraywctemplate.getLength() == 1) {
									wcdness = (Element) arraywctemplate.item(0);
									url = wcdness.getTextContent();
								}
							}
						}
					}
				}
			}
			catch (IOException e) {
				// Parse failures are only reported to the MessageStack; the dialog is still built,
				// with all fields null so needToShow returns false.
				MessageInfo minfo = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", xmldata);
				minfo.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(minfo);
			}
			catch (SAXException se) {
				// Error generated during parsing
				MessageInfo minfo = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", xmldata);
				minfo.addDetail(se.getMessage());
				MessageStack.getInstance().addMessage(minfo);
			}
		}
		catch (ParserConfigurationException e) {
			MessageInfo minfo = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(minfo);
		}
	}

	public boolean needToShow() {
		// Without both an id and a language there is no key under which a dismissal could be
		// remembered, so the campaign is not shown.
		if (id == null || language == null || id.length() == 0 || language.length() == 0) {
			return false;
		}

		// With id "42" and language "de" the key is FORGETCAMPAIGNID_42_de; the value "true" is
		// written by specificClose when the user ticked the checkbox.
		String status = ApplicationProperties.getInstance().getValue(APPID + id + "_" + language);

		if (status != null && status.equals("true")) {
			return false;
		}
		else {
			return true;
		}
	}

	protected void createDialog(Composite parent) {
		parent.setLayout(new GridLayout());

		browser = new Browser(parent, SWT.BORDER);
		Skinner.getInstance().skinThis(".browser", browser);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		((GridData) browser.getLayoutData()).minimumWidth = CLIENTWIDTHMIN;
		((GridData) browser.getLayoutData()).minimumHeight = CLIENTHEIGHTMIN;
		// A missing url leaves the browser blank instead of failing.
		if (url != null) {
			browser.setUrl(url);
		}
		// On Mac, open required new windows in this same browser
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				if (SystemProperties.isMac() && event.required) {
					event.browser = browser;
				}
			}
		});

		// DO NOT SHOW AGAIN
		checkButton = new Button(parent, SWT.CHECK);
		checkButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		checkButton.setText(LocaleMessageManager.getInstance().getMessage("$mfdmailer.NeverShowCampaignAgain"));
	}

	protected void specificClose(ShellEvent event) {
		// Nothing is stored unless the checkbox is ticked, so the campaign appears again the next
		// time needToShow is asked.
		if (!checkButton.getSelection()) {
			return;
		}

		ApplicationProperties.getInstance().setValue(APPID + id + "_" + language, "true");
		// Saved immediately so the stored value outlasts this dialog.
		ApplicationProperties.getInstance().save();
	}

	@Override
	protected void dialogCreated() {
		// Runs once the shell exists, which is why the parsed title is applied here; the
		// constructor could only pass an empty title to the super call.
		getShell().setText(title);
	}

}

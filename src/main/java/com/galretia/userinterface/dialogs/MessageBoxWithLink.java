package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * A message box whose message may hold links (&lt;a href="url"&gt;text&lt;/a&gt;); a click on a
 * link opens it in the web browser.
 */
public final class MessageBoxWithLink extends ModalDialog {

	private final static int ELEMVSPACING = 10;

	/** Widest message before it wraps */
	private final static int MAXMESSAGEWIDTH = 400;

	private String message;

	private int icon;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent shell
	 * @param title
	 *            title of the box
	 * @param htmlMessage
	 *            message, with its links
	 * @param swtIcon
	 *            SWT.ICON_INFORMATION, SWT.ICON_WARNING...
	 */
	public MessageBoxWithLink(Shell parent, String title, String htmlMessage, int swtIcon) {
		super(parent, title, "dialog");
		this.message = htmlMessage;
		this.icon = swtIcon;
		setCentered(true);
	}

	protected void createDialog(Composite dialogcontent) {
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = ELEMVSPACING;
		layout.horizontalSpacing = ELEMVSPACING;
		dialogcontent.setLayout(layout);

		Label iconLabel = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, iconLabel);
		iconLabel.setImage(dialogcontent.getDisplay().getSystemImage(icon));
		iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

		Link link = new Link(dialogcontent, SWT.WRAP);
		Skinner.getInstance().skinThis(".link", link);
		link.setText(message);
		GridData linkData = new GridData(SWT.FILL, SWT.TOP, true, false);
		linkData.widthHint = Math.min(link.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, MAXMESSAGEWIDTH);
		link.setLayoutData(linkData);
		link.addListener(SWT.Selection, UIUtil.newLinkOpenBrowserListener(dialogcontent.getShell()));

		createOkButton(dialogcontent, 2);
	}
}

/*
 * Shows one MessageInfo in a modal, centred dialog laid out as a two-column grid. The severity
 * picks both the title and the system icon: ERROR and INFO each get their own, and any other
 * severity falls back to warning. The icon sits beside the translated cause and the grayed id.
 * When details exist, a label and a scrollable read-only text span both columns below them, and
 * the OK button closes the dialog.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a {@link MessageInfo}: its severity chooses the icon and the title, then come the
 * message, its id and, when there are some, its details.
 */
public final class MessageInfoDialog extends ModalDialog {

	private final static int ELEMVSPACING = 10;

	/** Widest message before it wraps */
	private final static int MAXMESSAGEWIDTH = 400;

	/** Height of the details, in lines */
	private final static int DETAILSLINES = 6;

	private MessageInfo messageInfo;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent shell
	 * @param messageInfo
	 *            the message to show
	 */
	public MessageInfoDialog(Shell parent, MessageInfo messageInfo) {
		// getDialogTitle is static because it runs before the constructor body, so messageInfo is
		// not yet stored in the field.
		super(parent, getDialogTitle(messageInfo), "dialog");
		this.messageInfo = messageInfo;
		setCentered(true);
	}

	/**
	 * Shows the dialog and waits until the user closes it.
	 */
	public void showDialog() {
		open();
	}

	private static String getDialogTitle(MessageInfo messageInfo) {
		switch (messageInfo.getSeverity()) {
		case MessageInfo.ERROR:
			return LocaleMessageManager.getInstance().getMessage("$ui.Error");
		case MessageInfo.INFO:
			return SystemProperties.getInstance().getProductName();
		default:
			return LocaleMessageManager.getInstance().getMessage("$ui.Warning");
		}
	}

	private static int getIcon(MessageInfo messageInfo) {
		switch (messageInfo.getSeverity()) {
		case MessageInfo.ERROR:
			return SWT.ICON_ERROR;
		case MessageInfo.INFO:
			return SWT.ICON_INFORMATION;
		default:
			return SWT.ICON_WARNING;
		}
	}

	protected void createDialog(Composite dialogcontent) {
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = ELEMVSPACING;
		layout.horizontalSpacing = ELEMVSPACING;
		dialogcontent.setLayout(layout);

		// icon
		Label icon = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, icon);
		icon.setImage(dialogcontent.getDisplay().getSystemImage(getIcon(messageInfo)));
		// Spanning two rows keeps the icon beside both the message and the id, so the id label
		// falls into the second column of the next row.
		icon.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 2));

		// message
		String message = LocaleMessageManager.getInstance().getMessage(messageInfo.getCause());
		Label messageLabel = new Label(dialogcontent, SWT.WRAP);
		Skinner.getInstance().skinThis(null, messageLabel);
		messageLabel.setText(message);
		// The message is measured as a single line to size the hint: text 250 pixels wide keeps
		// 250, while text 900 pixels wide is capped at 400 and wraps.
		GC gc = new GC(messageLabel);
		int width = gc.textExtent(message).x;
		// The GC holds a native resource, so it is released right after the measurement.
		gc.dispose();
		GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false);
		messageData.widthHint = Math.min(width, MAXMESSAGEWIDTH);
		messageLabel.setLayoutData(messageData);

		// id
		Label idLabel = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", idLabel);
		// A null id shows as an empty label, so the grid cell is still filled and the rows stay
		// aligned.
		idLabel.setText(messageInfo.getId() != null ? messageInfo.getId() : "");
		idLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

		// details
		String details = messageInfo.getDetails();
		// getDetails must not return null here; an empty string skips both the details label and
		// the text box.
		if (details.length() > 0) {
			Label detailsLabel = new Label(dialogcontent, SWT.NONE);
			Skinner.getInstance().skinThis(null, detailsLabel);
			detailsLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
			detailsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));

			Text detailsText = new Text(dialogcontent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".text", detailsText);
			detailsText.setText(details);
			GridData detailsData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			detailsData.widthHint = MAXMESSAGEWIDTH;
			// The box is six text lines high; longer details scroll inside it.
			detailsData.heightHint = detailsText.getLineHeight() * DETAILSLINES;
			detailsText.setLayoutData(detailsData);
		}

		// OK button
		createOkButton(dialogcontent, 2);
	}
}

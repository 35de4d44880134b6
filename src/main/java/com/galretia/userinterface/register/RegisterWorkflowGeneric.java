/*
 * Drives registration and activation prompts until the register manager reports the user as both
 * registered and active. The constructor reads an optional expiration-days property; execute then
 * loops, showing the register dialog, then the activation dialog, and repeats while either dialog
 * asks for another prompt. On success it runs the success callback; if it gives up, it may run the
 * expiration callback.
 */
package com.galretia.userinterface.register;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Generic register process workflow.
 */
public final class RegisterWorkflowGeneric extends RegisterWorkflow {
	public RegisterWorkflowGeneric() {
		final String maxExpirationDays = SystemProperties.getInstance().getCustomProperty(
				"RegExpirationDays");
		if (maxExpirationDays != null && maxExpirationDays.length() > 0) {
			int allowedDays = 0;
			try {
				allowedDays = Integer.parseInt(maxExpirationDays);
			}
			catch (NumberFormatException e) {
				// A non-numeric value falls back to the default; a value of zero or below skips
				// setExpiration, so getExpiresIn stays -1 (no expiration).
				allowedDays = DEFAULT_ALLOWEDDAYS;
			}
			if (allowedDays > 0)
				setExpiration(allowedDays);
		}
	}

	@Override
	public void execute(Shell shell, AllRepositories repositories, boolean rootWindow) {
		// Opening from the root window forces the register dialog on the first pass, even for an
		// already active user.
		boolean registrationPrompt = rootWindow;
		boolean activationPrompt = false;
		while (true) {
			if (BrandElementFactory.getRegisterManager().isUserRegistered()
					&& BrandElementFactory.getRegisterManager().isUserRegisteredActive()
					&& !registrationPrompt)
				return;

			if (registrationPrompt || !BrandElementFactory.getRegisterManager().isUserRegistered()) {
				if (getExecOnPrompt() != null)
					getExecOnPrompt().run();
				// The dialog receives the inverse of rootWindow as its own root-window flag.
				final RegisterDialog registerDialog = newRegisterDialog(shell, repositories,
						!rootWindow);
				registerDialog.setExpiresIn(getExpiresIn());
				if (registerDialog.open() == 1234)
					// Register prompt and need activation
					activationPrompt = true;
				else
					activationPrompt = false;
				registrationPrompt = false;
			}

			if (activationPrompt
					|| (BrandElementFactory.getRegisterManager().isUserRegistered() && !BrandElementFactory
							.getRegisterManager().isUserRegisteredActive())) {
				if (getExecOnPrompt() != null)
					getExecOnPrompt().run();
				// A result of 123 means activation failed and the user wants to type a
				// registration number, so the loop goes back to the register dialog.
				boolean reDisplayRegister = newRegisterActivationDialog(shell, repositories,
						!rootWindow).open() == 123;

				// If activation dialog has failed and user want to enter manually a registration
				// number, or activation was requested from the register dialog, then re-display
				// register dialog
				if (reDisplayRegister || activationPrompt)
					registrationPrompt = true;
				activationPrompt = false;
			}

			if (BrandElementFactory.getRegisterManager().isUserRegistered()
					&& BrandElementFactory.getRegisterManager().isUserRegisteredActive()) {
				if (getExecOnSuccess() != null)
					getExecOnSuccess().run();
				return;
			}
			// The loop repeats only while a prompt is still pending.
			if (!(registrationPrompt || activationPrompt))
				break;
		}
		// Reached only when the user is still not registered and active.
		if (!rootWindow && getExecOnExpiration() != null && isExpired())
			// Execute only while register expiration
			getExecOnExpiration().run();
	}

	public OKCancelDialog newRegisterActivationDialog(Shell shell, AllRepositories repositories,
			boolean rootWindow) {
		return newRegisterDialog(shell, repositories, rootWindow).getActivationDialog(shell);
	}

	@Override
	public void alertRegisterExpired(Shell shell) {
		final MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK
				| SWT.ICON_INFORMATION);
		messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
		messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_expired"));
		messageBox.open();
	}
}

/*
 * Runs the registration workflow with registration required, answers its activation dialog with a
 * wrong code, and records the message boxes it shows. The whenOpen handler fills the dialog's text
 * field and presses OK, then Cancel. answerMessageBoxes wraps execute and returns each box as
 * title, colon and message, so the expected error is compared as a one-element list. The user
 * record set at the start must come back unchanged and inactive.
 */
package com.galretia.userinterface.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.UserActions;
import com.galretia.userinterface.interfaces.IRegisterManager;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The registration check of the start (MainSWTUI.showRegister) when registration is required: a user
 * registered for the stand-in device is not active, and the activation key typed in the activation
 * dialog is refused.
 */
public class RegisterWorkflowGenericTest {

	@Test
	public void anActivationKeyIsRefusedAndTheUserStaysInactive() throws Exception {
		KaptenStandIns.configure();
		// Registration is made required before the manager and its workflow are used.
		SystemProperties.getInstance().setRegisterRequired(true);
		IRegisterManager manager = BrandElementFactory.getRegisterManager();
		// the record kept by an earlier registration
		String userInfo = "id=42&email=jd%40example.org&device=dd_kapten_mobility";
		manager.setUserInfo(userInfo);
		// A stored record alone does not make the user active, both before the dialog and after
		// it.
		assertFalse(manager.isUserRegisteredActive());

		final LocaleMessageManager messages = LocaleMessageManager.getInstance();
		final Shell shell = new Shell(Display.getDefault());
		UserActions.whenOpen(shell.getDisplay(), messages.getMessage("$ui.reg_enterActivationCode"), dialog -> {
			UserActions.find(dialog, Text.class, null).setText("A1B2");
			UserActions.press(dialog, messages.getMessage("$ui.OK"));
			// Cancel is pressed after OK in the same handler, leaving the dialog once the code has
			// been tried.
			UserActions.press(dialog, messages.getMessage("$ui.Cancel"));
		});
		List<String> boxes = UserActions.answerMessageBoxes(shell.getDisplay(),
				() -> manager.newRegisterWorkflow().execute(shell, AllRepositories.getInstance(), false));

		// Exactly one box is expected, whose text is the localized error title, a colon and the
		// refusal message.
		assertEquals(List.of(messages.getMessage("$ui.Error") + ": " + messages.getMessage("$err.reg_incorrectActivationCode")), boxes);
		// The record is compared with the original string, so the refused key must have left it
		// untouched.
		assertEquals(userInfo, manager.getUserInfo());
		assertFalse(manager.isUserRegisteredActive());
		shell.dispose();
	}
}

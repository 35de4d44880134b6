package com.galretia.userinterface.register;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceRepository;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

import org.eclipse.swt.widgets.Shell;

/**
 * Base for registration workflows: subclasses drive the dialogs, while this class holds the
 * callbacks and the expiration state they read.
 */
public abstract class RegisterWorkflow {
	/** Milliseconds in one day. */
	private static final long DAYSTOMS = 1000 * 60 * 60 * 24;

	/** Default number of allowed days before registration expires. */
	protected static final int DEFAULT_ALLOWEDDAYS = 5;

	private Runnable execOnSuccess;

	private boolean expired = false;

	private Runnable execOnExpiration;

	/**
	 * -1 means no expiration and stays so until setExpiration is called with zero or more days.
	 */
	private int expiresIn = -1;

	/**
	 * Execute the register process workflow. Must be defined in derivate classes for each
	 * kind of workflow process.
	 *
	 * @param shell
	 *            - parent window
	 * @param repositories
	 *            - repositories
	 * @param rootWindow
	 *            Set if we are invoking this method from root window or one dialog.
	 */
	public abstract void execute(Shell shell, AllRepositories repositories, boolean rootWindow);

	/**
	 * @return the execOnExpiration
	 */
	public final Runnable getExecOnExpiration() {
		return execOnExpiration;
	}

	/**
	 * @param execOnExpiration
	 *            the execOnExpiration to set
	 */
	public final void setExecOnExpiration(Runnable execOnExpiration) {
		this.execOnExpiration = execOnExpiration;
	}

	/**
	 * @return the execOnSuccess
	 */
	public final Runnable getExecOnSuccess() {
		return execOnSuccess;
	}

	/**
	 * @param execOnSuccess
	 *            the execOnSuccess to set
	 */
	public final void setExecOnSuccess(Runnable execOnSuccess) {
		this.execOnSuccess = execOnSuccess;
	}

	private Runnable execOnPrompt;

	/**
	 * If this process workflow prompt something, this property will be executed before. This
	 * property can be null. Set this property to a Runnable needed only when workflow prompts
	 * something like dialog to register.
	 *
	 * @return the execPrompt
	 */
	public final Runnable getExecOnPrompt() {
		return execOnPrompt;
	}

	/**
	 * Set if this process workflow prompt something, this property will be executed before.
	 * This property can be null.
	 *
	 * @param execPrompt
	 *            the execPrompt to set
	 */
	public final void setExecOnPrompt(Runnable execPrompt) {
		execOnPrompt = execPrompt;
	}

	/**
	 * Computes the expiration state from the first run date plus the given number of days.
	 * A negative number of days means no expiration.
	 */
	protected final void setExpiration(int days) {
		// A negative day count turns expiration off and resets expiresIn to -1.
		if (days >= 0) {
			Calendar expirationDay = Calendar.getInstance();
			expirationDay.setTime(SystemProperties.getInstance().getFirstRunDate());
			expirationDay.add(Calendar.DATE, days);

			Calendar nowDay = Calendar.getInstance();
			// Expired once the deadline is at or before now, so the deadline instant itself
			// already counts as expired.
			if (!expirationDay.after(nowDay)) {
				setExpired(true);
				expiresIn = 0;
			}
			else {
				setExpired(false);
				// The division is on longs and truncates before ceil, then 1 is added: 2.5 days
				// left gives 2 + 1 = 3, and any time left gives at least 1.
				expiresIn = (int) (Math.ceil((expirationDay.getTimeInMillis() - nowDay
						.getTimeInMillis())
						/ DAYSTOMS) + 1);
			}
		}
		else {
			setExpired(false);
			expiresIn = -1;
		}
	}

	/**
	 * @return the expired
	 */
	public final boolean isExpired() {
		return expired;
	}

	/**
	 * @param expired
	 *            the expired to set
	 */
	public final void setExpired(boolean expired) {
		this.expired = expired;
	}

	/**
	 * Gets the number of remaining days before register expiration.
	 *
	 * @return Number of remaining days before register expiration or -1 to say that no expiration.
	 */
	public final int getExpiresIn() {
		return expiresIn;
	}

	/**
	 * Uses the class named by the RegDialogClass custom property, which must be a RegisterDialog
	 * with a public (Shell, DeviceRepository) constructor; otherwise uses RegisterDialogGeneric.
	 */
	public RegisterDialog newRegisterDialog(Shell parent, AllRepositories repositories,
			boolean rootWindow) {
		final String regDialogClass = SystemProperties.getInstance().getCustomProperty(
				"RegDialogClass");
		// An absent or empty property selects the generic dialog below.
		if (regDialogClass != null && regDialogClass.length() > 0) {
			RegisterDialog regDialog = null;
			try {
				regDialog = (RegisterDialog) Class.forName(regDialogClass)
						.getConstructor(new Class[] { Shell.class, DeviceRepository.class })
						.newInstance(parent, repositories.getDeviceRepository());
				regDialog.setRootWindow(rootWindow);
				return regDialog;
			}
			catch (ClassNotFoundException e) {
			}
			catch (IllegalArgumentException e) {
			}
			catch (InstantiationException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
			catch (SecurityException e) {
			}
			catch (NoSuchMethodException e) {
			}

			// Any reflection failure ends the process with status -1 instead of falling back to
			// the generic dialog.
			System.err.println("Could not open register dialog box.");
			System.exit(-1);
		}
		final RegisterDialog regDialog = new RegisterDialogGeneric(parent, repositories
				.getDeviceRepository());
		regDialog.setRootWindow(rootWindow);
		return regDialog;
	}

	public abstract void alertRegisterExpired(Shell shell);
}

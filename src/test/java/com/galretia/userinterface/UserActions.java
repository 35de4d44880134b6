package com.galretia.userinterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * What the tests do on the screen as a user, on the display thread: act in a window once it is open,
 * find its controls, press its buttons, answer the message boxes.
 */
public final class UserActions {
	private UserActions() {
	}

	/** Runs the step once a visible window with the title is open; an error after 20 s without one */
	public static void whenOpen(final Display display, final String title, final Consumer<Shell> step) {
		// The 20 s limit counts from registration, not from when the window opens.
		final long end = System.currentTimeMillis() + 20000;
		// timerExec runs on the display thread, so the step may touch widgets. It fires only while
		// some event loop runs.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// A shell that is built but not yet visible is skipped. The first matching
					// shell wins.
					if (shell.isVisible() && title.equals(shell.getText())) {
						step.accept(shell);
						return;
					}
				}
				if (System.currentTimeMillis() > end) {
					// an Error gets out of the loops of the program and its dialogs
					throw new AssertionError("no window " + title);
				}
				// A timer runs once, so it is re-armed every 100 ms until a match or the limit.
				display.timerExec(100, this);
			}
		});
	}

	/** The first control of the class in the composite, with the text when one is given */
	public static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		// The search is depth first in child order, so a match inside an earlier child wins over a
		// later sibling. Only Button, Label and Text texts are compared; other types match only
		// when text is null.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(child instanceof Button ? ((Button) child).getText()
					: child instanceof Label ? ((Label) child).getText() : child instanceof Text ? ((Text) child).getText() : null))) {
				return type.cast(child);
			}
			T found = child instanceof Composite ? find((Composite) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses the button with the text in the composite */
	public static void press(Composite parent, String text) {
		// Throws NullPointerException when no button has the text. Only the listeners run; nothing
		// is clicked on screen.
		find(parent, Button.class, text).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs the action and answers OK to each message box it opens.
	 *
	 * @return the title and the message of each message box, as "title: message"
	 */
	public static List<String> answerMessageBoxes(final Display display, Runnable action) throws Exception {
		final List<String> boxes = new ArrayList<String>();
		// getModalDialog and handle are not public, so they are reached by reflection with
		// setAccessible.
		final Method modalDialog = Display.class.getDeclaredMethod("getModalDialog");
		final Field handle = MessageBox.class.getDeclaredField("handle");
		modalDialog.setAccessible(true);
		handle.setAccessible(true);
		// a message box runs its own GTK loop, where the timers of the display still run
		Runnable answer = new Runnable() {
			public void run() {
				try {
					Dialog dialog = (Dialog) modalDialog.invoke(display);
					// A box whose handle is still 0 is left for a later tick.
					if (dialog instanceof MessageBox && handle.getLong(dialog) != 0) {
						boxes.add(dialog.getText() + ": " + ((MessageBox) dialog).getMessage());
						// Emitting "response" with SWT.OK ends the GTK dialog as a click on OK
						// would. The trailing \0 terminates the signal name as a C string.
						OS.g_signal_emit_by_name(handle.getLong(dialog), "response\0".getBytes(), SWT.OK);
					}
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				// Re-armed after every tick, so each box the action opens is answered in turn.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answer);
		try {
			action.run();
		} finally {
			// A -1 delay cancels the pending timer, even when the action throws.
			display.timerExec(-1, answer);
		}
		return boxes;
	}
}

package com.galretia.userinterface;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * splash screen handler
 */
public final class SplashScreen {
	/**
	 * delay duration for splash screen Diplay at start
	 */
	private static final int SPLASHSCREENSTARTDELAYDURATION = 1000;
	/**
	 * delay duration for splash waiting time Diplay before advance progression
	 */
	private static final int SPLASHSCREENWAITAFTERADVANCE = 200;
	/**
	 * Minimum duration of Splash screen
	 */
	private static final int SPLASHSCREENMINDURATION = 2000;
	/**
	 * Layout percentage for the full parent size
	 */
	private static final int PARENTSIZE = 100;

	/**
	 * Layout constant
	 */
	private static final int FIXBORDER = 5;

	/**
	 * Wide ratio for 16:10 screens
	 */
	private static final double SCREENRATIO1610 = 0.625;

	/**
	 * Splash screen
	 */
	private Shell splash;

	/**
	 * Splash screen progess bar
	 */
	private ProgressBar progressBar;

	/**
	 * Current progress
	 */
	private int progress = 0;

	/**
	 * Splash screen image
	 */
	private Image image;

	private Label labelText;

	private Date beginRun;

	/**
	 * When false, no widgets are created, so the shell, bar, label, image and start time all stay
	 * null and every public method does nothing.
	 */
	private boolean splashNeeded = true;

	private Display display;

	/**
	 * <p>
	 * Constructor, splash creation
	 * </p>
	 * 
	 * @param display
	 * @param maximum
	 */
	public SplashScreen(Display display, int maximum, boolean withSplash) {
		this.display = display;
		this.splashNeeded = withSplash;
		if (this.splashNeeded) {
			int orientation = 0;
			if (LocaleMessageManager.getInstance().getLangCode().equals("ar")) {
				orientation = SWT.RIGHT_TO_LEFT;
			}
			splash = new Shell(SWT.ON_TOP | orientation);
			Skinner.getInstance().skinThis("splash", splash);

			progressBar = new ProgressBar(splash, SWT.NONE);
			Skinner.getInstance().skinThis(".progress", progressBar);

			progressBar.setMaximum(maximum);

			// The bar stays hidden until the start delay has passed.
			progressBar.setVisible(false);

			String imageName = "300-splash";
			String productID = SystemProperties.getInstance().getProductID();
			if (productID != null) {
				// For example, a product ID of "ABC" selects "300-splash-abc.png".
				imageName = imageName + "-" + productID.toLowerCase();
			}

			Label logoLabel = new Label(splash, SWT.NONE);

			Skinner.getInstance().skinThis(".logo", logoLabel);
			try {
				image = UIUtil.getIcon(this.display, imageName + ".png");
				logoLabel.setImage(image);
			} catch (Exception e) {
				// Without the image the logo label stays empty and close skips disposing it.
				image = null;
			}

			// labelText
			labelText = new Label(splash, SWT.NONE);
			Skinner.getInstance().skinThis(".label", labelText);
			labelText.setText("");
			labelText.setAlignment(SWT.CENTER);

			// Display Layout
			FormLayout layout = new FormLayout();
			splash.setLayout(layout);

			// image
			FormData logoData = new FormData();
			logoData.right = new FormAttachment(PARENTSIZE, 0);
			// Widgets are chained bottom-up: the text sits at the bottom edge, the bar just above
			// it, the logo above the bar.
			logoData.bottom = new FormAttachment(progressBar, 0, -FIXBORDER);
			logoLabel.setLayoutData(logoData);

			// Position progressBar
			FormData progressData = new FormData();
			progressData.left = new FormAttachment(0, FIXBORDER);
			progressData.right = new FormAttachment(PARENTSIZE, -FIXBORDER);
			progressData.bottom = new FormAttachment(labelText, 0, -FIXBORDER);
			progressBar.setLayoutData(progressData);

			// Position labelText
			FormData textData = new FormData();
			textData.left = new FormAttachment(0, FIXBORDER);
			textData.right = new FormAttachment(PARENTSIZE, -FIXBORDER);
			textData.bottom = new FormAttachment(PARENTSIZE, -FIXBORDER);
			labelText.setLayoutData(textData);
			// Packing first gives the shell its size, which the centered position depends on.
			splash.pack();

			// Show Splash Screen
			splash.setLocation(UIUtil.getCenteredPosition(splash));
			splash.open();
			// The minimum display duration in close is measured from this moment.
			beginRun = new Date();

			// waiting on display
			waitOnStart();
			// progress bar is now available
			progressBar.setVisible(true);
		}
	}

	// advance

	/**
	 * <p>
	 * Advance Splash Screen
	 * </p>
	 * 
	 * @param text
	 * @param selection
	 */
	public void advance(String text, int selection) {
		if (this.splashNeeded) {
			// Advancing makes a hidden splash visible again.
			show();
			// A null or empty text keeps the previous message on the label.
			if (labelText != null && !labelText.isDisposed() && text != null
					&& !text.equals("")) {
				labelText.setText(text);
			}
			if (progressBar != null && !progressBar.isDisposed()) {
				// The selection argument is an increment added to the running total, not an
				// absolute position; two calls with 10 leave the bar at 20.
				progress = progress + selection;
				progressBar.setSelection(progress);
			}
			waitAfterAdvance();
		}
	}

	// close

	/**
	 * <p>
	 * method for close the display
	 * </p>
	 * 
	 */
	public void close() {
		if (this.splashNeeded) {
			Date nowRun = new Date();
			// The clock starts before the one-second start delay, so remaining time is at most one
			// second; for example, 600 ms elapsed since opening leaves a 1400 ms sleep.
			long runDuration = nowRun.getTime() - beginRun.getTime();
			try {
				// keep the splash visible for at least the minimum duration
				long remaining = SPLASHSCREENMINDURATION - runDuration;
				if (remaining > 0) {
					Thread.sleep(remaining);
				}
			} catch (Throwable th) {
				MessageInfo info = new MessageInfo(2,
						"ERR-DD-ERR001", "$err.GenericError", th.getMessage());
				MessageStack.getInstance().addMessage(info);
			}
			if (splash != null && !splash.isDisposed()) {
				splash.close();
			}
			if (image != null) {
				// The image is disposed only after the shell has been closed.
				image.dispose();
			}
		}
	}

	// hide

	/**
	 * <p>
	 * Hide splash screen
	 * </p>
	 * 
	 */
	public void hide() {
		if (splash != null && !splash.isDisposed()) {
			splash.setVisible(false);
		}
	}

	// show

	/**
	 * <p>
	 * Show Splash Screen
	 * </p>
	 * 
	 */
	public void show() {
		if (splash != null && !splash.isDisposed()) {
			splash.setVisible(true);
		}
	}

	// waitOnStart

	/**
	 * <p>
	 * Waiting on starting display
	 * </p>
	 * 
	 */
	private void waitOnStart() {
		if (this.splashNeeded) {
			try {
				Thread.sleep(SPLASHSCREENSTARTDELAYDURATION);
			} catch (Throwable th) {
				MessageInfo info = new MessageInfo(2,
						"ERR-DD-ERR001", "$err.GenericError", th.getMessage());
				MessageStack.getInstance().addMessage(info);
			}
		}
	}

	// waitAfterAdvance

	/**
	 * <p>
	 * Waiting after Advance
	 * </p>
	 * 
	 */
	private void waitAfterAdvance() {
		if (this.splashNeeded) {
			try {
				Thread.sleep(SPLASHSCREENWAITAFTERADVANCE);
			} catch (Throwable th) {
				MessageInfo info = new MessageInfo(2,
						"ERR-DD-ERR001", "$err.GenericError", th.getMessage());
				MessageStack.getInstance().addMessage(info);
			}
		}

	}

	/**
	 * Get splash screen
	 * 
	 * @return the splash shell
	 */
	public Shell getShell() {
		// Returns null when the splash was not requested.
		return splash;
	}
}

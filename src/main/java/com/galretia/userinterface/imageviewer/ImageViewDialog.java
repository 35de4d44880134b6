/*
 * Resizable viewer window that shows one image file and steps through the files the media filter
 * accepts in that file's folder, in sorted order. show is the entry point: while the dialog is
 * hidden it builds the shell and runs an event loop until the window closes; otherwise it retitles
 * the open window and has the ImageView reload. ImageView reads the current path back through
 * getImagePath and marks the dialog hidden when its canvas is disposed. Back/forward items and the
 * arrow keys move through the folder, while the rotate items change only the image held in memory.
 */
package com.galretia.userinterface.imageviewer;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ImageViewDialog extends Dialog
{
	private Shell shell;

	public static final int MARGIN = 4;

	private String title;

	private Button closeButton;

	private int buttonClicked = SWT.YES;
	/**
	 * Cleared by setSize, so the shell is laid out at that size rather than packed to its
	 * preferred size.
	 */
	private boolean packShell = true;
	private int modality = SWT.APPLICATION_MODAL;
	private int windowTrim = SWT.DIALOG_TRIM;
	/**
	 * When true, open creates the shell on the display instead of under the parent shell.
	 */
	private boolean noTopWindow = false;

	private static final int DIALOGWIDTH = 500;
	private static final int DIALOGHEIGHT = 400;

	private ImageView imageView;

	/**
	 * imagePath is absolute and imageFolder is its parent; back/forward list imageFolder.
	 */
	private String imagePath;
	private String imageName;
	private String imageFolder;
	private String imageAlbum;

	private ToolBar toolbar;

	private ToolItem itemBack;
	private ToolItem itemForward;

	private ToolItem itemRotateL;
	private ToolItem itemRotateR;
	
	/**
	 * True until show opens the window, and set back to true by ImageView when the canvas is
	 * disposed; decides whether show opens a new shell or reuses the open one.
	 */
	private boolean hidden = true;
	
	/**
	 * Decides which files in the folder count as neighbours for back/forward.
	 */
	private FileFilter mediaFilter;

	/**
	 * Starts non-modal with full shell trim; no widgets exist until open, which is where the
	 * ImageView builds its canvas.
	 */
	public ImageViewDialog(Shell shell, FileFilter mediaFilter)
	{
		super(shell, SWT.NONE);
		this.title = LocaleMessageManager.getInstance().getMessage("$ui.ImageViewer");
		setModality(SWT.NONE);
		setWindowTrim(SWT.SHELL_TRIM);

		imageView = new ImageView(this);
		imagePath = null;
		
		this.mediaFilter = mediaFilter;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Expects imagePath and imageFolder to be set, as show does first, because the title and
	 * toolbar state are derived from them. The loop keeps the caller blocked until the shell is
	 * disposed.
	 */
	public final int open()
	{
		if (noTopWindow)
			shell = new Shell(getParent().getDisplay(), windowTrim | modality | SWT.RESIZE);
		else
			shell = new Shell(getParent(), windowTrim | modality | SWT.RESIZE);
		
		Skinner.getInstance().skinThis("dialog.imageview", shell);
		UIUtil.setShellIcon(shell);
		// updateImageTitle only stores the text; setText applies it.
		updateImageTitle();
		shell.setText(title);

		createDialogButtons(shell);

		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return buttonClicked;
	}

	/**
	 * Only usable after open has created the shell.
	 */
	protected final void setSize(int width, int height)
	{
		this.packShell = false;
		shell.setSize(width, height);
	}

	protected final Button getCloseButton()
	{
		return closeButton;
	}

	/**
	 * Disposing the shell ends open's loop and disposes the canvas, whose listener marks this
	 * dialog hidden.
	 */
	protected final void close()
	{
		if (!shell.isDisposed())
			shell.dispose();
	}

	/**
	 * Puts the image area above a bottom bar holding an invisible stretching filler, the toolbar
	 * and Close. createDialog inside it loads the first image, so the shell must exist and the
	 * path be set.
	 */
	private void createDialogButtons(Shell shell)
	{
		Composite composite = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, composite);
		createDialog(composite);

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(".toolbar", buttonComposite);
		GridLayout buttonLayout = new GridLayout(3, false);
		buttonLayout.horizontalSpacing = 10;
		buttonLayout.marginHeight = MARGIN;
		buttonLayout.marginWidth = MARGIN;
		buttonComposite.setLayout(buttonLayout);

		// The invisible filler takes the spare width, pushing the toolbar and Close to the right
		// edge.
		Label filler = new Label(buttonComposite, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonComposite);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filler.setVisible(false);

		createToolbar(buttonComposite);
		closeButton = new Button(buttonComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, closeButton);
		closeButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Close"));

		closeButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		});

		FormLayout shellLayout = new FormLayout();
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);

		FormData gd = new FormData();
		gd.top = new FormAttachment(0, 0);
		gd.left = new FormAttachment(0, 0);
		gd.right = new FormAttachment(100, 0);
		// The image area ends where the button bar begins; the bar itself is pinned to the shell's
		// bottom.
		gd.bottom = new FormAttachment(buttonComposite, 0);
		composite.setLayoutData(gd);

		FormData buttonData = new FormData();
		buttonData.left = new FormAttachment(0, 0);
		buttonData.right = new FormAttachment(100, 0);
		buttonData.bottom = new FormAttachment(100, 0);
		buttonComposite.setLayoutData(buttonData);

		// Pressing Enter in the shell triggers Close.
		shell.setDefaultButton(closeButton);

		// Packing sizes the shell to its contents' preferred size; after setSize only a relayout
		// is done.
		if (packShell)
			shell.pack();
		else
			shell.layout();

		dialogCreated();
	}

	protected final Shell getShell()
	{
		return shell;
	}

	public final int getModality()
	{
		return modality;
	}

	public final void setModality(int modality)
	{
		this.modality = modality;
	}

	public final int getWindowTrim()
	{
		return windowTrim;
	}

	public final void setWindowTrim(int windowTrim)
	{
		this.windowTrim = windowTrim;
	}
	
	public final boolean isTopWindow()
	{
		return !noTopWindow;
	}
	
	public final void setNoTopWindow(boolean noTop)
	{
		this.noTopWindow = noTop;
	}

	protected final void createDialog(Composite parent)
	{
		// The shell cannot be resized below 500x400.
		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);

		imageView.createUI(parent);
		// itemForward and itemBack are created later by createToolbar; they are read only when a
		// key is released, and the enabled checks make the arrows stop at the folder's ends like
		// the items.
		parent.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				if ((e.keyCode == SWT.ARROW_RIGHT) && (itemForward.isEnabled()))
					showNextImage();
				else if ((e.keyCode == SWT.ARROW_LEFT) && (itemBack.isEnabled()))
					showPrevImage();
			}
		});
	}

	/**
	 * Back and forward get disabled icons because their state follows the file's position; the
	 * rotate items are never disabled here.
	 */
	private void createToolbar(Composite parent)
	{
		toolbar = new ToolBar(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, toolbar);

		itemBack = new ToolItem(toolbar, SWT.PUSH);
		itemBack.setImage(UIUtil.getIcon(toolbar.getDisplay(), "24-back.png"));
		itemBack.setDisabledImage(UIUtil.getIcon(toolbar.getDisplay(), "24-back-disabled.png"));
		UIUtil.setHotImage(toolbar, itemBack, "24-back-hot.png");
		itemBack.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ImageBack"));
		itemBack.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				showPrevImage();
			}
		});

		itemForward = new ToolItem(toolbar, SWT.PUSH);
		itemForward.setImage(UIUtil.getIcon(toolbar.getDisplay(), "24-forward.png"));
		itemForward.setDisabledImage(UIUtil.getIcon(toolbar.getDisplay(), "24-forward-disabled.png"));
		UIUtil.setHotImage(toolbar, itemForward, "24-forward-hot.png");
		itemForward.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ImageForward"));
		itemForward.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				showNextImage();
			}
		});

		new ToolItem(toolbar, SWT.SEPARATOR);

		itemRotateL = new ToolItem(toolbar, SWT.PUSH);
		itemRotateL.setImage(UIUtil.getIcon(toolbar.getDisplay(), "24-rotate-left.png"));
		UIUtil.setHotImage(toolbar, itemRotateL, "24-rotate-left-hot.png");
		itemRotateL.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.RotateLeft"));
		itemRotateL.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				imageView.rotateLeft();
			}
		});

		itemRotateR = new ToolItem(toolbar, SWT.PUSH);
		itemRotateR.setImage(UIUtil.getIcon(toolbar.getDisplay(), "24-rotate-right.png"));
		UIUtil.setHotImage(toolbar, itemRotateR, "24-rotate-right-hot.png");
		itemRotateR.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.RotateRight"));
		itemRotateR.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				imageView.rotateRight();
			}
		});

		// Sets the initial back/forward state from the first image's position.
		updateToolbar();
	}

	protected final void dialogCreated()
	{
	}

	public final String getImagePath()
	{
		return imagePath;
	}
	
	public final boolean isHide()
	{
		return hidden;
	}
	
	public final void setHide(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	/**
	 * Ignores paths that do not exist or that FileHelper does not treat as images. While hidden it
	 * opens the window and returns only after it closes; otherwise it switches the open window to
	 * the new file.
	 */
	public final void show(String imagePath)
	{
		File imageFile = new File(imagePath);
		if (imageFile.exists() && FileHelper.isImage(imageFile.getName()))
		{
			this.imageFolder = imageFile.getParent();
			this.imagePath = imageFile.getAbsolutePath();
			
			if (hidden)
			{
				// Cleared before open, since open does not return while the window is up.
				hidden = false;
				open();
			}
			else
			{
				updateImageTitle();
				shell.setText(title);
				imageView.refresh();
			}
		}
	}
	
	/**
	 * Title is the folder name, a backslash, the file name, " - " and the localized viewer name,
	 * e.g. photos\a.jpg - followed by that name.
	 */
	private void updateImageTitle()
	{
		imageAlbum = FileHelper.getFileNameFromPath(imageFolder);
		imageName = FileHelper.getFileNameFromPath(imagePath);
		setTitle(imageAlbum + "\\" + imageName + " - " + LocaleMessageManager.getInstance().getMessage("$ui.ImageViewer"));
	}
	
	private void showPrevImage()
	{
		showRelativeImage(-1);
	}
	
	private void showNextImage()
	{
		showRelativeImage(1);
	}
	
	/**
	 * Re-lists and sorts the folder on each step, finds the current file by binary search and
	 * moves by modifier, clamped to the ends. Example: sorted a, b, c with b current and +1
	 * selects c and disables forward. If the current file is not listed, binarySearch is negative
	 * and both directions land on the first file.
	 */
	private void showRelativeImage(int modifier)
	{
		File[] files = new File(imageFolder).listFiles(mediaFilter);
		
		if (files == null)
			return;
		
		// Arrays.asList is backed by files, so sorting the list sorts the array in place.
		List<File> imageFiles = Arrays.asList(files);
		Collections.sort(imageFiles);
		int index = Collections.binarySearch(imageFiles, new File(imagePath)) + modifier;
		if (index < 0)
			index = 0;
		if (index > imageFiles.size() - 1)
			index = imageFiles.size() - 1;
		File file = imageFiles.get(index);
		// Clamping can return the current file, in which case nothing is reloaded.
		if (file.getAbsolutePath().compareTo(imagePath) == 0)
			;
		else
		{
			imagePath = file.getAbsolutePath();
			updateImageTitle();
			shell.setText(title);
			imageView.refresh();
		}
		// Back/forward state follows the clamped index.
		updateToolbar(index > 0, index < imageFiles.size() - 1);
	}
	
	/**
	 * Enables back and forward from the current file's place in the sorted folder, comparing paths
	 * case-insensitively; if the file is not found both are disabled, and an unlistable folder
	 * leaves them unchanged.
	 */
	private void updateToolbar()
	{
		File[] files = new File(imageFolder).listFiles(mediaFilter);
		
		if (files == null)
			return;
		
		Arrays.sort(files);
		boolean backEnabled = false;
		boolean forwardEnabled = false;
		
		for (int i = 0; i < files.length; i++)
			if (imagePath.compareToIgnoreCase(files[i].getAbsolutePath()) == 0)
			{
				backEnabled = (i > 0);
				forwardEnabled = (i < files.length - 1);
				break;
			}
		
		updateToolbar(backEnabled, forwardEnabled);
	}
	
	private void updateToolbar(boolean backEnabled, boolean forwardEnabled)
	{
		itemBack.setEnabled(backEnabled);
		itemForward.setEnabled(forwardEnabled);
	}
}

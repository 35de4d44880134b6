/*
 * Shows each shortcut from ShortcutRepository as a clickable label, with an icon when one can be
 * loaded and the localized name as text otherwise. populatePane rebuilds the labels and creates a
 * fresh thread pool. Icons given as URLs are fetched by IconLoadTask jobs on that pool, and each
 * completion is passed back to the SWT UI thread through the shell's display. Hovering over a
 * label marks it as selected. Clicking it calls launchLabel, which switches the parent UI to the
 * shortcut's destination tab with the shortcut's parameters.
 */
package com.galretia.userinterface.uimain;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The web shortcuts pane
 * 
 */
public final class WebShortcutsPane extends AbstractShortPane
{

    /**
     * Icons, both local and downloaded, are scaled to this size before display.
     */
    private static final int ICONSIZE = 64;
    
    /**
     * Because the queue is an unbounded LinkedBlockingQueue, the pool never grows past its core
     * size. At most four icon downloads run at once, and the rest wait in the queue.
     */
    private static final int MAXTHREADPOOLSIZE = 4;
    
    /**
     * Seconds an idle worker waits before it exits.
     */
    private static final int DEFAULTWAITDELAY = 5;
    private static final int INITTHREADPOOLSIZE = 4;
    
    /**
     * Executor for icon downloads, replaced on every populatePane. The UI-thread callbacks check
     * its state before touching widgets.
     */
    private ThreadPoolExecutor tpExec;
    /**
     * Kept to reach the Display for asyncExec from download callbacks.
     */
    private Shell shell;
    /**
     * Creates the Web Shortcuts Pane
     * 
     * @param parentUI
     *            The parent User Interface
     */
    public WebShortcutsPane(MainEditorUI parentUI)
    {
        super(parentUI);
        shell = parentUI.getShell();
    }
    
    
    @Override
    protected void populatePane(Composite pane) {
        // The selection and the label list restart on each fill. Labels are then added in shortcut
        // order.
        setSelectedLabel(0);
        setLabels(new Vector<Label>());

        // The previous executor stops accepting jobs. shutdown still lets queued and running
        // downloads finish.
        if (tpExec != null)
        {
            tpExec.shutdown();
        }
        tpExec = new ThreadPoolExecutor(INITTHREADPOOLSIZE, MAXTHREADPOOLSIZE,
                DEFAULTWAITDELAY, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Core threads also time out, so the pool keeps no threads once it has been idle for five
        // seconds.
        tpExec.allowCoreThreadTimeOut(true);

        // display web shortcuts
        for (int i = 0; i < ShortcutRepository.getInstance().getShortcutsCount(); i++)
        {
            final UIShortcut sc = ShortcutRepository.getInstance().getShortcut(
                    i);

            final Label newLabel = new Label(pane, SWT.NULL);
            getLabels().add(newLabel);
            
            // Add mouse track listener to handle mouse behaviour
            newLabel.addMouseTrackListener(new MouseTrackListener()
            {
                @Override
                public void mouseHover(MouseEvent arg0)
                {
                }

                @Override
                public void mouseEnter(MouseEvent arg0)
                {
                    setSelectedLabel(findSelected(arg0.widget));
                }

                @Override
                public void mouseExit(MouseEvent arg0)
                {
                }
            });

            newLabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseDown(MouseEvent event)
                {
                    // execute the shortcut
                    launchLabel((Label) event.widget);
                }
            });

            newLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage(sc.getName()));
            newLabel.setData("SHORTCUT", sc.getId());

            boolean imageLabelSet = false;
            // A URL icon is loaded in the background, and the label counts as having an image
            // immediately, so it shows no text while waiting. If that load fails, the label is
            // later disposed rather than given text.
            if (sc.getIcon() != null && sc.getIcon().length() > 0)
            {
            	if(HTTPUtils.isValidURL(sc.getIcon())) {
                	launchIconLoadTask(newLabel, sc.getIcon());
                	imageLabelSet = true;
            	} else {
	                // Local icons load synchronously. The scaled copy is disposed together with
	                // the label, because SWT images are not freed automatically.
	                Image img = UIUtil.getIcon(pane.getDisplay(),
	                        sc.getIcon());
	                if (img != null)
	                {
	                    final Image scaledImage = GCUtils.scaleImage(
	                            newLabel.getDisplay(), img, ICONSIZE,
	                            3);
	
	                    newLabel.setImage(scaledImage);
	
	                    newLabel.addDisposeListener(new DisposeListener()
	                    {
	                        @Override
	                        public void widgetDisposed(DisposeEvent arg0)
	                        {
	                            scaledImage.dispose();
	                        }
	                    });
	
	                    imageLabelSet = true;
	                }
            	}
            }
            // Text fallback, used when no icon is given or a local icon could not be loaded.
            if (!imageLabelSet)
            {
                newLabel.setText(LocaleMessageManager.getInstance().getMessage(sc.getName()));
            }
        }
    }


	private void launchIconLoadTask(Label newLabel, String strURL) {
		IconLoadTask task = new IconLoadTask(newLabel,strURL, ICONSIZE);
		
		task.addEventListener(new ProgressAdapter()
		{

			@Override
			public void progressDone(final ProgressEvent progressEvent,
					final boolean hasError)
			{
				// The widget work is handed to the UI thread with asyncExec, because SWT widgets
				// may only be touched from that thread.
				if (!getPane().isDisposed())
				{
					shell.getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							// Rechecked on the UI thread because the pane may have been disposed,
							// or the pool shut down, between the progress report and this run.
							if (tpExec == null
									|| tpExec.isShutdown()
									|| getPane().isDisposed())
								return;

							Label labelToRefresh = (Label)((IconLoadTask) progressEvent
									.getExecCtx()).getWidget();
							if (!hasError)
							{
								String fileIcon = ((IconLoadTask) progressEvent
										.getExecCtx()).getIcon();

								// When the task reports success but the icon file does not exist,
								// the label is left as it is, with no image and no text.
								if (fileIcon != null)
								{
									if (fileIcon != null
											&& FileHelper
													.fileExist(fileIcon))
									{
										Image img = UIUtil.getIcon(
												labelToRefresh.getDisplay(),
												fileIcon, false);

										if (img != null)
										{
											final Image scaledImage = GCUtils
													.scaleImage(labelToRefresh
															.getDisplay(),
															img, ICONSIZE,
															3);
											labelToRefresh.setImage(scaledImage);
											labelToRefresh
													.addDisposeListener(new DisposeListener()
													{
														@Override
														public void widgetDisposed(
																DisposeEvent arg0)
														{
															scaledImage
																	.dispose();
														}
													});
										}
										else 
										{
											// When an icon file exists but cannot be loaded, the
											// label is removed. The layout call below then reflows
											// the remaining labels.
											labelToRefresh.dispose();
										}
									}
								}
							}
							else 
							{
								// A failed download also removes the label.
								labelToRefresh.dispose();
							}
							getPane().layout();
						}
					});
				}
			}
		});
		
		
		tpExec.execute(task);
	}


	@Override
	protected void launchLabel(Label label)
	{
		// The label's data holds the shortcut id set in populatePane. The shortcut is looked up
		// again by that id, and the parent UI switches to its destination tab with its parameters.
		final String shortcutId = (String) label.getData("SHORTCUT");
		UIShortcut sc = ShortcutRepository.getInstance().getShortcutFromId(
				shortcutId);
		getParentUI().switchTab(sc.getDestTabId(), sc.getParameters());
	}
}

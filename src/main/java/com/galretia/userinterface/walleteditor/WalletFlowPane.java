/*
 * Builds a pane of shortcut labels, one for each flow in the flow repository that is not hidden
 * and not explicit while parental control is on. Each label shows a scaled icon, or the localized
 * flow name when it has no icon. Hovering a label makes it the selected one. Double-clicking it
 * passes its flow id, stored on the label under the "SHORTCUT" key, to the wallet editor and then
 * switches to the wallet tab.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.persistentmodel.FlowReference;
import com.galretia.userinterface.uimain.AbstractShortPane;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Pane containing shortcuts which can be used for creating a new wallet
 * 
 */
public final class WalletFlowPane extends AbstractShortPane {
	public WalletFlowPane(MainEditorUI parentUI) {
		super(parentUI);
	} // WalletFlowPane

	/** Fills the pane with one label per displayable flow. */
	@Override
	protected void populatePane(Composite outerPane) {
		int count;
		// Old children are disposed first so each call rebuilds the pane instead of adding
		// duplicate labels; disposing also fires each old label's dispose listener, which frees
		// its scaled image.
		Control[] kids = outerPane.getChildren();
		for (count = 0; count < kids.length; ++count)
			kids[count].dispose();
		Iterator iter = getParentUI().getAllRepo().getFlowRepository()
				.getIterator();
		FlowReference flowRef;
		Label set;
		
		// The selection goes back to index 0 and a fresh label list replaces the one holding the
		// labels just disposed.
		setSelectedLabel(0);

		setLabels(new Vector<Label>());

		while (iter.hasNext()) {
			flowRef = (FlowReference) iter.next();
			// if this is an explicit flow &&
			// parental control is ON OR
			// this is a hidden flow, then don't display it
			if ((flowRef.isExplicit() && SystemProperties.getInstance()
					.isUseParentalControl())
					|| flowRef.isHidden()) {
				continue;
			} // if
			set = new Label(outerPane, SWT.NONE);
			Skinner.getInstance().skinThis(null, set);
			getLabels().add(set);
			set.addMouseTrackListener(new MouseTrackListener() {

				public void mouseHover(MouseEvent ME) {
				}

				public void mouseExit(MouseEvent ME) {
				}

				public void mouseEnter(MouseEvent ME) {
					setSelectedLabel(findSelected(ME.widget));
				} // mouseEnter

			}); // new MouseTrackListener()
			set.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent ME) {
					launchLabel((Label) ME.widget);
				} // mouseDoubleClick
			}); // new MouseAdapter()
			setDragSrc(set);
			
			String toolTip = LocaleMessageManager.getInstance().getMessage(flowRef.getName());
			set.setToolTipText(toolTip);
			set.setData("SHORTCUT", flowRef.getId());
			Image set_image = null;
			// An empty icon name means the flow has no icon, so the label falls back to its
			// localized name as text; getIconName must not return null, since length() is called
			// on it.
			if(flowRef.getIconName().length()> 0) {
				set_image = UIUtil.getIcon(set.getDisplay(), flowRef.getIconName());
			}
			if (set_image != null) {
				// The scaled copy is a new image owned by this label, so the dispose listener
				// below frees it when the label is disposed.
				final Image scaledImage = GCUtils.scaleImage(set.getDisplay(),
						set_image, 64, 3);
				set.setImage(scaledImage);
				set.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent de) {
						if(scaledImage != null && !scaledImage.isDisposed())
							scaledImage.dispose();
					}
				});
			} else {
				set.setText(LocaleMessageManager.getInstance().getMessage(
						flowRef.getName()));
			} // else if (set_image != null)
		} // while

		outerPane.layout(true);
	} // populatePane

	@Override
	protected void launchLabel(Label source) {
		// Reads back the flow id that populatePane stored; the flow is added to the wallet before
		// the view switches to the wallet tab.
		String flowId = (String) source.getData("SHORTCUT");
		getParentUI().getWalletEditor().addNewFlow(flowId);
		getParentUI().switchTab("WALLET", null);
	} // launchLabel
} // class WalletFlowPane

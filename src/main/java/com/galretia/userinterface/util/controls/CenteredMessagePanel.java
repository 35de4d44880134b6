/*
 * Keeps one inner composite centred both ways inside a one-column grid panel. Callers add their
 * controls to the composite returned by getContentComp, where they are stacked vertically and each
 * centred.
 */
package com.galretia.userinterface.util.controls;

import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

public class CenteredMessagePanel extends Composite
{
	private Composite contentComp;
	
	public CenteredMessagePanel(Composite parent, int style, String cssName) {
	super(parent, style);

	Skinner.getInstance().skinThis(cssName, this);
	this.setLayout(new GridLayout(1, false));
	
	// Content area centered in the panel
	contentComp = new Composite(this, SWT.NONE);
	Skinner.getInstance().skinThis(null, contentComp);
	// Grabbing the excess space in both directions makes the cell fill the panel, so CENTER
	// alignment puts the content in the middle.
	contentComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
	RowLayout rowLayoutContent = new RowLayout(SWT.VERTICAL);
	rowLayoutContent.center = true;
	contentComp.setLayout(rowLayoutContent);
}
	
	public final Composite getContentComp() {
	return contentComp;
}
}

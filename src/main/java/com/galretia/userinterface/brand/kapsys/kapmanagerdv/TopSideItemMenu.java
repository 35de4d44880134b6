package com.galretia.userinterface.brand.kapsys.kapmanagerdv;

import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Side item showing one clickable icon per main tab.
 */
public final class TopSideItemMenu extends SideTabItem {

	@Override
	public void changeLanguage() { }

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void createUI() {
		// The buttons are built once, when the UI is created; tabs added later to UIRepository do
		// not appear until this runs again.
		createButtons();
	}

	@Override
	public void update() { }

	/**
	 * Define the id for the related main tab (standard or web).
	 */
	private static final String TABID = "TABID"; //$NON-NLS-1$
	
	/**
	 * Creates the buttons
	 */
	private void createButtons() {
		// On empeche les NPE
		if (!(getControl() instanceof Composite))
			return;
		
		// The guard above returns without building anything when the control is null or not a
		// Composite.
		Composite c = (Composite) getControl();
		GridLayout l;

		// Zero margins and spacing let the rounded box sit flush against the side item.
		l = new GridLayout();
		l.marginHeight = 0;
		l.marginWidth = 0;
		l.marginLeft = 0;
		l.marginRight = 0;
		l.horizontalSpacing = 0;
		l.verticalSpacing = 0;
		c.setLayout(l);

		Skinner skinner = Skinner.getInstance();
		
		int styleBits = skinner.getStyleBits(
				".pane", c, 0x800); //$NON-NLS-1$

		final DDRoundedBox box = new DDRoundedBox(c, styleBits,
				".pane", "b1"); //$NON-NLS-1$ //$NON-NLS-2$
		box.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		box.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.Menu")); //$NON-NLS-1$
		
		// create the content composite - in the middle
		Composite cMiddle = box.getContentComposite();
		l = new GridLayout();
		l.marginHeight = 0;
		l.marginWidth = 0;
		cMiddle.setLayout(l);

		final Composite ligne = new Composite(cMiddle, SWT.NONE);
		skinner.skinThis(null, ligne);
		ligne.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		
		GridLayout lineLayout = new GridLayout();
		lineLayout.marginHeight = 0;
		lineLayout.marginWidth = 0;
		ligne.setLayout(lineLayout);
		
		// The loop index serves both getMainTab(i) and getEditor(i), so the repository and the top
		// UI must list tabs in the same order.
		for (int i = 0; i < UIRepository.getInstance().mainTabsCount(); i++) {
			final MainTab mainTab = UIRepository.getInstance().getMainTab(i);
			final String id = mainTab.getId();
			final Label labelImg = new Label(ligne, SWT.NO_BACKGROUND);
			skinner.skinThis(null, labelImg);
			labelImg.setCursor(new Cursor(labelImg.getDisplay(), SWT.CURSOR_HAND));
			// The tab id is stored on the widget so launchLabel can read it back without holding
			// the MainTab.
			labelImg.setData(TABID, id);
			
			boolean selected = false;
			// A tab counts as selected only when its editor is this very pane, compared by
			// identity.
			if( getMainPaneUI().getTopUI().getEditor(i) == getMainPaneUI()){
				selected = true;
			}
			
			String title = mainTab.getTitle();
			final String sIconNormal = getIconName(mainTab);
			final String sIconHover = getIconHoverName(mainTab);
			String iconSelectedName = getIconSelectedName(mainTab);
			
			
			String s = sIconNormal;
			// The selected icon replaces the normal one only when its name is non-empty;
			// getIconSelectedName already falls back to the normal icon name.
			if(selected && iconSelectedName!=null && iconSelectedName.length()>0){
				s = iconSelectedName;
			}
			
			// With an icon, the localized title becomes the tooltip; without one, it becomes the
			// label text.
			if (s != null && s.length() > 0){
					labelImg.setImage(UIUtil.getIcon(labelImg.getDisplay(), s) );
					String tooltip = LocaleMessageManager.getInstance().getMessage(title);
					labelImg.setToolTipText(tooltip);
			}
			else {
				String label = LocaleMessageManager.getInstance().getMessage(title);
				labelImg.setText(label);
			}

			// Activate the button.
			if (!selected){
				// Only unselected tabs get click and hover handling, so the current tab's label
				// stays static.
				labelImg.addMouseListener(new MouseAdapter() {
					public void mouseDown(MouseEvent arg0) {
						launchLabel(labelImg);
					}
				});
	
				if (sIconHover != null && sIconHover.length() > 0){ 
						labelImg.addMouseTrackListener(new MouseTrackAdapter() {
	
							public void mouseEnter(MouseEvent arg0) {
								Image img = UIUtil.getIcon(labelImg.getDisplay(),
										sIconHover);
								// Leaving the label restores the normal icon, which is correct
								// because only unselected labels get this listener.
								labelImg.setImage(img);
							}
	
							public void mouseExit(MouseEvent arg0) {
								Image img = UIUtil.getIcon(labelImg.getDisplay(),
										sIconNormal);
								labelImg.setImage(img);
							}
	
						});
				}
			}
		}
		
		// A layout pass is needed after adding the labels so they get sized and shown.
		ligne.layout(true);
	}

	/**
	 * Retrieve (and possibly adjust to the current locale)
	 * an icon name for this tab.
	 * <p>
	 * If a locale specific icon is provided, respectively icons of the
	 * form: <code><ICON>_<LANGCODE>.png</code>
	 * or <code><ICON>.png</code>
	 * </p>
	 * @param tab 
	 * @return the string of the icon name
	 */
	private String getIconName(MainTab tab) {
		String sIconName = tab.getIcon();
		
		// Example: icon "home" with language code "fr" gives "home_fr.png" when that exists, else
		// "home.png", which is returned without checking that it exists.
		String s = sIconName + "_" + LocaleMessageManager.getInstance().getLangCode() + ".png"; //$NON-NLS-1$ //$NON-NLS-2$
		if (UIUtil.iconExist(s)) {
			return s;
		} else {
			s = tab.getIcon() + ".png"; //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Retrieve (and possibly adjust to the current locale)
	 * the hover icon name for this tab.
	 * <p>
	 * If a locale specific icon is provided, respectively icons of the
	 * form: <code><ICON>_<LANGCODE>-hover.png</code>
	 * or <code><ICON>-hover.png</code>, otherwise the normal icon.
	 * </p>
	 * @param tab
	 * @return the string of the icon name
	 */
	private String getIconHoverName(MainTab tab) {
		// Lookup order: the hover icon (or the plain icon if none) as "<name>_<lang>-hover.png",
		// then "<name>-hover.png", then the normal icon name from getIconName.
		String sIconName = tab.getIconHover();
		if (sIconName == null || sIconName.length() == 0)
			sIconName = tab.getIcon();
		
		String s = sIconName
				+ "_" //$NON-NLS-1$
				+ LocaleMessageManager.getInstance().getLangCode()
				+ "-hover.png"; //$NON-NLS-1$
		if (!UIUtil.iconExist(s)) {
			sIconName = tab.getIconHover();				
			if (sIconName == null || sIconName.length() == 0)
				sIconName = tab.getIcon();
			s = sIconName
			+ "-hover.png"; //$NON-NLS-1$			
		}
		// s is built by concatenation, so it is never null or empty here; only the existence check
		// can trigger the fallback.
		if (s == null || s.length() == 0 || !UIUtil.iconExist(s)) {
			s = getIconName(tab);
		}
		return s;
	}

	/**
	 * Retrieve (and possibly adjust to the current locale)
	 * the selected icon name for this tab.
	 * <p>
	 * If a locale specific icon is provided, respectively icons of the
	 * form: <code><ICON>_<LANGCODE>-selected.png</code>
	 * or <code><ICON>-selected.png</code>, otherwise the normal icon.
	 * </p>
	 * @param tab
	 * @return the string of the icon name
	 */	
	private String getIconSelectedName(MainTab tab) {
		// Same order as the hover lookup, using the "-selected.png" suffix and getIconSel().
		String sIconName = tab.getIconSel();
		if (sIconName == null || sIconName.length() == 0)
			sIconName = tab.getIcon();
		
		String s = sIconName
				+ "_" //$NON-NLS-1$
				+ LocaleMessageManager.getInstance().getLangCode()
				+ "-selected.png"; //$NON-NLS-1$
		if (!UIUtil.iconExist(s)) {
			sIconName = tab.getIconSel();				
			if (sIconName == null || sIconName.length() == 0)
				sIconName = tab.getIcon();
			s = sIconName
			+ "-selected.png"; //$NON-NLS-1$			
		}
		if (s == null || s.length() == 0 || !UIUtil.iconExist(s)) {
			s = getIconName(tab);
		}
		return s;
	}
	/**
	 * Switches to the main tab whose id is stored on the label.
	 */
	protected void launchLabel(Label labelImg) {
		String id = (String) labelImg.getData(TABID);
		// Only the tab id is passed; the second argument is always null here.
		getMainPaneUI().getTopUI().switchTab(id, null);
	}

	@Override
	public boolean hasFocus() {
		return false;
	}

	@Override
	public DropTarget getDropTarget() {
		return null;
	}

	public boolean isWebTabsOn2Cols() {
		return false;
	}

	public void setWebTabsOn2Cols(boolean on) {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

}

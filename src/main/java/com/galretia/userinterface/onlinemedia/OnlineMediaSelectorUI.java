/*
 * Hosts several child panes as sub tabs: each sits in its own composite stacked over the same
 * area, and a side tab picks which one is shown. setSubTabs must run before mainInterface. It
 * creates the panes by class name and adds each kept tab and its pane together, so the subTabs and
 * editors vectors share indices. mainInterface then builds the content area, and drawSubTabs gives
 * each pane a composite, a side tab title and icon, and a toolbar if one is wired. Most commands
 * go only to the current editor, while lifecycle, language and device changes reach every pane.
 */
package com.galretia.userinterface.onlinemedia;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.ISubTabs;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.MainProgressTrackable;
import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.walleteditor.WalletEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public final class OnlineMediaSelectorUI extends MainPane implements ISubTabs, MainProgressTrackable {

    /**
     * Stored key for the side sash position; readers fall back to 170 when it is unset.
     */
    private static final String ONLINEMEDIASASHSIDE = "ONLINEMEDIASASHSIDE";
    /**
     * Stored key for whether the side tab is shown; isSideTabVisible falls back to true.
     */
    protected static final String ONLINEMEDIASIDEVISIBLE = "ONLINEMEDIASIDEVISIBLE";

    /**
     * Null until setSubTabs runs, and drawSubTabs and getTabIndex iterate it, so setSubTabs must
     * come first.
     */
    private Vector<MainTab> subTabs = null;
    /**
     * Position i here, in subTabs, in editorsComp and in side tab item i all refer to the same sub
     * tab.
     */
    private Vector<MainPane> editors = new Vector<>();
    private Vector<Composite> editorsComp = new Vector<>();
    /**
     * -1 means no tab has been shown yet; getCurrentEditor then returns null, so forwarded
     * commands do nothing.
     */
    private int currentTabInd = -1;
    /**
     * Set by the first onTabSwitch so the start tab is chosen only once.
     */
    private boolean initialized = false;
    private Composite compMain;
    /**
     * One FormData shared by every child composite, pinned to all four edges of compMain, so the
     * children overlap and visibility decides which one is seen.
     */
    private FormData fdFormData;

    /**
     * A public no-argument constructor lets a pane be built reflectively, as setSubTabs does for
     * its children, with top UI and parent set afterwards.
     */
    public OnlineMediaSelectorUI() {

    }

    public OnlineMediaSelectorUI(MainEditorUI topUi, Composite parent) {
        super(topUi, parent);
        initObjects();
    }

    @Override
    public void initObjects() {

    }

    @Override
    public void mainInterface(boolean withToolbar) {
        getParent().setLayout(new FormLayout());

        // The side tab and toolbar must exist before drawSubTabs: it writes titles and images into
        // the side tab and attaches child toolbars only when getThisToolbarUI is non-null.
        addDefaultSideTabIfNeeded(ApplicationProperties.getInstance().getIntValue(170, ONLINEMEDIASASHSIDE), 2);

        if (withToolbar) {
            addToolbarUI(new OnlineMediaSelectorToolBarUI(getTopUI(), this));
        }

        compMain = new Composite(getParent(), SWT.NONE);

        Skinner.getInstance().skinThis(null, compMain);
        layoutPane();
        compMain.setLayout(new FormLayout());
        // Built before drawSubTabs because every child composite takes this object as its layout
        // data.
        fdFormData = new FormData();
        fdFormData.top = new FormAttachment(0, 0);
        fdFormData.bottom = new FormAttachment(100, 0);
        fdFormData.left = new FormAttachment(0, 0);
        fdFormData.right = new FormAttachment(100, 0);

        drawSubTabs();

        updateSideTab();
    }

    @Override
    protected void fillSideTab() {
        // Creates the side tab only if none exists yet. Focusing item n then switches to editor n,
        // which relies on items being added in editors order.
        if (getSideTab() == null) {
            addSideTab(ApplicationProperties.getInstance().getIntValue(170, ONLINEMEDIASASHSIDE), 0);
        }
        if (getSideTab() != null) {
            getSideTab().addSideBarListener(new SideBarAdapter() {
                @Override
                public void sideTabHidden(SideBarEvent event) {
                }

                @Override
                public void sideTabShown(SideBarEvent event) {
                }

                @Override
                public void itemReceiveFocus(SideBarEvent event) {
                    switchTab(event.getIndex());
                }
            });
        }
    }

    /**
     * Replaces subTabs but appends to editors. A failed instantiation is logged to MessageStack
     * and the tab is skipped, as is a pane whose isAllowed is false. Example: tabs A, B (class not
     * found), C give subTabs [A, C] and their panes at editors 0 and 1.
     */
    public void setSubTabs(Vector<MainTab> tabs) {
        subTabs = new Vector<>();
        for (MainTab tab : tabs) {
            MainPane pane = null;
            try {
                pane = (MainPane) Class.forName(tab.getClassName()).newInstance();
            } catch (InstantiationException e) {
                MessageStack.getInstance().addException(e);
                continue;
            } catch (IllegalAccessException e) {
                MessageStack.getInstance().addException(e);
                continue;
            } catch (ClassNotFoundException e) {
                MessageStack.getInstance().addException(e);
                continue;
            }
            if (pane != null && pane.isAllowed()) {
                subTabs.add(tab);
                addPaneUI(tab, pane);
            }
        }
    }

    /**
     * The top UI is set before initObjects, and parameters are applied after it.
     */
    private void addPaneUI(MainTab tab, MainPane pane) {
        editors.add(pane);
        pane.setTopUI(getTopUI());
        pane.initObjects();
        pane.setParameters(tab.getParameters());
    }

    private void drawSubTabs() {
        Iterator<MainTab> tapIt = subTabs.iterator();
        Iterator<MainPane> paneIt = editors.iterator();
        // Walks both vectors in step and stops at the end of the shorter one.
        while (paneIt.hasNext() && tapIt.hasNext()) {
            MainTab tab = tapIt.next();
            MainPane pane = paneIt.next();
            if (pane != null && pane.isAllowed()) {
                drawPaneUI(tab, pane);
            }
        }
    }

    private void drawPaneUI(MainTab tab, MainPane pane) {
        Composite cmp = new Composite(compMain, SWT.NONE);
        editorsComp.add(cmp);
        cmp.setLayout(new FillLayout());
        cmp.setLayoutData(fdFormData);
        Skinner.getInstance().skinThis(null, cmp);
        pane.setParent(cmp);
        pane.setSideTab(getSideTab());
        pane.mainInterface(false);

        // The side tab item index is the pane's position in editors, found by indexOf.
        int ind = editors.indexOf(pane);
        getSideTab().setItemTitle(ind, LocaleMessageManager.getInstance().getMessage(tab.getTitle()));

        // An image is set only for a non-empty icon name, and the title goes through
        // LocaleMessageManager.
        if (tab.getIcon() != null && tab.getIcon().length() > 0) {
            getSideTab().setItemImage(ind, UIUtil.getIcon(getShell().getDisplay(), tab.getIcon()));
        }

        if (getThisToolbarUI() != null) {
            AbstractToolBarUI toolb = pane.newToolbarUI();
            pane.setToolbarUI(toolb);
            getThisToolbarUI().attachToolbar(pane, toolb);
        }
    }

    /**
     * Does nothing when the index is already current. Otherwise the new pane gets onTabSwitch, and
     * every composite's visibility is set. Example: switching to 1 of 3 hides composites 0 and 2
     * and shows 1. The toolbar and side tab then follow.
     */
    private void switchTab(int newTabInd) {
        if (currentTabInd != newTabInd) {
            currentTabInd = newTabInd;
            for (int loop = 0; loop < editors.size(); loop++) {
                if (loop == currentTabInd) {
                    editors.get(loop).onTabSwitch();
                }
                editorsComp.get(loop).setVisible(loop == currentTabInd);
            }
            if (getThisToolbarUI() != null) {
                getThisToolbarUI().switchTab(editors.get(currentTabInd));
            }
            getSideTab().setExpanded(newTabInd, true);
        }
    }

    @Override
    public boolean canClose() {
        boolean res = true;
        for (MainPane pane : editors) {
            // The non-short-circuit &= asks every pane, even after one has returned false.
            res &= pane.canClose();
        }
        return res;
    }

    @Override
    public void close() {
        for (MainPane pane : editors) {
            pane.close();
        }
    }

    @Override
    protected void initParameters(Hashtable<String, String> parameters) {
    }

    @Override
    public void changeLanguage() {
        for (MainPane pane : editors) {
            pane.changeLanguage();
        }
    }

    @Override
    public void onTabSwitch() {
        // Every child gets the notice first. Only the first call then chooses and shows a start
        // tab.
        for (MainPane pane : editors) {
            pane.onTabSwitch();
        }
        if (!initialized) {
            int initialTab = 0;
            // The loop stops at the first wallet editor whose model has flows; otherwise it
            // records the last wallet editor index and the last PodcastSelectorUI index. Example:
            // [wallet with 0 flows, podcast] gives ind 0 and indPod 1, so the start tab is 1. A
            // wallet with flows leaves ind at -1, and the start tab stays 0.
            if (SystemProperties.getInstance().hasFeatureAutoPodDirOnEmptyWallet()) {
                int ind = -1;
                int indPod = -1;
                for (MainPane pane : editors) {
                    if (pane instanceof WalletEditorUI) {
                        if (((WalletEditorUI) pane).getWalletModel() != null && ((WalletEditorUI) pane).getWalletModel().getFlowCount() > 0) {
                            break;
                        }
                        ind = editors.indexOf(pane);
                    } else if (pane.getClass().getName().contains("PodcastSelectorUI")) {
                        indPod = editors.indexOf(pane);
                    }
                }
                if (ind == 0 && indPod > 0) {
                    initialTab = indPod;
                }
            }
            switchTab(initialTab);
            initialized = true;
        }
        selectionChange();
    }

    /**
     * Returns null for any other toolbar type, which skips child toolbar wiring and toolbar
     * switching.
     */
    private OnlineMediaSelectorToolBarUI getThisToolbarUI() {
        if (getToolbarUI() != null && getToolbarUI() instanceof OnlineMediaSelectorToolBarUI) {
            return (OnlineMediaSelectorToolBarUI) getToolbarUI();
        }
        return null;
    }

    @Override
    public Composite getPaneContent() {
        return compMain;
    }

    @Override
    public void selectionChange() {

    }

    @Override
    public void playerPause() {
        // Player commands go only to the visible editor, and do nothing before the first switch.
        if (getCurrentEditor() != null) {
            getCurrentEditor().playerPause();
        }
    }

    @Override
    public void playerPlay() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().playerPlay();
        }
    }

    @Override
    public void playerStop() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().playerStop();
        }
    }

    @Override
    public void changeDevice(String deviceName) {
        // Device and disk changes reach every pane, hidden ones included.
        for (MainPane pane : editors) {
            pane.changeDevice(deviceName);
        }
    }

    @Override
    public void changeDisk() {
        for (MainPane pane : editors) {
            pane.changeDisk();
        }
    }

    @Override
    public void selectAll() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().selectAll();
        }
    }

    @Override
    public IMainMenuPart getMainMenuPart() {
        return null;
    }

    @Override
    public void deleteCurrent() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().deleteCurrent();
        }
    }

    @Override
    public void renameCurrent() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().renameCurrent();
        }
    }

    @Override
    public void refreshCurrent() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().refreshCurrent();
        }
    }

    @Override
    public boolean isAllowed() {
        // Allowed when either the podcasts or the RSS feature is enabled.
        return SystemProperties.getInstance().hasFeaturePodcastsTab() || SystemProperties.getInstance().hasFeatureRSSTab();
    }

    @Override
    public void copyCurrent() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().copyCurrent();
        }
    }

    @Override
    public void pasteClipboard() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().pasteClipboard();
        }
    }

    @Override
    public void search() {
        if (getCurrentEditor() != null) {
            getCurrentEditor().search();
        }
    }

    /**
     * Looks up the tab id without regard to case; returns null for an unknown id.
     */
    public MainPane getEditorFromId(String id) {
        int ind = getTabIndex(id);
        if (ind > -1) {
            return editors.get(ind);
        }
        return null;
    }

    /**
     * Returns the first matching position in subTabs, which is also that pane's index in editors
     * because setSubTabs adds them together.
     */
    private int getTabIndex(String id) {
        int cpt = 0;
        for (MainTab mt : subTabs) {
            if (mt.getId().compareToIgnoreCase(id) == 0) {
                return cpt;
            }
            cpt++;
        }
        return -1;
    }

    /**
     * Parameters are applied before switching, so the pane's onTabSwitch sees them. If the tab is
     * already current, the parameters are still set, but switchTab does nothing. An unknown id
     * returns false and leaves the view unchanged.
     */
    public boolean switchTab(String id, Hashtable<String, String> parameters) {
        int ind = getTabIndex(id);
        if (ind > -1) {
            if (parameters != null) {
                editors.get(ind).setParameters(parameters);
            }
            switchTab(ind);
            return true;
        }
        return false;
    }

    public MainPane getCurrentEditor() {
        if (currentTabInd > -1) {
            return editors.get(currentTabInd);
        }
        return null;
    }

    @Override
    public boolean isSideTabVisible() {
        return ApplicationProperties.getInstance().getBooleanValue(true, ONLINEMEDIASIDEVISIBLE);
    }

    @Override
    public void setSideTabVisible(boolean sideTabVisible) {
        ApplicationProperties.getInstance().setValue(ONLINEMEDIASIDEVISIBLE, String.valueOf(sideTabVisible));
    }

    public Vector<MainTab> getSubTabs() {
        return subTabs;
    }

    /**
     * One entry per editor in editors order, holding whatever each pane returns, null included.
     */
    public Vector<IMainMenuPart> getMenuParts() {
        Vector<IMainMenuPart> res = new Vector<>();
        for (MainPane mpp : editors) {
            res.add(mpp.getMainMenuPart());
        }
        return res;
    }

    /**
     * Returns the first non-null element found among the progress-trackable children, or null if
     * none has it.
     */
    public QueueElement getQueueElement(ItemIdentifier itemId) {
        for (MainPane mpp : editors) {
            if (mpp instanceof MainProgressTrackable) {
                QueueElement qe = ((MainProgressTrackable) mpp).getQueueElement(itemId);
                if (qe != null) {
                    return qe;
                }
            }
        }
        return null;
    }

    /**
     * Every progress-trackable child receives the same vector.
     */
    public void transferItems(Vector<ItemIdentifier> itemIds) {
        for (MainPane mpp : editors) {
            if (mpp instanceof MainProgressTrackable) {
                ((MainProgressTrackable) mpp).transferItems(itemIds);
            }
        }
    }

    @Override
    public String getWalletId() {
        return null;
    }

    @Override
    public AbstractToolBarUI newToolbarUI() {
        return new OnlineMediaSelectorToolBarUI(getTopUI(), this);
    }
}

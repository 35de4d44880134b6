package com.galretia.userinterface.onlinemedia;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;

import java.util.Vector;

import org.eclipse.swt.widgets.ToolBar;

/**
 * Barre d'outils en lien avec la gestion spécifiques des actions sur l'onglet
 * "Medias en ligne" et une partie des actions génériques. Cette barre d'outils
 * accueille spécifiquement les vues de l'onglet "Medias en ligne".
 */
public final class OnlineMediaSelectorToolBarUI extends AbstractToolBarUI {

  /**
   * Référence à l'onglet associé
   */
  private OnlineMediaSelectorUI onlineMediaSelector;

  /**
   * Liste des UI associées
   */
  private Vector<MainPane> tabUIs = new Vector<MainPane>();

  /**
   * Liste des UI intégrée à la barre d'outils
   */
  private Vector<AbstractToolBarUI> toolbarUIs = new Vector<AbstractToolBarUI>();

  /**
   * indice correspondant à la liste de la vue active
   */
  private int currentTabInd = -1;

  /**
   * Construction de la barre d'outils
   */
  public OnlineMediaSelectorToolBarUI(MainEditorUI ui, OnlineMediaSelectorUI onlineMediaSelector) {
    super(ui, onlineMediaSelector);
    this.onlineMediaSelector = onlineMediaSelector;
    setPlayerControls(false);
    setDeviceSelelectorControls(true);
  }

  /**
   * Ajoute un onglet et sa barre d'outils spécifique.
   */
  public void attachToolbar(MainPane tab, AbstractToolBarUI toolBar) {
    toolBar.setTreeControls(false);
    // tabUIs and toolbarUIs are parallel lists: the same index refers to a tab and its toolbar.
    // They are only added to together, here.
    this.tabUIs.add(tab);
    this.toolbarUIs.add(toolBar);

    // Sub toolbars draw into this bar's own ToolBar and UI bar, so only the current one should
    // populate at a time.
    toolBar.setToolBar(getToolBar());
    toolBar.setUIBar(getUIBar());
  }

  /**
   * Bascule sur la toolbar associé à l'onglet
   */
  public void switchTab(MainPane tab) {
    if (tab != null) {
      // A tab that was never attached also yields -1, the same as null, and then no sub toolbar is
      // drawn.
      this.currentTabInd = this.tabUIs.indexOf(tab);
    } else {
      this.currentTabInd = -1;
    }
    redraw();
  }

  /**
   * @see AbstractToolBarUI#populateToolBar(org.eclipse.swt.widgets.ToolBar)
   */
  public void populateToolBar(ToolBar toolBar) {
    // Only the sub toolbar of the current tab is redrawn.
    if ((this.currentTabInd > -1) && (this.currentTabInd < this.tabUIs.size())) {
      AbstractToolBarUI sub = this.toolbarUIs.get(this.currentTabInd);
      sub.redraw();
    }
  }

  /**
   * @see AbstractToolBarUI#selectionChange(com.galretia.userinterface.uimain.AbstractActiveAction)
   */
  public void selectionChange(AbstractActiveAction action) {
    // Selections from this online media tab go to the private overload. Others are forwarded only
    // when they come from the current tab, and those from hidden tabs are dropped.
    if (action instanceof OnlineMediaSelectorActiveAction && (action.getSourceTab() == this.onlineMediaSelector)) {
      selectionChange((OnlineMediaSelectorActiveAction) action);
    } else {
      int tabInd = this.tabUIs.indexOf(action.getSourceTab());
      if (tabInd != -1 && (tabInd == this.currentTabInd)) {
        this.toolbarUIs.get(tabInd).selectionChange(action);
      }
    }

    // The common bar is updated for every selection, whatever its source.
    selectionChangeCommonBar(action);
  }

  /**
   * Traitement de la sélection spécifique dans les medias en ligne
   * 
   * @param action
   *            action associée
   */
  private void selectionChange(OnlineMediaSelectorActiveAction action) {}
}

/*
 * Puts an icon for the main shell in the system tray, with a pop-up menu that shows or hides the
 * shell and quits the application. A static block sets the application name and fetches the tray
 * once per class load. If the platform has no tray, no icon or menu is made and changeLanguage
 * does nothing. A shell listener tracks focus so that isShellActive can decide whether a click
 * hides the shell or brings it forward. The menu is rebuilt each time it opens, so its show or
 * hide label matches the shell's current state.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * This class is used to create the system tray icon and the tray menu
 *
 */
public final class WalletTrayMenu
{
  private Menu menuTray;
  private Shell shell;
  /**
   * Updated by the shell activation listener; it starts as true.
   */
  private boolean shellOnForeground=true;
  /**
   * Shared by every instance; it is null when the platform offers no system tray.
   */
  private static Tray tray;

  static
  {
    // SWT applies the application name only if it is set before the default Display is created, so
    // this call comes first.
    Display.setAppName(SystemProperties.getInstance().getProductName());
    tray=Display.getDefault().getSystemTray();
  }

  /**
   * Creates a new WalletTrayMenu instance
   * 
   * @param shell a Shell used to create an icon in the system tray
   */
  public WalletTrayMenu(final Shell shell)
  {
    this.shell=shell;
    this.shell.addShellListener(new ShellAdapter()
      {
        public void shellActivated(final ShellEvent e)
        {
          shellOnForeground=true;
        }

        public void shellDeactivated(final ShellEvent e)
        {
          shellOnForeground=false;
        }
      });
    if (tray!=null)
    {
      final TrayItem item=new TrayItem(tray, SWT.NONE);
      item.setToolTipText(SystemProperties.getInstance().getProductName());
      // Default selection on the tray icon, usually a double click, toggles the shell in the same
      // way as the menu's first entry.
      item.addListener(SWT.DefaultSelection, showHideListener);
      menuTray=new Menu(this.shell, SWT.POP_UP);
      // On a menu request, the items are rebuilt before the menu is shown.
      item.addListener(SWT.MenuDetect, new Listener()
        {
          public void handleEvent(final Event event)
          {
            if (!menuTray.isDisposed())
            {
              populateMenuBar(menuTray);
              menuTray.setVisible(true);
            }
          }
        });
      item.setImage(UIUtil.getIcon(this.shell.getDisplay(),"shell_logo_16.png"));
    }
  }

  /**
   * Changes the language of the tray menu
   */
  public void changeLanguage()
  {
    if (menuTray!=null)
    {
      final MenuItem[] items=menuTray.getItems();
      for (int i=0; i<items.length; i++)
      {
        items[i].dispose();
      }
      populateMenuBar(menuTray);
    }
  }

  /**
   * Clears the items of menuTray whatever menu is passed in, then adds the show or hide entry, a
   * separator and quit. Callers pass menuTray itself.
   */
  void populateMenuBar(final Menu menuBar)
  {
    if (menuTray!=null && !menuTray.isDisposed())
    {
      final MenuItem[] items=menuTray.getItems();
      for (int i=0; i<items.length; i++)
      {
        items[i].dispose();
      }
      final MenuItem showMI=new MenuItem(menuBar, SWT.PUSH);
      final String[] messageArgs = new String[] { SystemProperties.getInstance().getProductName()};
      if (!isShellActive())
      {
          showMI.setText(LocaleMessageManager.getInstance().getMessage("$ui.OpenConsole",messageArgs));
      }
      else
      {
          showMI.setText(LocaleMessageManager.getInstance().getMessage("$ui.HideConsole",messageArgs));
      }
      showMI.addListener(SWT.Selection, showHideListener);
      new MenuItem(menuBar, SWT.SEPARATOR);
      final MenuItem closeMI=new MenuItem(menuBar, SWT.PUSH);
      closeMI.setText(LocaleMessageManager.getInstance().getMessage("$ui.Quit"));
      closeMI.addListener(SWT.Selection,new Listener()
         {
           public void handleEvent(final Event event)
           {
               // Asks the application to stop before closing the shell.
               ApplicationProperties.getInstance().askStop();
               shell.close();
           }
         });
      menuTray.setDefaultItem(showMI);
    }
  }

  private boolean isShellActive()
  {
    // The shell counts as active only when it is visible, not minimized and focused. A visible
    // window behind others is therefore inactive, and a tray click raises it instead of hiding it.
    return !shell.getMinimized() && shell.isVisible() && shellOnForeground;
  }

  /**
   * As a field initializer, this is assigned before the constructor body runs, so it is not null
   * when the constructor registers it on the tray item.
   */
  private Listener showHideListener=new Listener()
    {
      public void handleEvent(final Event event)
      {
        if (!isShellActive())
        {
          shell.setVisible(true);
          shell.setMinimized(false);
          // moveAbove(null) puts the shell at the top of the window stack.
          shell.moveAbove(null);
        }
        else
        {
          shell.setVisible(false);
          shell.moveAbove(null);
        }
      }
    };
}

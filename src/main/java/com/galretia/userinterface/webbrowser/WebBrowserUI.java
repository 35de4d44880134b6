/*
 * Turns a main pane into an embedded web browser configured from tab parameters: a start URL per
 * language, a popup policy and a numbered list of filter classes. initParameters reads these
 * parameters, but the Browser widget is only built on the first onTabSwitch, which draws it and
 * loads the start URL. Every navigation and title change in the main browser and in its popups
 * goes through the shared filters vector, and a filter rejecting a navigation cancels it. Location
 * and title events also call selectionChange so the toolbar can refresh its buttons. Popups either
 * get their own shell or are folded back into the main browser.
 */
package com.galretia.userinterface.webbrowser;

import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.webbrowser.filters.IWebFilter;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class WebBrowserUI extends MainPane {
    /**
     * Base key for the start URL. Keys with a suffix, such as this key followed by fr or fr_CA,
     * give per-language URLs.
     */
    private static final String PARAMURL = "startURL";
    private static final String PARAMALLOWPOPUP = "AllowPopup";
    private static final String PARAMFILTERPREFIX = "filter";
    /**
     * Keys are this prefix plus the filter number, for example paramfilter2 for the filter at slot
     * 1. They start with paramfilter, not filter, so buildFilterList does not take them for filter
     * classes.
     */
    private static final String PARAMPARAMFILTERPREFIX = "paramfilter";    
    /**
     * Key for a Shell data flag. A Boolean.FALSE stored there keeps a popup shell from opening and
     * from being closed by the popup's show and hide events.
     */
    public static final String SHOWPOPUPSHELL = "SHOWPOPUPSHELL";

    private Browser browser;

    private String startURL;
    /**
     * Maps a language code, lang_country or default to a URL. It is built by readStartURLs and
     * read by getStartURL.
     */
    private HashMap<String, String> startURLsByLang;
    
    /**
     * True once the Browser has been created and the start URL loaded, and reset to false by
     * initParameters. Until it is true, browser may be null.
     */
    private boolean initialized = false;
    /**
     * Set when at least one per-language start URL exists. Only then does a language change reload
     * the page.
     */
    private boolean localized = false;
    /**
     * Position in the vector is the filter number minus one, so slots can be null when numbers are
     * skipped.
     */
    private Vector<IWebFilter> filters = new Vector<IWebFilter>();
    private boolean popupAllowed = true;
    
    private Composite paneContent;
    
    private boolean sideTabVisible = true;



    public WebBrowserUI() {
        
    }
    public WebBrowserUI(MainEditorUI topUI, Composite parent) {
	    super(topUI, parent);
	    initObjects();        
	}

    /**
     * Refresh is enabled on the pane's action so refresh stays available for this pane.
     */
    public void initObjects() {
        WebBrowserActiveAction action = new WebBrowserActiveAction(this);              
        action.setRefreshEnabled(true);         
        setActiveAction(action);
    }  

    public void mainInterface(boolean createToolbar) {
        // The parent uses a FormLayout so the side tab and the browser can be placed around each
        // other.
        getParent().setLayout(new FormLayout());
        addDefaultSideTabIfNeeded(170, 2);

        if (createToolbar) 
            addToolbarUI(new WebBrowserToolBarUI(getTopUI(), this));
    }      
    
        
    protected void fillSideTab() { // no default sidetab
        
    }    
    
    /**
     * Filters run in slot order and stop at the first rejection. The rejection cancels the
     * navigation through doit, and later filters are not asked.
     */
    private boolean executeBeforeFilters(LocationEvent event) {
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            IWebFilter filter = (IWebFilter) it.next();
            if (filter != null) {
                if (!filter.executeBefore(((Browser) event.widget).getShell(), event.location)) {
                    event.doit = false;
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * The page has already loaded, so a false result cannot cancel anything. It only stops the
     * remaining filters and tells the caller, which for popups closes the window.
     */
    private boolean executeAfterFilters(LocationEvent event) {
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            IWebFilter filter = (IWebFilter) it.next();
            if (filter != null) {
                if (!filter.executeAfter(((Browser) event.widget).getShell(), event.location))
                    return false;
            }
        }

        return true;
    }

    /**
     * Every filter is told about the title, and no filter can stop the others.
     */
    private void titleChangedFilters(TitleEvent event) {
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            IWebFilter filter = (IWebFilter) it.next();
            if (filter != null) {
                filter.titleChanged(((Browser) event.widget).getShell(), event.title);
            }
        }
    }
    
    private void drawBrowser() {       
        // A rounded skin wraps the browser in a titled box with its own optional toolbar.
        // Otherwise the browser goes straight into the parent.
        if (UIRepository.getInstance().getSkin().isWebBrowserUIRounded()) {
            int paneStyle = Skinner.getInstance().getStyleBits(".pane", getParent(), SWT.BORDER);
            paneContent = new DDRoundedBox(getParent(), paneStyle, ".pane", "b1");
            paneContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            ((DDRoundedBox) paneContent).setTitle(LocaleMessageManager.getInstance().getMessage(getTopUI().getMainTabForMainPane(this).getTitle())); 
            Composite cont = ((DDRoundedBox) paneContent).getContentComposite();
            
            // Zero margins let the toolbar and browser fill the box edge to edge.
            GridLayout layout = new GridLayout();
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            cont.setLayout(layout);
            
            if (UIRepository.getInstance().getSkin().hasWebBrowserUIToolbar()) {
                WebBrowserToolBarUI toolbarUI = new WebBrowserToolBarUI(getTopUI(), this, true);
                toolbarUI.createToolBar(cont);
            }
            
            browser = new Browser(cont, SWT.BORDER);            
            Skinner.getInstance().skinThis(".browser", browser);              
            browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));            
        } else {
            browser = new Browser(getParent(), SWT.NONE);             
            Skinner.getInstance().skinThis(".browser", browser);            
        }
        
        browser.addLocationListener(new LocationListener() {
            public void changing(LocationEvent ev) {
                // The toolbar is refreshed before the filters run, so back and forward match the
                // browser at each step. The filters' result is not used for the main browser.
                selectionChange();                
                executeBeforeFilters(ev);
            }
            public void changed(LocationEvent ev) {
                selectionChange();                
                executeAfterFilters(ev);
            }
    
        });
        
        browser.addTitleListener(new TitleListener() {

            public void changed(TitleEvent ev) {
                selectionChange();
                titleChangedFilters(ev);                
            }
            
        });
        
        browser.addFocusListener(getFocusListenerHelper());

        // Popup handling is fixed when the browser is drawn. Changing popupAllowed afterwards does
        // not affect a browser that already exists.
        if (popupAllowed) {
            
            browser.addOpenWindowListener(new OpenWindowListener() {
                public void open(final WindowEvent ev) {
                    MessageStack.getInstance().addText("Opening popup " + ev.location + " " + ev.size+ " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    createPopup(ev);
                }
            
            });
        } else {

            browser.addOpenWindowListener(new OpenWindowListener() {
                public void open(final WindowEvent ev) {
                    MessageStack.getInstance().addText("Forbidding popup "+ev.location+" "+ev.size+" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // disallow new window
                    ev.required = false;
                    // Giving the main browser back as the target means the requested page opens in
                    // it and no new shell is created.
                    ev.browser = browser;
                }
            });            
        }
    
        // The parent is laid out again so the newly created browser gets its size right away.
        layoutPane();
        getParent().layout(true, true);
        
     
    }
    
    /**
     * Creates the popup's own shell and Browser and hands the new browser to the open event
     * through ev.browser, so the requested page loads there. The popup shares the pane's filters.
     */
    private void createPopup(WindowEvent ev) {
        final Shell popup = new Shell(getShell().getDisplay()); 
        popup.setLayout(new FillLayout());
        UIUtil.setShellIcon(popup);
             
        final Browser popupBrowser = new Browser(popup, SWT.NONE);

        popupBrowser.addVisibilityWindowListener(new VisibilityWindowListener() {
            public void hide(WindowEvent event) {
                Shell shell = ((Browser) event.widget).getShell();
                // A popup flagged through SHOWPOPUPSHELL is neither opened nor closed by the page
                // itself.
                if (isPopupShellVisible(shell)) {
                    shell.close();
                }
            }
            public void show(WindowEvent event) {
                Shell shell = ((Browser) event.widget).getShell();
                if (isPopupShellVisible(shell)) {
                    shell.open();
                }
            }

        });
        popupBrowser.addLocationListener(new LocationListener() {
            public void changing(LocationEvent locationEvent) {
                // When a filter rejects a navigation, the popup closes through asyncExec, so the
                // shell closes after the current location event has finished and not from inside
                // it.
                if (!executeBeforeFilters(locationEvent) && isPopupShellVisible(popupBrowser.getShell())) {
                    getShell().getDisplay().asyncExec(new Runnable() {
                        public void run() {popupBrowser.getShell().close(); }
                    });
                }
            }
            public void changed(LocationEvent locationEvent) {
                if (!executeAfterFilters(locationEvent) && isPopupShellVisible(popupBrowser.getShell())) {
                    getShell().getDisplay().asyncExec(new Runnable() {
                        public void run() {popupBrowser.getShell().close(); }
                    });
                }
            }

        });
        popupBrowser.addTitleListener(new TitleListener() {
            public void changed(TitleEvent event) {
                popup.setText(event.title);
                titleChangedFilters(event);
            }
        });
        
        // Setting the event's browser is what makes the popup content load into the new shell.
        ev.browser = popupBrowser;        
        
    }

    
    public void refresh() {}
    public void stop() {}    
    
    
    public Browser getBrowser() {
        return browser;
    }

    public boolean canClose() {
        return true;
    }

    public void close() {
        if (browser != null && !browser.isDisposed()) {
            // Loading is stopped before the widget is disposed. A browser that was never drawn is
            // skipped.
            browser.stop();
            browser.dispose();
        }
    }    

    private void readStartURLs() {
        // Rebuilt on each call, so per-language URLs from earlier parameters do not carry over.
        startURLsByLang = new HashMap<String, String>();
        // URLs locales
        Iterator iterator = getParameters().keySet().iterator();
        while (iterator.hasNext()) {
            String code = (String) iterator.next();
            // Only keys longer than the base key count as per-language URLs. For example,
            // startURLen_GB gives the entry en_GB.
            if (code.startsWith(PARAMURL) && code.length() > PARAMURL.length()) {
                String lang = code.substring(PARAMURL.length());
                startURLsByLang.put(lang, getParameters().get(code));
                localized = true;
            }
        }
        // URL sans langue
        startURLsByLang.put("default", (String) getParameters().get(PARAMURL)); //$NON-NLS-1$
    }    
    
    public String getStartURL() {
        String url;
        String lang = LocaleMessageManager.getInstance().getLangCode();
        String country = ""; //$NON-NLS-1$
        if (lang.length() > 0)
            country = LocaleMessageManager.getInstance().getLocale().getCountry();
        // Cherche par langue ET pays
        if (startURLsByLang.containsKey(lang + "_" + country)) //$NON-NLS-1$
            url = (String) startURLsByLang.get(lang + "_" + country); //$NON-NLS-1$
        // Cherche par langue
        else if (startURLsByLang.containsKey(lang))
            url = (String) startURLsByLang.get(lang);
        // Cherche par défaut
        else url = (String) startURLsByLang.get("default"); //$NON-NLS-1$
        
        if (!HTTPUtils.isValidURL(url)) {
            String configPath = SystemProperties.getInstance().getConfigPath();
            // Backslashes are turned into forward slashes so Windows paths form a file URL.
            configPath = configPath.replace('\\', '/');
            url = "file://" + configPath + url; //$NON-NLS-1$
        }        
        
        return url;
        
    }
    protected void initParameters(Hashtable<String, String> params) {
        // All values are read through getParameters(). The params argument is not consulted here.
        if (getParameters() != null) {
            readStartURLs();
            startURL = getStartURL();  
            // Any value other than false, in any letter case, allows popups.
            if (getParameters().containsKey(PARAMALLOWPOPUP)) 
                popupAllowed = !((String) getParameters().get(PARAMALLOWPOPUP)).equalsIgnoreCase("false"); //$NON-NLS-1$
            buildFilterList();
        }
        
        // The next onTabSwitch treats the pane as not yet drawn and runs updateTab.
        initialized  = false;
    }       
       
    private void buildFilterList() {
        Iterator it = getParameters().keySet().iterator();
        
        while (it.hasNext()) {
            String key = (String) it.next();
            
            // Keys are matched without regard to case, so Filter3 and filter3 both name a filter
            // class.
            if (key.toLowerCase().indexOf(PARAMFILTERPREFIX.toLowerCase()) == 0) {
                int i = 0;
                try {
                    // The number after the prefix is one-based. For example, filter3 goes to slot
                    // 2, and a key with no valid number goes to slot 0.
                    i = Integer.parseInt(key.substring(PARAMFILTERPREFIX.length())) - 1;                        
                } catch (NumberFormatException e) {
                    // keys without a valid number go to the first slot
                    i = 0;
                }
                
                String className = (String) getParameters().get(key);
                try {
                    IWebFilter filter = (IWebFilter) Class.forName(className).newInstance();
                    if (filter != null) {
                        filter.setBrowserUI(this);
                        // The vector grows with null padding. For example, filter3 added to an
                        // empty list makes the size 3 with slots 0 and 1 null.
                        if (i >= filters.size())
                            filters.setSize(i+1);
                        filters.set(i, filter);

                        // A filter's parameter key uses the same one-based number as its class
                        // key.
                        if (getParameters().containsKey(PARAMPARAMFILTERPREFIX + (i+1))) {
                            String param =  (String) getParameters().get(PARAMPARAMFILTERPREFIX + (i+1));
                            if (param != null) 
                                filter.setParam(param);
                        }   
                    }   
                } catch (ClassNotFoundException e) {
                    // A class that cannot be loaded or created is reported and skipped, and the
                    // remaining filters still load.
                    MessageStack.getInstance().addException(e);
                } catch (InstantiationException e1) {
                    MessageStack.getInstance().addException(e1);
                } catch (IllegalAccessException e2) {
                    MessageStack.getInstance().addException(e2);
                }
   
            }            
        }
                    
        
    }
    

    public void changeLanguage() {
        // Only per-language setups need a new URL. The page is reloaded only if the browser has
        // already been drawn.
        if (localized) {
            startURL = getStartURL();
            if (initialized)
                browser.setUrl(startURL);
        } 
    }     
    
    public void onTabSwitch() {
        // The browser is created and the start URL loaded lazily, on the first switch to this tab.
        if (!initialized) {
            updateTab();
            initialized = true;    
        } 
        selectionChange();
        
        // Every switch to the tab puts each filter back into its first-use state.
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            IWebFilter filter = (IWebFilter) it.next();
            if (filter != null) {
                filter.setFirstUse(true);
            }
        }       
        
    }

    private void updateTab() {
        drawBrowser();
        
        browser.setUrl(startURL);        
    }
    
    public Composite getPaneContent() {
        // The outer widget depends on the skin: the rounded box when there is one, otherwise the
        // browser itself.
        if (UIRepository.getInstance().getSkin().isWebBrowserUIRounded()) 
            return paneContent;
        else
            return browser;
    }        

    public void selectionChange() {
        // Passes the pane's browser action to the top UI, which routes it on to the toolbar.
        getTopUI().selectionChange(getActiveAction());
    }

    public void playerPause() {}
    public void playerPlay() {}
    public void playerStop() {}
    public void changeDevice(String device) {}
    public void changeDisk() {}
    
    public void selectAll() {}
    



    public IMainMenuPart getMainMenuPart() {
        return null;
    }

    public boolean isPopupAllowed() {
        return popupAllowed;
    }

    public void setPopupAllowed(boolean popupAllowed) {
        this.popupAllowed = popupAllowed;
    }
    
    public void closePopup(Shell shell) {
        // The main browser's own shell is never closed here. If close leaves the shell alive, it
        // is disposed explicitly.
        if (shell != browser.getShell()) {
            shell.close();
            if (!shell.isDisposed())
                shell.dispose();
        }
    }
    
    public boolean isPopupShellVisible(Shell shell) {
        // A shell without the flag counts as visible.
        if (shell.getData(SHOWPOPUPSHELL) != null) 
            return ((Boolean) shell.getData(SHOWPOPUPSHELL)). booleanValue();
        else
            return true;
    }
    
    public void setPopupShellVisible (Shell shell, boolean visible) {
        shell.setData(SHOWPOPUPSHELL, Boolean.valueOf(visible));
    }

    public Vector<IWebFilter> getFilters() {
        // Returns the live vector, not a copy. The toolbar reads it to add filter items.
        return filters;
    }

    public void deleteCurrent() {}

    public void renameCurrent() {}
    

    public void refreshCurrent() {
        getBrowser().refresh();
    }

    public boolean isAllowed() {
        // Whether the web tab is offered depends on a system feature flag.
        return (SystemProperties.getInstance().hasFeatureWebTab());
    }
    

    public void copyCurrent() {        
    }


    public void pasteClipboard() {
          
    }

    public void setStartURL(String url) {
        startURL = url;        
    }
    
    public void search() {}

    protected int getSashPos() {
        return 0;
    }

    public void saveSettings() {

        
    }

    protected int setSashPos(int pos) {
       return 0;
    }

    public boolean isSideTabVisible() {
        return sideTabVisible;
    }

    public void setSideTabVisible(boolean visible) {
        sideTabVisible = visible;
    }

    public void setFirstUse(boolean firstUse) {
        
    }

    public String getWalletId() {
        return null;
    }

    public AbstractToolBarUI newToolbarUI() {
        return new WebBrowserToolBarUI(getTopUI(), this);
    }      
    
}

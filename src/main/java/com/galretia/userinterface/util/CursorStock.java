/*
 * Caches one SWT Cursor per cursor type constant in a static map, so repeated requests reuse the
 * same handle, and offers helpers to show and clear the wait cursor on a shell.
 */
package com.galretia.userinterface.util;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * This static utility class enables to aggregate every cursors in one class in order to prevent leak
 * 
 *
 */
public final class CursorStock {

    private static HashMap <Integer, Cursor> typeToCursor = new HashMap <Integer, Cursor> ();
    
    private CursorStock() {
    }
    
    public static Cursor getCursor(Display display, int type) {
        // The display passed on the first call for a type creates the cursor; later calls get that
        // cursor back, whatever display they pass.
        Cursor res = typeToCursor.get(type);
        if (res == null) {
            res = new Cursor(display, type);
            typeToCursor.put(type, res);
        }
        return res;
    }

    public static void startWaitCursor(Shell shell) {
        shell.setCursor(getCursor(Display.getCurrent(), SWT.CURSOR_WAIT));
    }

    public static void stopWaitCursor(Shell shell) {
        shell.setCursor(null);
    }
}

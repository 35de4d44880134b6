package com.galretia.userinterface.util;

import org.eclipse.swt.SWT;

import com.galretia.utils.SystemProperties;

/**
 * This class only contains constants common to UI objects, or UI constants that may interest others
 * for uniformity reasons
 */
public class UIConstant {

    /**
     * Key for the icon directory.
     */
    public static final String ICONDIRECTORY = "ICONDIR";

    /**
     * X position used to look up tree items by row.
     */
    public static final int ITEMTREEX = 100;

    /**
     * Shares the value 100 with ITEMTREEX but is a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final int PARENTSIZE = 100;

    /**
     * Color 221
     */
    public static final int COLORDD = 221;

    /**
     * Color 238
     */
    public static final int COLOREE = 238;

    /**
     * Color 255
     */
    public static final int COLORFF = 255;

    /**
     * Vertical spacing between buttons
     */
    public static final int BUTTONVSPACING = 5;

    /**
     * Horizontal spacing between buttons
     */
    public static final int BUTTONHSPACING = 10;

    /**
     * Constant used as indent
     */
    public static final int INDENT = 20;

    /**
     * Denotes by how many columns a UI element should take, allowing easy readability for GridLayout
     * implementations.
     */
    public static final int COLUMN2 = 2;

    /**
     * Denotes by how many columns a UI element should take, allowing easy readability for GridLayout
     * implementations.
     */
    public static final int COLUMN3 = 3;

    /**
     * Denotes by how many columns a UI element should take, allowing easy readability for GridLayout
     * implementations.
     */
    public static final int COLUMN4 = 4;

    /**
     * Denotes by how many columns a UI element should take, allowing easy readability for GridLayout
     * implementations.
     */
    public static final int COLUMN5 = 5;

    /**
     * Denotes by how many columns a UI element should take, allowing easy readability for GridLayout
     * implementations.
     */
    public static final int COLUMN6 = 6;

    /**
     * Denotes by how many columns a UI element should take, allowing easy readability for GridLayout
     * implementations.
     */
    public static final int COLUMN7 = 7;

    /**
     * The height of a vertically small font
     */
    private static final int SMALLFONTHEIGHT_MAC = 9;

    /**
     * The height of a vertically small font
     */
    private static final int SMALLFONTHEIGHT_WIN = 7;

    /**
     * The height of a vertically small font
     */
    public static final int SMALLFONTHEIGHT = SystemProperties.isMac() ? SMALLFONTHEIGHT_MAC : SMALLFONTHEIGHT_WIN;

    /**
     * An icon of size 16x16
     */
    public static final int ICONSIZE_16 = 16;

    /**
     * An icon of size 24x24
     */
    public static final int ICONSIZE_24 = 24;

    /**
     * An icon of size 32x32
     */
    public static final int ICONSIZE_32 = 32;

    /**
     * An icon of size 64x64
     */
    public static final int ICONSIZE_64 = 64;

    /**
     * Size used for the large icons
     */
    public static final int ICONSIZE_250 = 64;

    /**
     * The key mask associated with main accelerators
     */
    private static final int CTRL_KEY = SystemProperties.isMac() ? SWT.COMMAND : SWT.CTRL;

    /**
     * No accelerator
     */
    public static final int ACCEL_NONE = 0;

    /**
     * Delete key accelerator
     */
    public static final int ACCEL_DEL = SystemProperties.isMac() ? 0x08 : SWT.DEL;

    /**
     * Do Refresh key accelerator
     */
    public static final int ACCEL_REFRESH = SystemProperties.isMac() ? CTRL_KEY + 'R' : SWT.F5;

    /**
     * Do help key accelerator
     */
    public static final int ACCEL_HELP = SystemProperties.isMac() ? CTRL_KEY + 63 : SWT.F1;

    /**
     * Do rename accelerator
     */
    public static final int ACCEL_RENAME = SWT.F2;

    /**
     * Do select all key accelerator
     */
    public static final int ACCEL_SELECTALL = CTRL_KEY + 'A';

    /**
     * New collection key accelerator
     */
    public static final int ACCEL_NEW = CTRL_KEY + 'N';

    /**
     * Open collection key accelerator
     */
    public static final int ACCEL_OPEN = CTRL_KEY + 'O';

    /**
     * Save collection key accelerator
     */
    public static final int ACCEL_SAVE = CTRL_KEY + 'S';

    /**
     * Exit application key accelerator
     */
    public static final int ACCEL_EXIT = CTRL_KEY + 'X';

    /**
     * Undo key accelerator
     */
    public static final int ACCEL_UNDO = CTRL_KEY + 'Z';

    /**
     * Redo key accelerator -- on the Mac this is the undo accelerator with SWT.SHIFT added
     */
    public static final int ACCEL_REDO = SystemProperties.isMac() ? SWT.SHIFT + ACCEL_UNDO : CTRL_KEY + 'Y';

    /**
     * Do copy key accelerator
     */
    public static final int ACCEL_COPY = CTRL_KEY + 'C';

    /**
     * Do paste key accelerator
     */
    public static final int ACCEL_PASTE = CTRL_KEY + 'V';

    /**
     * Search key accelerator
     */
    public static final int ACCEL_SEARCH = CTRL_KEY + 'F';

    /**
     * DEVMAN key accelerator
     */
    public static final int ACCEL_DEVMAN = CTRL_KEY + 'D';

    /**
     * PASMAN key accelerator
     */
    public static final int ACCEL_PASMAN = CTRL_KEY + 'P';

    /**
     * Add POD dialog key accelerator
     */
    public static final int ACCEL_ADDPOD = CTRL_KEY + 'T';

    /**
     * POD directory dialog key accelerator
     */
    public static final int ACCEL_PODDIR = CTRL_KEY + 'I';

    /**
     * Accelerators for selecting collections whose key accelerator combines CTRL KEY + number
     */
    private static final int[] ACCELS_NUMBER_WIN = new int[] {
        CTRL_KEY + '1', CTRL_KEY + '2', CTRL_KEY + '3', CTRL_KEY + '4', CTRL_KEY + '5', CTRL_KEY + '6', CTRL_KEY + '7',
        CTRL_KEY + '8', CTRL_KEY + '9', CTRL_KEY + '0', };

    /**
     * The mask for the ALT command key on the Mac
     */
    private static final int ALT_CMD_KEY = SWT.ALT | SWT.COMMAND;

    /**
     * Accelerators for selecting collections whose key accelerator combines the Mac-equivalent of ALT + number
     */
    private static final int[] ACCELS_NUMBER_MAC = new int[] {
        ALT_CMD_KEY + '1', ALT_CMD_KEY + '2', ALT_CMD_KEY + '3', ALT_CMD_KEY + '4', ALT_CMD_KEY + '5',
        ALT_CMD_KEY + '6', ALT_CMD_KEY + '7', ALT_CMD_KEY + '8', ALT_CMD_KEY + '9', ALT_CMD_KEY + '0', };

    /**
     * The main accelerator array to use
     */
    public static final int[] ACCELS_NUMBER = SystemProperties.isMac() ? ACCELS_NUMBER_MAC : ACCELS_NUMBER_WIN;
}

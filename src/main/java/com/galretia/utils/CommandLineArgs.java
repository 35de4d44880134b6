/*
 * Collects a command and its arguments as list elements and starts them as a native process
 * through Runtime.exec. The constructor puts the command first and, on Mac, flags a .app bundle to
 * be launched through open. exec then either passes the elements unchanged as an array or wraps
 * them as cmd /C on Windows or open -a on Mac. getCmdAsText quotes and escapes every element into
 * one string, which the Windows wrapping, toString and print use.
 */
package com.galretia.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Class used to build command line for native call
 */
public final class CommandLineArgs extends Vector<String> {

    private static final long serialVersionUID = -7245794181241832184L;

    /**
     * When true on Windows or Mac, exec wraps the command instead of passing the elements
     * directly; on other systems exec ignores it.
     */
    private boolean useCmd = false;
    private boolean utf8Encode = false;
    private File currentDir = null;

    public CommandLineArgs(String cmd) {
        super();
        // A null or empty command adds nothing, leaving the list empty.
        if (cmd != null && cmd.length() > 0) {
            add(cmd);
            if (SystemProperties.isMac() && cmd.toLowerCase().endsWith(".app")) {
                useCmd = true;
            }

        }
    }

    public CommandLineArgs appendArg(String arg) {
        if (arg != null && arg.length() > 0) {
            add(arg);
        }
        return this;
    }

    public CommandLineArgs appendArg(String argName, String argValue) {
        if (argName != null && argName.length() > 0) {
            add(argName);
            // Only the name is checked, so a null or empty value is still added after a valid
            // name.
            add(argValue);
        }
        return this;
    }

    public CommandLineArgs appendStringAsArgs(String stringArgs) {
        if (stringArgs != null && stringArgs.length() > 0) {
            // Splitting on single spaces leaves empty tokens for repeated spaces, which are
            // skipped; e.g. '-a  -b' adds -a and -b. Values in quotes that contain spaces are
            // split too.
            String[] args = stringArgs.split(" ");
            for (int i = 0; i < args.length; ++i) {
                if (args[i] != null && args[i].length() > 0) {
                    add(args[i]);
                }
            }
        }
        return this;
    }

    public Process exec() throws IOException {
        String[] commandsArray = null;
        if (!useCmd || !(SystemProperties.isWindows() || SystemProperties.isMac())) {
            commandsArray = new String[size()];
            int i = 0;
            for (String arg : this) {
                if (utf8Encode) {
                    arg = encodeToUtf8(arg);
                }
                commandsArray[i++] = arg;
            }
        }
        else {
            // on Windows => cmd /c "command line"
            // on Mac => open -a "command line"
            if (SystemProperties.isWindows()) {
                commandsArray = new String[3]; // args are CMDLine line all in one string
                commandsArray[0] = "cmd";
                commandsArray[1] = "/C";
                // Everything goes into one argument, e.g. elements x.exe and a"b give the third
                // argument ""x.exe" "a\"b"".
                commandsArray[2] = "\"" + getCmdAsText() + "\"";
            }
            else if (SystemProperties.isMac()) {
                // The elements follow open -a unquoted, so the first one names the application and
                // the rest are its arguments.
                commandsArray = new String[2 + size()]; // args are application + arguments
                commandsArray[0] = "open";
                commandsArray[1] = "-a";
                int i = 2;
                for (String arg : this) {
                    if (utf8Encode) {
                        arg = encodeToUtf8(arg);
                    }
                    commandsArray[i++] = arg;
                }
            }
        }
        // Without a directory set through setCurrentDirectory, the process inherits the current
        // working directory.
        if (currentDir == null) {
            return Runtime.getRuntime().exec(commandsArray);
        }
        return Runtime.getRuntime().exec(commandsArray, null, currentDir);
    }

    private String getCmdAsText() throws UnsupportedEncodingException {
        String cmd = "";
        // Windows wraps each element in double quotes and Mac in single quotes, with embedded
        // quotes of that kind backslash-escaped; other systems use double quotes with no escaping.
        int quoteChar = '\"';
        if (SystemProperties.isMac()) {
            quoteChar = '\'';
        }
        for (int i = 0; i < size(); ++i) {
            String argString = elementAt(i);
            if (SystemProperties.isWindows() || SystemProperties.isVista()) {
                argString = argString.replace("\"", "\\\""); // escape quote
            }
            else if (SystemProperties.isMac()) {
                argString = argString.replace("'", "\\'"); // escape quote
            }
            if (utf8Encode) {
                argString = encodeToUtf8(argString);
            }
            cmd += (char) quoteChar + argString + (char) quoteChar + " ";
        }
        // trim drops the space after the last element; an empty list yields an empty string.
        return cmd.trim();
    }

    public void print() {
        MessageStack.getInstance().addText(toString());
    }

    @Override
    public String toString() {
        try {
            if (useCmd) {
                // With useCmd the text is shown in the cmd /C form on any system.
                return "\"cmd\" \"/C\" \"" + getCmdAsText() + "\"";
            }
            return getCmdAsText();
        }
        catch (UnsupportedEncodingException e) {
            // should not occur
            return null;
        }
    }

    private String encodeToUtf8(String argString) throws UnsupportedEncodingException {
        // Encodes to UTF-8 bytes, then builds the String from those bytes with the platform
        // default charset.
        byte[] bytes = argString.getBytes("UTF-8");
        return new String(bytes);
    }

    public boolean isUseCmd() {
        return useCmd;
    }

    public void setUseCmd(boolean useCmd) {
        this.useCmd = useCmd;
    }

    public boolean isUtf8Encode() {
        return utf8Encode;
    }

    public void setUtf8Encode(boolean utf8) {
        this.utf8Encode = utf8;
    }

    /**
     * A missing folder clears any earlier directory and returns false, so exec falls back to the
     * inherited working directory.
     */
    public boolean setCurrentDirectory(String dirPath) {
        if (FileHelper.folderExist(dirPath)) {
            currentDir = new File(dirPath);
            return true;
        }
        currentDir = null;
        return false;
    }
}

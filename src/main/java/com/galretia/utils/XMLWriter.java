package com.galretia.utils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * XMLWriter tool, write a DOM XML document to a give localisation.
 */
public class XMLWriter
{
    /** Object where we stock the XML DOM elements. */
    private Document document;

    /**
     * Getter
     * 
     * @return a W3C XML Doc
     */
    public final Document getDocument()
    {
        return document;
    }

    /**
     * Setter
     * 
     * @param docW3C the document to be write
     */
    public final void setDocument(final Document docW3C)
    {
        this.document = docW3C;
    }

    /**
     * Write the DOM to an XML file.
     * 
     * @param fileToOutPut the string describing the target absolute file path
     * @return true if the write was successfull, false otherwise
     */
    public final boolean writeDoc(final String fileToOutPut)
    {
        // A true result only means the file was opened, written through and closed without an
        // IOException. Transform errors are logged inside writeXMLDocument and never reach this
        // method. FileOutputStream creates or truncates the target path.
        OutputStream outStr = null;
        OutputStream outBuff = null;
        try
        {
            // Create the outPut stream
            outStr = new FileOutputStream(fileToOutPut);
            // Buffering this stream
            outBuff = new BufferedOutputStream(outStr);
            // write document
            XMLHelper.writeXMLDocument(document, outBuff);
            // Closing outBuff also closes outStr, so the flush and close that follow act on an
            // already closed file stream.
            outBuff.flush();
            outBuff.close();
            outStr.flush();
            outStr.close();
            return true;
        }
        catch (FileNotFoundException e)
        {
            MessageInfo m =
                    new MessageInfo(2,
                                    "ERR-DD-FIL001",
                                    "$err.CantOpenFile",
                                    fileToOutPut); //$NON-NLS-1$
            m.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(m);
        }
        catch (IOException e)
        {
            MessageInfo m =
                    new MessageInfo(2,
                                    "ERR-DD-XML002",
                                    "$err.ProblemSavingXML",
                                    fileToOutPut); //$NON-NLS-1$
            m.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(m);
        }

        return false;
    }
}

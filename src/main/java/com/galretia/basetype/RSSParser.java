/*
 * Contract for reading a saved feed file into a channel.
 */
package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;

import java.io.File;

public interface RSSParser {

	public void parse(File f, String cacheFileName) throws ExceptionCantLoadFlowHistory;

}

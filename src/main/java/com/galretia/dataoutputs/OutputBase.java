package com.galretia.dataoutputs;

import com.galretia.engine.PluginBase;
import com.galretia.interfaces.PluginType;

/**
 * Base class for all output/transform plugins.
 */
public abstract class OutputBase extends PluginBase {

	/**
	 * Final, so every subclass reports itself as an output plugin.
	 */
	public final PluginType getInterfaceType() {
		return PluginType.OutputPlugin;
	}
}

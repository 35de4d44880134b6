/*
 * The three plugin kinds, as reported by IPluginInterface.getInterfaceType.
 */
package com.galretia.interfaces;

public enum PluginType {
	DataSourcePlugin,
	TransformerPlugin,
	OutputPlugin
}

/*
 * Declares a single configure operation plus a shared int constant.
 */
package com.galretia.configuration;

public interface IConfigurator {
	static final int SMALLCODELENGTH = 4;
	public abstract void configure ( );
}

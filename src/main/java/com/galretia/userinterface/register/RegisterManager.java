package com.galretia.userinterface.register;

import com.galretia.userinterface.interfaces.IRegisterManager;

/**
 * Manager of register parameters. Is a singleton
 */
public final class RegisterManager extends AbstractRegisterManager implements IRegisterManager {
	/**
	 * Register Manager
	 */
	private static IRegisterManager theInstance = null;

	/** Private constructor */
	private RegisterManager() {
	}

	/** @return singleton instance */
	public static synchronized IRegisterManager getInstance() {
		// Created lazily, once. The method is synchronized, so concurrent first calls still share
		// a single instance.
		if (theInstance == null) {
			theInstance = new RegisterManager();
		}
		return theInstance;
	}
}

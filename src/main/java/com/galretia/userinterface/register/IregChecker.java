package com.galretia.userinterface.register;

import com.galretia.persistentmodel.UserInfo;

/**
 * Interface for check plugin on UserInfo
 */
public interface IregChecker {
	/**
	 * This method is called when a UserInfo is about to be validated. Plugin can modify the object.
	 * 
	 * @return true if check OK
	 * 
	 */
	boolean check(UserInfo info, String errorMessage);
}

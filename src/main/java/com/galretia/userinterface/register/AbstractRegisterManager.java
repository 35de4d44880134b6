package com.galretia.userinterface.register;

import com.galretia.persistentmodel.UserInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Manager of register parameters
 */
public abstract class AbstractRegisterManager {
	/** Register Types */
	public static final int REG_FREE = 0, REG_BUY = 1;

	/** Store User Info of registration */
	protected int regType = REG_FREE;
	/**
	 * Marshalled user info as a query string. Null or empty means nothing has been stored yet.
	 */
	protected String userInfo = null;

	/**
	 * Indicate if user has been registered ==> a userId is present
	 */
	public boolean isUserRegistered() {
		// Missing or empty info counts as unregistered without parsing. A parsed record counts as
		// registered only when it has an id.
		if ((userInfo == null) || (userInfo.length() <= 0)) {
			return false;
		}
		UserInfo user = UserInfo.newFromQueryString(userInfo);
		return (user.getId() != null);
	}

	/**
	 * Indicate if the user registration is valid, always true when no registration is required
	 */
	public boolean isUserRegisteredActive() {
		// When registration is not required, every user counts as active, even with no stored user
		// info.
		if (!SystemProperties.getInstance().isRegisterRequired()) {
			return true;
		}
		if ((userInfo == null) || (userInfo.length() <= 0)) {
			return false;
		}
		UserInfo user = UserInfo.newFromQueryString(userInfo);
		return user.isValidRegistration();
	}

	/* Instanciate a new Register workflow */
	public RegisterWorkflow newRegisterWorkflow() {
		// The "RegWorkflowClass" property names a RegisterWorkflow class with a public no-argument
		// constructor. An unset or empty property falls back to RegisterWorkflowGeneric.
		String className = SystemProperties.getInstance().getCustomProperty("RegWorkflowClass");
		Class<?> regWFClass;
		RegisterWorkflow regWF = null;
		if ((className != null) && (className.length() > 0)) {
			try {
				regWFClass = Class.forName(className);
				regWF = (RegisterWorkflow) regWFClass.newInstance();
			} catch (ClassNotFoundException e) {
			} catch (IllegalArgumentException e) {
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (SecurityException e) {
			}
			// If the named class cannot be loaded or instantiated, regWF stays null and the
			// process exits with status -1, so this method never returns null.
			if (regWF == null) {
				System.err.println("Could not open register workflow.");
				System.exit(-1);
			}
		} else {
			regWF = new RegisterWorkflowGeneric();
		}

		return regWF;
	}

	/* Get the registration checker provided by the custom Register workflow class */
	public IregChecker getRegChecker() {
		// The same class must expose a public static no-argument getRegChecker, because it is
		// invoked with a null target. Reflective failures are recorded on the MessageStack and
		// yield null. An unset property also yields null.
		String className = SystemProperties.getInstance().getCustomProperty("RegWorkflowClass");

		if ((className != null) && (className.length() > 0)) {
			try {
				Class<?> regWFClass = Class.forName(className);
				Method method = regWFClass.getMethod("getRegChecker", (Class<?>[]) null);
				IregChecker checker = (IregChecker) method.invoke(null, (Object[]) null);
				return checker;
			} catch (ClassNotFoundException e) {
				MessageStack.getInstance().addException(e);
				return null;
			} catch (SecurityException e) {
				MessageStack.getInstance().addException(e);
				return null;
			} catch (NoSuchMethodException e) {
				MessageStack.getInstance().addException(e);
				return null;
			} catch (IllegalArgumentException e) {
				MessageStack.getInstance().addException(e);
				return null;
			} catch (IllegalAccessException e) {
				MessageStack.getInstance().addException(e);
				return null;
			} catch (InvocationTargetException e) {
				MessageStack.getInstance().addException(e);
				return null;
			}
		} else {
			return null;
		}
	}

	/** @return a string marshalling of user information */
	public String getUserInfo() {
		return userInfo;
	}

	/**
	 * Set the user info.
	 * 
	 * @param userInfo
	 */
	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * 
	 * Set the user info and save to properties.
	 * 
	 * @param userInfo
	 */
	public void applyUserInfo(String userInfo) {
		this.userInfo = userInfo;
		// Unlike setUserInfo, this also triggers a save of the system properties.
		SystemProperties.getInstance().save();
	}

	public int getRegType() {
		return regType;
	}

	/**
	 * Expected to be REG_FREE or REG_BUY. The value is not range-checked.
	 */
	public void setRegType(int regType) {
		this.regType = regType;
	}
}

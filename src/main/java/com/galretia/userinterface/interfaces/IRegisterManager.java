package com.galretia.userinterface.interfaces;

import com.galretia.userinterface.register.IregChecker;
import com.galretia.userinterface.register.RegisterWorkflow;

public interface IRegisterManager {
	RegisterWorkflow  newRegisterWorkflow();
	
	IregChecker getRegChecker();
	
	String getUserInfo();

	void setUserInfo(String userInfo);

	void applyUserInfo(String userInfo);
	
	boolean isUserRegistered();
	
	boolean isUserRegisteredActive();

	int getRegType();
	
	void setRegType(int regType);
}

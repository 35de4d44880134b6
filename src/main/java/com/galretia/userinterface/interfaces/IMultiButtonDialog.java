package com.galretia.userinterface.interfaces;

public interface IMultiButtonDialog {

	void allowForward();

	void forbiddenForward();

	void allowBackward();

	void forbiddenBackward();
	
	void allowCancel();

	void forbiddenCancel();
	
	void allowTerminate();

	void forbiddenTerminate();

}

package com.galretia.userinterface.interfaces;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public interface IDeviceSummary {

	void createUI(Composite parent);

	void redrawSummary();

    void redrawSummary(String argError);

	void updateSummary();

	void changeLanguage();

    Composite getGroupSummary();

	void createEjectButton(Composite parent, int index);
	
	void createFirmwareUpgradeButton(Composite parent, int index);
	
	Composite getDlnaComp();
	
	Button getEjectButton();
	
	Button getFirmwareUpgradeButton();
	
	Composite getSpaceComp();
	
	void showEphemerideVersionLabel();
	
	void showRadarVersionLabel();

	void showSerialNumberLabel();

	void hideSerialNumberLabel();

	void hideEphemerideVersionLabel();

	void hideRadarVersionLabel();

	void updateEphemerideVersion(String version);

	void updateFirmwareVersion(String version);

	void updateOSVersion(String version);

	void updateMapVersion(String version);

	void updateRadarVersion(String version);

	void updateSerialNumber(String serialNumber);

	boolean warnStopDLNAServer();
	
	void stopDLNAServer();

}

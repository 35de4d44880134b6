package com.galretia.userinterface.models;

import com.galretia.engine.DDDocument;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for wallet only properties
 * 
 */
public final class WalletProperties extends BaseProperties {

	/**
	 * Device id read from the wallet document (deprecated field)
	 */
	@Deprecated
	private String deviceId;

	@Deprecated
	public String getDeviceId() {
		// Null unless a document has been loaded with updateProperties.
		return deviceId;
	}

	/**
	 * @see com.galretia.userinterface.models.BaseProperties#getIcon32Name()
	 */
	@Override
	public String getIcon32Name() {
		return "32-wallet.png";
	}

	/**
	 * @see com.galretia.userinterface.models.BaseProperties#getIcon16Name()
	 */
	@Override
	public String getIcon16Name() {
		return "16-wallet.png";
	}

	@Override
	public Date getDate() {
		// A wallet has no date of its own, so this always returns null and WalletModel.getDate
		// does too.
		return null;
	}

	/**
	 * save the wallet properties into wallet file
	 * 
	 * @see com.galretia.userinterface.models.BaseProperties#saveToWalletXML(org.w3c.dom.Document,
	 *      org.w3c.dom.Element)
	 */
	@Override
	public void saveToWalletXML(Document doc, Element ele) {
		// Only the duration and schedule are written; name and uid are written by WalletModel as
		// attributes.
		saveDurationSchedule(doc, ele);
	}

	/**
	 * @param docflow
	 *            document to read the wallet properties from
	 */
	public void updateProperties(DDDocument docflow) {
		setName(docflow.getName());
		deviceId = docflow.getDeviceId();
		setScheduleList(docflow.getSchedules());
		setLastSyncDate(docflow.getLastSyncDate());
		setDuration(docflow.getDuration());
		// WalletModel reads the unique id right after this call to rebuild its wallet id.
		setUniqueId(docflow.getUniqueId());
	}

}

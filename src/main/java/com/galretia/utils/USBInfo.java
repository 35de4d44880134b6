/*
 * Pairs a USBId with an optional manufacturer and product name, and converts this data to and from
 * an underscore-joined description string. toString writes vid, pid, manufacturer and product in
 * that order. The String constructor splits on "_" and reads the segments at the IDX_ positions,
 * so the two must keep the same order. The vid, pid and validity accessors required by
 * IDeviceHardwareId delegate to the held USBId.
 */
package com.galretia.utils;

import com.galretia.interfaces.IDeviceHardwareId;

public final class USBInfo implements IDeviceHardwareId{
	
	private static final int IDX_VID = 0;
	private static final int IDX_PID = 1;
	private static final int IDX_MANUFACTURER = 2;
	private static final int IDX_PRODUCT = 3;
	
	private static final int HEXABASE=16;
	
	
	private USBId usbID;
	private String sManufacturer;
	private String sProduct;
	
	public USBInfo() {
		usbID=new USBId();
	}
	
	public USBInfo(USBInfo usbinfo) {
		usbID=new USBId(usbinfo.usbID);
		this.sManufacturer=usbinfo.sManufacturer;
		this.sProduct=usbinfo.sProduct;
	}

	public USBInfo(int vID,int pID,String manufacturer,String product) {
		usbID=new USBId(vID,pID);
		this.sManufacturer=manufacturer;
		this.sProduct=product;
	}
	
	@Override
	public USBInfo clone() {
		return new USBInfo(usbID.getVid(), usbID.getPid(),sManufacturer, sProduct);
	}
	
	/**
	 * This overloads Object.equals rather than overriding it. A name is compared only when this
	 * object has one: a null name here matches anything in the other object. A name here against
	 * null there fails, and otherwise case is ignored.
	 */
	public boolean equals(USBInfo usbinfo) {
		boolean result = this.getUSBid().equals(usbinfo.getUSBid());
		
		if(sManufacturer != null) {
			if (usbinfo.sManufacturer == null) {
				result &= false;
			} else {
				result &= usbinfo.sManufacturer.equalsIgnoreCase(sManufacturer);
			}
		}
		if(sProduct != null) {
			if (usbinfo.sProduct == null) {
				result &= false;
			} else {
				result &= usbinfo.sProduct.equalsIgnoreCase(sProduct);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		if(this.isValid()) {
			String sS = usbID.toString();
			if(sManufacturer != null) {
				sS += "_" + sManufacturer;
			}
			if(sProduct != null) {
				sS += "_" + sProduct;
			}
			return sS;
		} else {
			return "";
		}
	}

	/**
	 * An optional 0x or 0X prefix is stripped before trimming. Null, empty or non-hex input
	 * returns -1; for example, "0x1a" gives 26.
	 */
	private int parseHex(String hexa) {
		if(hexa==null||hexa.length()<=0) return -1;
		String sNumber=hexa;
		if(sNumber.startsWith("0x")||sNumber.startsWith("0X")) {
			sNumber=sNumber.substring(2,sNumber.length());
		}
		sNumber=sNumber.trim();
		int result;
		try {
			result=Integer.parseInt(sNumber,HEXABASE);
		} catch (NumberFormatException e) {
			result=-1;
		}
		return result;	
	}
	
	/**
	 * For example, "0x4b_0x10_Maker_Model" gives vid 75, pid 16, manufacturer "Maker" and product
	 * "Model". A null or empty string keeps the default invalid id.
	 */
	public USBInfo(String deviceDescription) {
		int vID=-1,pID=-1;
		usbID=new USBId();
		if(deviceDescription==null||deviceDescription.length()<=0) {
			return;
		} else {
			String[] sSegments=deviceDescription.split("_");
			if (sSegments.length<1) {
				return;
			}
			vID=parseHex(sSegments[IDX_VID]);
			pID=sSegments.length>IDX_PID ? parseHex(sSegments[IDX_PID]) : -1;
			if (sSegments.length>IDX_MANUFACTURER) {
				sManufacturer=sSegments[IDX_MANUFACTURER];
				if (sSegments.length>IDX_PRODUCT) {
					sProduct=sSegments[IDX_PRODUCT];
				}
			}
			// Partial ids are not kept: if either number fails to parse, both become -1 so isValid
			// is false. Any names that were read are still stored.
			if(vID==-1||pID==-1) {
				// If either failed, mark both as invalid
				vID=-1;
				pID=-1;
			}
		}
		usbID=new USBId(vID,pID);
		return;
	}

	
	@Override
	public int getVid() {
		return usbID.getVid();
	}

	@Override
	public int getPid() {
		return usbID.getPid();
	}

	@Override
	public boolean isValid() {
		return usbID.isValid();
	}
	
	/**
	 * @return the usbID
	 */
	public USBId getUSBid() {
		return usbID;
	}
	
	/**
	 * @return the sManufacturer
	 */
	public String getManufacturer() {
		return sManufacturer;
	}

	/**
	 * @return the sProduct
	 */
	public String getProduct() {
		return sProduct;
	}

}

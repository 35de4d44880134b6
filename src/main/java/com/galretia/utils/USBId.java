/*
 * Identifies a USB device by its vendor id and product id, where -1 in either marks an unset id.
 * Equality, hashing and ordering use only these two numbers, with the vendor id compared first.
 */
package com.galretia.utils;

public final class USBId implements Comparable<USBId> {
	private int vid;
	private int pid;
	
	private static final int HEXABASE=16;
	private static final int HASHMULT=65536;

	public USBId() {
		vid=-1;
		pid=-1;
	}
	
	public USBId(USBId usbid) {
		vid=usbid.vid;
		pid=usbid.pid;
	}
	
	public USBId(int vendorId,int productId) {
		vid=vendorId;
		pid=productId;
	}
	
	@Override
	public int hashCode() {
		// The vendor id is scaled by 65536 so that product ids below 65536 never collide; for
		// example, vid 1 and pid 2 hash to 65538.
		return vid * HASHMULT + pid;
	}
	
	@Override
	public String toString() {
		if(this.isValid()) {
			// Hex digits are written without padding, so vid 75 and pid 16 give "0x4b_0x10", which
			// USBInfo's string constructor parses back.
			return "0x" + Integer.toString(vid,HEXABASE) + "_0x"
					+ Integer.toString(pid,HEXABASE);
		} else {
			return "";
		}		
	}
	
	/**
	 * @return the vID
	 */
	public int getVid() {
		return vid;
	}

	/**
	 * @return the pID
	 */
	public int getPid() {
		return pid;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj == null) || (obj.getClass() != this.getClass()))
			return false;
		// object must be a USBId at this point
		USBId test = (USBId) obj;
		return (vid == test.vid && pid == test.pid);
	}
	
	public boolean isValid() {
		return vid > -1 && pid > -1;
	}
	
	@Override
	public int compareTo(USBId id2) {
		if (vid != id2.vid) {
			return vid-id2.vid;
		}
		if (pid != id2.pid) {
			return pid-id2.pid;
		}
		return 0;
		
	}
}

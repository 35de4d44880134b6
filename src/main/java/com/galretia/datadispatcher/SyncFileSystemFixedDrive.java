package com.galretia.datadispatcher;

/**
 * SyncFileSystemFixedDrive is the protocol to write files on a fixed drive
 */
public final class SyncFileSystemFixedDrive extends SyncFileSystem implements ISynchronizer{

	/**
	 * Carrier verification: this implementation must always answer "FILESYS_FIXEDDRIVE"
	 */
	@Override
	protected String getCurrentTransport(){
		return "FILESYS_FIXEDDRIVE";
	}

	@Override
	public int getDriveTypeToSearch() {
		return 12;
	}

}

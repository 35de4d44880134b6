/*
 * Represents one object on a device reached through MTPLib, identified by the integer id the
 * library hands out, and exposes it through the IFile interface. set fills in the metadata. Each
 * device operation here (list, delete, rename, move, copy, create folder) is passed to MTPLib with
 * that id. Move and copy treat a returned id below 0 as failure. Move points this same object at
 * the new id, while copy builds a fresh MTPFile with the source's name, size and kind but no date.
 */
package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DateHelper;
import com.galretia.utils.MTPLib;

import java.text.ParseException;
import java.util.Date;

public final class MTPFile implements IFile{
	private String name = "";
	private long size = 0;
	/**
	 * Stays null when set receives no date or one that cannot be parsed, so lastModified can
	 * return null.
	 */
	private Date date = null;
	private boolean directory = false;
	/**
	 * Handle passed to every MTPLib call; move replaces it with the id the library returns for the
	 * new location.
	 */
	private int id;
	
	/**
	 * The date is parsed as ISO 8601. A parse failure prints the trace and leaves the date null
	 * instead of aborting, because the other fields are already assigned by then.
	 */
	public void set(String name, long size, String date, boolean directory, int id){
		this.name = name;
		this.size = size;
		this.directory = directory;
		this.id = id;
		if(date != null)
			try {
				this.date = DateHelper.parseISO8601(date);
			} catch (ParseException e) {
				e.printStackTrace();
				this.date = null;
			}
		else
			this.date = null;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean getDirectory() {
		return directory;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int newId){
		id = newId;
	}
	
	@Override
	public String getAbsolutePath() {
		return null;
	}

	@Override
	public void setHiddenPaths(String[] hiddenPaths) {
	}

	@Override
	public boolean delete(AbstractFilesTask task) {
		return MTPLib.deleteFile(id,task);
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public Date lastModified() {
		return date;
	}

	@Override
	public long length() {
		return size;
	}

	@Override
	public MTPFile[] listFiles() {
		return listFiles(false);
	}

	@Override
	public MTPFile[] listFiles(boolean isDesktopVision) {
		return MTPLib.listFiles(id);
	}
	
	@Override
	public IFile[] listFolders() {
		return MTPLib.listFolders(id);
	}
	
	@Override
	public IFile[] listOnlyFiles() {
		return MTPLib.listFilesOnly(id);
	}

	@Override
	public boolean rename(String newName) {
		// The cached name changes only after the device confirms the rename, so a failed call
		// leaves this object as it was.
		if(MTPLib.renameFile(id, newName)){
			name = newName;
			return true;
		}
		return false;
	}
	
	@Override
	public IFile move(IFile destination, AbstractFilesTask parent) {
		// The destination is cast to MTPFile for the library call, so any other IFile type throws
		// ClassCastException; -1 stays as the failure value if neither branch succeeds.
		int newLocationId = -1;
		if(isDirectory())
			newLocationId = MTPLib.moveFolder(this, (MTPFile)destination, parent);
		else
			newLocationId = MTPLib.moveFile(this, (MTPFile)destination, parent);
		
		// On success the same object is returned, now pointing at the id of its new location
		// rather than the old one.
		if(newLocationId > -1){
			this.setId(newLocationId);
			return this;
		}
		return null;
	}
	
	@Override
	public IFile copy(IFile destination, AbstractFilesTask parent) {
		int newLocationId = -1;
		if(isDirectory())
			newLocationId = MTPLib.copyFolder(this,(MTPFile)destination,false,parent);
		else
			newLocationId = MTPLib.copyFile(this,(MTPFile)destination,parent);
		if (newLocationId > -1){
			// The copy gets a null date, so its lastModified reports nothing until set is called
			// again with a date.
			MTPFile newItem = new MTPFile();
			newItem.set(this.getName(), this.length(), null, this.isDirectory(), newLocationId);
			return newItem;
		}
		return null;
	}
	
	public IFile copy(IFile ifd, ProgressIndicator pi, boolean skipExisting) {
		int newLocationId = -1;
		if(isDirectory())
			newLocationId = MTPLib.copyFolder(this,(MTPFile)ifd,false,null);
		else
			newLocationId = MTPLib.copyFile(this,(MTPFile)ifd,null);
		if (newLocationId > -1){
			MTPFile newItem = new MTPFile();
			newItem.set(this.getName(), this.length(), null, this.isDirectory(), newLocationId);
			return newItem;
		}
		return null;
	}
	
	public IFile copy(IFile destination, boolean skipExistingFiles,ProgressIndicator progressIndicator, boolean available) {
		return copy(destination,progressIndicator,available);
	}
	
	public IFile copy(IFile ifd, ProgressIndicator pi, boolean skipExisting, boolean skipCopyAttributes) {
		return copy(ifd, pi, skipExisting);	
	}
	
	public IFile copy(IFile destination, boolean skipExistingFiles,ProgressIndicator progressIndicator, boolean available,boolean everQuotaInfoIsAvailable) {
		return copy(destination,progressIndicator,available);
	}
	
	public IFile createNewFolder(String name) {
		int folderId = MTPLib.createNewFolder(name, this.getId());
		if(folderId > 1){
			// The new folder is described locally with size 0 and the directory flag set, without
			// reading anything back from the device.
			MTPFile mtpNewFolder = new MTPFile();
			mtpNewFolder.set(name,0,null,true,folderId);
			return mtpNewFolder;
		}
		return null;
	}
}

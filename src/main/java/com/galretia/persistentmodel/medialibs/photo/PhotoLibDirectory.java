/*
 * Holds the photo library definition, stored in an XML file under the user configuration path and
 * read and written through PhotoLibDirLoader. The shared instance from getInstance loads
 * photolibdir.xml, or seeds default folders when that file is absent. The named constructor only
 * loads <name>.xml if it exists. Both constructors install a file filter that accepts visible
 * regular files with an image extension, and both clear the changed flag at the end.
 */
package com.galretia.persistentmodel.medialibs.photo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

/***********************************************************************
 * The directory definition containing the images.      
 * Must instanciate and load the definition.  
 * This is a singleton.
 ***********************************************************************/
public final class PhotoLibDirectory extends MediaLibDirectory
{
	/**
	 * Created lazily by getInstance; synchronizing that method keeps concurrent first calls from
	 * building two instances.
	 */
	private static PhotoLibDirectory theInstance = null;

	synchronized public static PhotoLibDirectory getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new PhotoLibDirectory();
		}
		return theInstance;
	}

	private PhotoLibDirectory()
	{
		super();

		final SystemProperties sys = SystemProperties.getInstance();
		// The config path is concatenated directly, so it must end with a separator for the file
		// to land inside that folder.
		setRepoPath(sys.getUserConfigPath() + "photolibdir" + ".xml");
		
		// Only the third argument is non-null; it carries the allowed image extensions.
		setMediaRefFactory(new MediaReferenceFactory(null, null, AllowedExtensions.getImage()));

		// check to know if loading or creating  ...
		if (FileHelper.fileExist(getRepoPath()))
		{
			final PhotoLibDirLoader repo = new PhotoLibDirLoader(getRepoPath(), this);
			repo.loadRepository();
			// An existing file marks the library defined even if that file lists no folders.
			setDefined(true);
		}
		else
		{
			// lib doesn't exist on disk, create default defaults
			if (sys.hasFeatureAddDefaultUserMediaFolders())
			{
				final java.io.File initialFolder = JNIUtils.getMyPicturesFolder();
				// Without a stored file, the library becomes defined only when the pictures folder
				// is found and addFolder reports success.
				if ( initialFolder != null && addFolder(initialFolder.getAbsolutePath(), true))
				{
					setDefined(true);
				}
			}
		}
		
		// This runs whether or not a file was loaded, so the documents folder and the Virtual
		// folder are passed to addFolder on every construction of the shared instance.
		if( SystemProperties.getInstance().hasFeatureDownload() || SystemProperties.getInstance().hasFeatureCdRip()  || SystemProperties.getInstance().hasFeatureCaptureAudio())
		{
			addFolder(sys.getUserDocumentsPath(), true);
		}
		
		// add virtual folder
		addFolder("Virtual", true);

		// Cleared after all folder additions, so the new instance starts out unchanged whatever
		// those calls did to the flag.
		setChanged(false);
		
		setMediaFilter(new java.io.FileFilter()
		{
			public boolean accept(final File thePathName)
			{
				if (!thePathName.isDirectory() && !thePathName.isHidden())
				{
					final String fileName = thePathName.getName().toLowerCase();
					// The extension is everything after the last dot of the lower-cased name:
					// "Beach.JPG" gives "jpg". A name with no dot makes lastIndexOf return -1, so
					// the whole name is tested.
					final String thePotentialExt = fileName.substring(fileName.lastIndexOf('.') + 1);
					if (AllowedExtensions.containsImage(thePotentialExt))
					{
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Constructor for a named repository
	 * @param theRepoName repo name
	 */
	public PhotoLibDirectory(final String theRepoName)
	{
		super();

		final SystemProperties sys = SystemProperties.getInstance();
		// Unlike the shared instance, this constructor adds no default, documents or Virtual
		// folder; a missing file leaves the library undefined and empty.
		setRepoPath(sys.getUserConfigPath() + theRepoName + ".xml");
		
		setMediaRefFactory(new MediaReferenceFactory(null, null, AllowedExtensions.getImage()));

		// check to know if loading or creating  ...
		if (FileHelper.fileExist(getRepoPath()))
		{
			final PhotoLibDirLoader repo = new PhotoLibDirLoader(getRepoPath(), this);
			repo.loadRepository();
			setDefined(true);
		}
		
		setChanged(false);
		
		setMediaFilter(new java.io.FileFilter()
		{
			public boolean accept(final File thePathName)
			{
				if (!thePathName.isDirectory() && !thePathName.isHidden())
				{
					final String fileName = thePathName.getName().toLowerCase();
					final String thePotentialExt = fileName.substring(fileName.lastIndexOf('.') + 1);
					if (AllowedExtensions.containsImage(thePotentialExt))
					{
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * only image medias (type 3) belong to this library
	 */
	protected boolean isRightType(final int theType)
	{
		if(theType == 3)
			return true;
		else
			return false;
	}

	/**
	 * @see com.galretia.persistentmodel.medialibs.MediaLibDirectory
	 */
	public void reload()
	{
		// Each call builds a fresh loader on the same repository path, and the changed flag is
		// cleared only after loading returns.
		final PhotoLibDirLoader repo = new PhotoLibDirLoader(getRepoPath(), this);
		repo.loadRepository();

		setChanged(false);
	}

	/**
	 * @see com.galretia.persistentmodel.medialibs.MediaLibDirectory
	 */
	public void save()
	{
		final PhotoLibDirLoader repo = new PhotoLibDirLoader(getRepoPath(), this);
		// The changed flag is cleared after saveRepository returns, so an exception thrown during
		// the write leaves it as it was.
		repo.saveRepository();

		setChanged(false);
	}

} // end of com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory

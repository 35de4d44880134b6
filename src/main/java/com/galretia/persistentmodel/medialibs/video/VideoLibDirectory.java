/*
 * Holds the video library definition, stored in an XML file under the user configuration path and
 * read and written through VideoLibDirLoader. When only the older medialibdir.xml exists, the
 * shared instance from getInstance first migrates it to videolibdir.xml. It then loads that file,
 * or seeds default folders when no file exists. The named constructor only loads <name>.xml if
 * present. Both constructors install a filter that accepts visible regular files with a video
 * extension, and both clear the changed flag at the end.
 */
package com.galretia.persistentmodel.medialibs.video;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

/***********************************************************************
 * The directory definition containing the videos.      
 * Must instanciate and load the definition.  
 * This is a singleton.
 ***********************************************************************/
public final class VideoLibDirectory extends MediaLibDirectory
{
	/**
	 * Created lazily by getInstance; the synchronized method keeps concurrent first calls from
	 * building two instances.
	 */
	private static VideoLibDirectory theInstance = null;

	synchronized public static VideoLibDirectory getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new VideoLibDirectory();
		}
		return theInstance;
	}

	private VideoLibDirectory()
	{
		super();

		final SystemProperties sys = SystemProperties.getInstance();
		setRepoPath(sys.getUserConfigPath() + "videolibdir" + ".xml");
		
		// Only the second argument is non-null; it carries the allowed video extensions.
		setMediaRefFactory(new MediaReferenceFactory(null, AllowedExtensions.getVideo(), null));

		// update the repository if old 
		if (!FileHelper.fileExist(getRepoPath()))
		{
			// check old format
			final String oldfileName = sys.getUserConfigPath() + "medialibdir" + ".xml";
			// Migration runs only when the new file is missing and the old one exists. It must
			// come before the existence check below, so a migrated file is loaded in the same
			// construction.
			if (FileHelper.fileExist(oldfileName))
			{
				migrateRepo(oldfileName, getRepoPath());
			}
		}

		
		// check to know if loading or creating  ...
		if (FileHelper.fileExist(getRepoPath()))
		{
			final VideoLibDirLoader repo = new VideoLibDirLoader(getRepoPath(), this);
			repo.loadRepository();
			setDefined(true);
		}
		else
		{
			// lib doesn't exist on disk, create default defaults
			if (sys.hasFeatureAddDefaultUserMediaFolders())
			{
				final java.io.File initialFolder = JNIUtils.getMyVideosFolder();
				// Without a stored file, the library becomes defined only when the videos folder
				// is found and addFolder succeeds.
				if ( initialFolder != null &&  addFolder(initialFolder.getAbsolutePath(), true))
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
					// For example, "Clip.MP4" gives "mp4". A name with no dot makes lastIndexOf
					// return -1, so the whole lower-cased name is tested as the extension.
					final String thePotentialExt = fileName.substring(fileName.lastIndexOf('.') + 1);
					if (AllowedExtensions.containsVideo(thePotentialExt))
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
	public VideoLibDirectory(final String theRepoName)
	{
		super();

		final SystemProperties sys = SystemProperties.getInstance();
		// This constructor performs no migration and adds no default, documents or Virtual folder;
		// a missing file leaves the library undefined and empty.
		setRepoPath(sys.getUserConfigPath() + theRepoName + ".xml");
		
		setMediaRefFactory(new MediaReferenceFactory(null, AllowedExtensions.getVideo(), null));

		// check to know if loading or creating  ...
		if (FileHelper.fileExist(getRepoPath()))
		{
			final VideoLibDirLoader repo = new VideoLibDirLoader(getRepoPath(), this);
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
					if (AllowedExtensions.containsVideo(thePotentialExt))
					{
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * only video medias (type 2) belong to this library
	 */
	protected boolean isRightType(final int theType)
	{
		if(theType == 2)
			return true;
		else
			return false;
	}
		
	/**
	 * @see com.galretia.persistentmodel.medialibs.MediaLibDirectory
	 */
	public final void reload()
	{
		// Each call builds a fresh loader on the same path, and the changed flag is cleared only
		// after loading returns.
		final VideoLibDirLoader repo = new VideoLibDirLoader(getRepoPath(), this);
		repo.loadRepository();

		setChanged(false);
	}

	/**
	 * @see com.galretia.persistentmodel.medialibs.MediaLibDirectory
	 */
	public final void save()
	{
		final VideoLibDirLoader repo = new VideoLibDirLoader(getRepoPath(), this);
		// The changed flag is cleared after saveRepository returns, so an exception thrown during
		// the write leaves it as it was.
		repo.saveRepository();

		setChanged(false);
	}

} // end of com.galretia.persistentmodel.medialibs.video.VideoLibDirectory

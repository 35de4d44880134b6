package com.galretia.userinterface.util;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.extapis.albumart.AlbumArtWSFactory;
import com.galretia.extapis.albumart.IAlbumArtWS;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.thumbnail.FFmpegThumbnailTool;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The Media art manager (Singleton)
 *
 * This class allows the retrieval of cover from various sources: internal, external etc..
 * Additionally, this class allows the resizing of the covers.
 *
 */
public final class AlbumArtManager {

    
    /**
     * LARGE only selects the size name passed to the web services.
     */
    public enum ALBUMARTSIZE {
        SMALL, MEDIUM, LARGE
    }


    private static AlbumArtManager mediaArtManagerInstance = null;
    private String sCachePath = "";				// Path to access the pictures 
	/**
	 * Holds one String instance per cache path being fetched; threads lock on that shared
	 * instance, not on their own equal copy.
	 */
	private Vector<String> vLocks = new Vector<String>();	// List of keys for critical images

	/**
	 * Constructor
	 * Performs the initialization via SystemProperties.getInstance ()
	 */
	private AlbumArtManager() {
		sCachePath = SystemProperties.getInstance().getDownloadCachePath()+"thumbnails" + File.separatorChar;

	}

	/**
	 * getInstance
	 * Allows access to AlbumArtManager instance (Singleton).
	 * @return Returns the unique instance of the AlbumArtManager
	 */
	public static AlbumArtManager getInstance() {
		if (mediaArtManagerInstance == null) {
			mediaArtManagerInstance = new AlbumArtManager();
		}
		return mediaArtManagerInstance;
	}

	/**
	 * Calculates the name of the image to be retrieved.
	 * @param sFolder Folder containing the media
	 * @param sOriginalKey additional key identifying the media
	 * @param sArtist artist Name
	 * @param sAlbum Album name
	 * @return a name based on an MD5 of the parameters, or null if artist, album and key are all empty
	 */
	private String calcAlbumArtFileName(String sFolder, String sOriginalKey, String sArtist, String sAlbum) {
		String sRes;
		if (((sArtist == null) || (sArtist.length() == 0)) && ((sAlbum == null) || (sAlbum.length() == 0)) && ((sOriginalKey == null) || (sOriginalKey.length() == 0))) {
			sRes = null;
		} else {
			String sFinalFolder = null;
			String sFinalArtist = null;
			String sFinalAlbum = null;
			String sFinalOriginalKey = null;

			if ((sFolder != null) && (sFolder.length() > 0)) {
				sFinalFolder = sFolder;
			}

			if ((sArtist != null) && (sArtist.length() > 0)) {
				sFinalArtist = sArtist;
			}

			if ((sAlbum != null) && (sAlbum.length() > 0)) {
				sFinalAlbum = sAlbum;
			}

			if ((sOriginalKey != null) && (sOriginalKey.length() > 0)) {
				sFinalOriginalKey = sOriginalKey;
			}
			
			// Missing parts become the text "null", e.g. folder "/m", artist "A", nothing else
			// gives "/m - A - null-null", so empty and null inputs hash alike.
			String sFinalKey = sFinalFolder + " - " + sFinalArtist + " - " + sFinalAlbum + "-" + sFinalOriginalKey;
			// The extension is always .jpg, whatever format is later written to the file.
			sRes = FileHelper.md5FromString(sFinalKey) + ".jpg"; // Use jpg always
		}
		return sRes;
	}
	
    /**
     * Return the name of the album art file computed from the given attributes.
     * @param sFolder Folder containing the media
     * @param sOriginalKey additional key identifying the media
     * @param sArtist artist Name
     * @param sAlbum Album name
     * @return a name based on an MD5 of the parameters, or null if artist, album and key are all empty
     */
    public String getAlbumArtFileName(String sFolder, String sOriginalKey, String sArtist, String sAlbum) {
        // Returns null exactly when calcAlbumArtFileName does.
        String sRes = calcAlbumArtFileName(sFolder, sOriginalKey, sArtist, sAlbum);
        if (sRes == null) {
            return null;
        }
        return sRes;
    }

	/**
	 * Compute the album art name based on the attribute of the given media reference. 
	 * @param ref the media reference for which we want to know the name of the album art.
	 * @param downloads if <code>true</code> the original key will be omitted (that means, date of the file will be excluded from
	 * image name). Use this parameter when you plan to save a downloaded image in order to attach it to several media located
	 * at different place (and then with different date). <code>false</code> otherwise (use it when you plan to extract the image
	 * from a file).
	 * @return a not-null valid name for the image
	 */
	public String getAlbumArtFileName(MediaReference ref, boolean downloads) {
        String sArtist = ref.getArtist();
        String sAlbum = ref.getAlbum();
        String sFolder = FileHelper.getParentFolderName(ref.getPath());
        String sOriginalKey = null;
        // Title and file date make the name unique per file; downloaded art omits them so every
        // file of the same folder, artist and album shares one image.
        if (!downloads) {
            // The key always contains "_", so with downloads false it is never empty and the id
            // fallback below is only reached when downloads is true.
            sOriginalKey = ref.getTitle() + "_" + String.valueOf(ref.getFileDate());
        }
	    String sRes = calcAlbumArtFileName(sFolder, sOriginalKey, sArtist, sAlbum);
	    if (sRes ==null) {
	        sRes = ref.getId()+".jpg";
	    }
	    return sRes;
	}

	/**
	 * Returns the name of the album art cover for the media reference
	 * The image is extracted if it does not exist, otherwise the path to the image is returned. As it may not exist, we provide
	 * a progress indicator to be able to show progress during downloading and extraction.
	 * @param ref de référence du média ou l'on souhaite extraire la jaquette
     * @param progressIndicator an indicator used to visualize the progress
	 * @return le chemin complet de l'image. Un chemin nul indique une incapacité à extraire l'image.
	 */
	public String extractImage(MediaReference ref, ProgressIndicator progressIndicator) {
		String res = null;
		if (ref != null) {
			// les pochettes... c'est dans le Cache !!!
			FileHelper.checkAndCreate(sCachePath); // Il faut être sûr que le cache existe
			// Cache file name for extracted art, computed even when the type is 3 and the media's
			// own path is returned.
			String destFile = sCachePath + getAlbumArtFileName(ref, false);
			// Type 3 is returned as is, without copying into the cache.
			if (ref.getType() == 3 && FileHelper.fileExist(ref.getPath()) ) {
				res = ref.getPath();		// C'est la jaquette !!! a ne supprimer sous aucun prétexte !!!
			} else if (ref.getType() == 2) {
				if (!FileHelper.fileExist(destFile)) {
					extractVideoImage(ref, destFile, progressIndicator);
				}
				// Returned even if extraction produced no file, so callers must check that the
				// path exists.
				res = destFile;
			} else if (ref.getType() == 1) {
				if (!FileHelper.fileExist(destFile)) {
					extractMusicImage(ref, destFile, progressIndicator);
				}
				res = destFile;
			}
		}
		// Stays null for a null reference and for any type other than 1, 2 or 3.
		return res;
	}

	private void extractVideoImage(MediaReference ref, String destFile, ProgressIndicator progressIndicator) {
        FFmpegThumbnailTool.generateThumbnail(destFile, ref, progressIndicator);
	}

	private void extractMusicImage(MediaReference ref, String destFile, ProgressIndicator progressIndicator) {
		// The progress indicator is not used here.
		ref.extractAttachedPicture(destFile); // TODO: Have a progress indicator for that?
	}

	/**
	 * redimensionne l'image a la taille donnée.
	 * @param destFile le chemin de l'image a redimmensionner
	 * @param resizedFile le chemin du fichier de l'image redimensionnée
	 * @param newSize la nouvelle taille de l'image
	 * @return l'image redimensionnée.
	 */
	public Image resizeAlbumArt(Display display, String destFile, String resizedFile, int newSize) {

		// load the original
		Image originalImage;
		try {
			// SWTException from a missing or unreadable file is turned into a null result instead
			// of propagating.
			originalImage = new Image(display, destFile);
		} catch (SWTException e) {
			originalImage = null;
		}

		if (originalImage ==null) {
			return null;
		}
		int width = originalImage.getBounds().width;
		int height = originalImage.getBounds().height;

		// An image with zero height gives an infinite or NaN ratio here.
		float fOriginalRation = (float) width / (float) height;
		float fDestRation = (float) 1 / (float) 1; // Album Art is always square

		int iNewWidth = newSize;
		int iNewHeight = newSize;
		// Fits the image inside a newSize square keeping its ratio: 200x400 to 100 gives ratio 0.5
		// and 50x100; 400x200 gives 100x50.
		if (fDestRation > fOriginalRation) {
			iNewWidth = (int) (fOriginalRation * iNewHeight);
		}

		if (fDestRation < fOriginalRation) {
			iNewHeight = (int) (iNewWidth / fOriginalRation);
		}

		Image destImage = new Image(display, iNewWidth, iNewHeight);
		GC gc = new GC(destImage);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(originalImage, 0, 0, width, height, 0, 0, iNewWidth, iNewHeight);
		// The GC and the original are freed here; the returned image belongs to the caller, who
		// must dispose it.
		gc.dispose();
		originalImage.dispose();

		ImageData imData = destImage.getImageData();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { imData };
		// Always written as JPEG, whatever extension resizedFile has.
		loader.save(resizedFile, SWT.IMAGE_JPEG);

		// TODO: create a AlbumArtImage class containing image and path
		return destImage;
	}


	/**
	 * Indicates if the reference has a pochette
	 * This is also the case if the cover exist even if not extracted / downloaded / added etc ...
	 * @param ref reference to media
	 * @return returns true if there is a cover extracted
	 */
	public boolean hasAlbumArt(MediaReference ref) {
	    if (ref == null) { return false; }
	    // Checks the per-file extracted name first.
	    if (FileHelper.fileExist(getAlbumArtPath(ref, false))) {
	        return true;
	    }
	    // The shared downloaded name is only checked for music without inline art, the only case
	    // where getAlbumArtFile downloads.
	    if (ref.getType() == 1 && ref.hasInlineImage() == false) {
	        if (FileHelper.fileExist(getAlbumArtPath(ref, true))) {
	            return true;
	        }
	    }
		return false;
	}
	
	/**
	 * Return the cover if it exists. 
	 * @param ref the object whose we want to get the cover
	 * @param downloaded use the file name that is used for downloaded art
	 * @return the cover 
	 */
	public String getAlbumArtPath(MediaReference ref, boolean downloaded) {
	    // Type 3 is its own cover; its path is returned without checking that it exists.
	    if (ref.getType() == 3) {
	        return ref.getPath(); // TODO checks if the picture is valid?
	    } else {
	        return sCachePath+ getAlbumArtFileName(ref, downloaded);
	    }
	}

	/**
	 * Returns the album cover to pass on Stage (downloads it if necessary).
	 * @param ref A reference to the media
	 * @param progressIndicator A callback utility to provide feedback as how far along the download is
	 * @param allowWSDownload if true, get album art from WS
	 * @return The path to the cover, or null if it could not be found or downloaded
	 */
	public String getAlbumArtFile(MediaReference ref, ProgressIndicator progressIndicator, boolean allowWSDownload) {
		String res = null;
		if (ref == null) {
			return null;
		}
		String destFile = getAlbumArtPath(ref, false);
		if (FileHelper.fileExist(destFile)) {
			res = destFile;
		}   else {
		    // Inline images, pictures and videos are extracted locally
	        if (ref.hasInlineImage() || (ref.getType() == 3 || ref.getType() == 2)) {
	            res = extractImage(ref, progressIndicator);
	        } else if (ref.getType() == 1){
	            final String downloadedFile = getAlbumArtPath(ref, true);
	            
	            String sKey = null;
	            // Equal paths resolve to the same stored String, so the synchronized block below
	            // serialises all threads fetching that file.
	            synchronized (vLocks) {
	                int idx = vLocks.indexOf(downloadedFile);
	                if (idx > -1) {
	                    sKey = vLocks.get(idx);
	                } else {
	                    sKey = downloadedFile;
	                    vLocks.add(sKey);
	                }
	            }
	            synchronized (sKey) {
	                try {
	                    //File download
	                    if (FileHelper.fileExist(downloadedFile)) {
	                        res = downloadedFile;
	                    } else {
	                        if (allowWSDownload) {
                                // Both artist and album must be set here, although
                                // downloadMusicImageFromWS accepts either one.
                                if (ref.getArtist() != null && ref.getArtist().length() > 0 && ref.getAlbum() != null && ref.getAlbum().length() > 0) {    
                                    String sDLFile  = searchAndDownloadAlbumArtFromWS(ref, progressIndicator, AlbumArtManager.ALBUMARTSIZE.MEDIUM);
                                    if (sDLFile !=null && FileHelper.fileExist(sDLFile)) {
                                        // res stays null if nothing was downloaded.
                                        res = sDLFile;  // Si le téléchargement réussi, sinon null
                                    }
	                            } // Fin if artiste & album != null
	                        }
	                    }
	                } finally  {
                        // The entry is removed even when the download throws.
                        synchronized(vLocks) {
                            int idx = vLocks.indexOf(sKey);
                            if (idx > -1) {
                                vLocks.remove(idx);
                            }
                        }
	                }
	            }
	        }
	    }
		return res;
	}

	/**
	 * Recherche et téléchargement de l'ART sur le WEB ou dans le répertoire.
	 * @param ref la référence du média
	 * @param progressIndicator a visual utility to provider feedback on how far along the task is
	 * @param size la taille de l'image à télécharger
	 * @return le chemin du fichier téléchargé
	 */
	public String searchAndDownloadAlbumArtFromWS(MediaReference ref, ProgressIndicator progressIndicator, ALBUMARTSIZE size) {
		// Uses the shared download name, so one download serves every file of the same album.
		String res = sCachePath + getAlbumArtFileName(ref, true);
		if (!FileHelper.fileExist(res)) {
			// An empty original key is passed to the web services.
			res = downloadMusicImageFromWS("", ref.getArtist(), ref.getAlbum(), res, size, progressIndicator);
		}
		return res;
	}

	/**
	 * Téléchargement de l'image. Télécharge d'abord l'image, sur internet.
	 * @param filename chemin du fichier à télécharger
	 * @param sAlbum le nom de l'album.
	 * @param iSize la taille de l'image
	 * @return le chemin du fichier téléchargé.
	 */
	public String downloadMusicImageFromWS(String sOriginalKey, String sArtist, String sAlbum, String filename, ALBUMARTSIZE iSize, ProgressIndicator progressIndicator) {
		Vector<String> vRes = null;
		// ICI télécharger la pochette dans le fichier spécifié
		if (((sArtist != null) && (!sArtist.equals(""))) || ((sAlbum != null) && (!sAlbum.equals("")))) {

			// A null size falls back to MediumImage.
			String sSize = "MediumImage";
			if (iSize == ALBUMARTSIZE.SMALL) {
				sSize = "SmallImage";
			} else if (iSize == ALBUMARTSIZE.MEDIUM) {
				sSize = "MediumImage";
			} else if (iSize == ALBUMARTSIZE.LARGE) {
				sSize = "LargeImage";
			}           
			
			// The first plugin returning at least one URL wins; later plugins are not queried.
			for(IAlbumArtWS iAlbumArtWS : AlbumArtWSFactory.getAlbumArtWSPlugins()) {
				vRes = iAlbumArtWS.getAllImgURLs(sArtist, sAlbum, sOriginalKey, sSize);
				if (vRes !=null && vRes.size() > 0) {
					break;
				}
			}
		}
		if ((vRes != null) && (vRes.size() > 0)) {
			try {
				if (filename != null) {
					// Only the first URL is downloaded. With a null filename the cache manager
					// picks the path and that path is returned.
					CacheManager.getInstance().download((String) vRes.get(0), filename, progressIndicator, false);
				} else {
					filename = CacheManager.getInstance().download((String) vRes.get(0), progressIndicator, false);
				}
			} catch (ExceptionCantDownloadFile e) {
				// return null
				filename = null;
			} catch (ExceptionInterrupt e) {
				//silently return
				filename = null;
			}
		} else {
			// No artist and no album, or no URL from any plugin, gives null; so do a failed or
			// interrupted download.
			filename = null;
		}

		return filename;
	}

	public String promptImportImageFile(Shell shell) {
		Vector<String> vImageExtensions = AllowedExtensions.getImage();
		// Two extra slots: index 0 for all image types combined, the last for all files;
		// per-extension filters fill 1..n.
		String[] filterExtensions = new String[vImageExtensions.size() + 2];
		String[] filterNames = new String[vImageExtensions.size() + 2];
		String sAll = "";
		int index = 1;
		
		for (String sExtension : vImageExtensions) {
			filterExtensions[index] = "*." + sExtension;
			filterNames[index] = "(*." + sExtension + ")";
			if (index > 1) {
				sAll += ";";
			}
			// For jpg and png this builds "*.jpg;*.png".
			sAll += "*." + sExtension;
			index++;
		}
		
		// Ajout du tous
		filterExtensions[0] = sAll;
		filterNames[0] = LocaleMessageManager.getInstance().getMessage("$ui.MediaFiles") + " (" + sAll + ")";
		filterExtensions[index] = LocaleMessageManager.getInstance().getMessage("$ui.AllFilesSymbol");
		// After the loop, index is n+1, the last slot.
		filterNames[index++] = LocaleMessageManager.getInstance().getMessage("$ui.AllFiles");
		FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
		fileDialog.setFilterNames(filterNames);
		fileDialog.setFilterExtensions(filterExtensions);

		String firstFile = null;
		if (fileDialog.open() != null) {
			String[] names = fileDialog.getFileNames();
			if (names.length > 0) {
				// A name without a dot yields the whole name as extension, which then fails the
				// image check.
				String sExtension = names[0].substring(names[0].lastIndexOf('.') + 1).toLowerCase();
				// Only the first selected file is returned, and only if its lower-cased extension
				// is an allowed image type.
				if (AllowedExtensions.containsImage(sExtension)) {
					firstFile = fileDialog.getFilterPath() + File.separatorChar + names[0];
				}
			}
		}
		return firstFile;
	}
	
}

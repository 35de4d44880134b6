package com.galretia.userinterface.thumbnail;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.ImageTools;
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

/**
 * A singleton file cache of JPEG thumbnails under the download cache path. Every Image it returns
 * is new and must be disposed by the caller, except those from getEmptyImage.
 */
public final class ThumbnailsCache {

	// Nom du fichier Thumbnail générique en attante de contenu
	private static final String THUMBWAITINGICON = "96-unknown.png";

	// Nom du fichier Thumbnail générique par défaut
	private static final String NOTHUMBGICON = "96-nothumbnail.png";

	// Nom du fichier Thumbnail générique par défaut pour les fichiers d'audios
	private static final String NOTHUMBGICONAUDIO = "96-nothumbnail-audio.png";

	// Nom du fichier Thumbnail générique par défaut pour les fichiers vidéos
	private static final String NOTHUMBGICONVIDEO = "96-nothumbnail-video.png";

	// Nom du fichier Thumbnail générique par défaut pour les photos
	private static final String NOTHUMBGICONPHOTO = "96-nothumbnail-photo.png";

	// Nom du fichier Thumbnail générique par défaut pour les fichiers d'audios
	// de Podcast
	private static final String NOTHUMBGICONPODCAST = "96-nothumbnail-podcast.png";

	// Doit-on utiliser extracteur natif ou java pour créer les thumbnails de photos?
	private static final boolean NATIVETHUMBNAIL = true;

	// Instance du Singleton d'accès au cache de vignettes des MEDIA
	private static ThumbnailsCache theInstance;

	// Chemin du cache de vignettes
	private String sCachePath = "";

	// Taille en pixels par défaut des vignettes
	private int defaultThumbSize = Thumbnail.IMAGETHUMBSIZE;

	/**
	 * Holds one String instance per album-art path in use, so threads asking for the same path
	 * lock the same object.
	 */
	private Vector<String> vLocks = new Vector<String>(); 
	

	/**
	 * Constructeur
	 */
	private ThumbnailsCache() {
		super();
		// On crée le repertoire du cache à cette endroit
		sCachePath = SystemProperties.getInstance()
				.getDownloadCachePath()
				+"thumbnails"+File.separatorChar;
		FileHelper.checkAndCreate(sCachePath);
	}

	/**
	 * Accès à l'instance du Singleton du cache de vignettes des MEDIA
	 */
	public static ThumbnailsCache getInstance() {
		if (theInstance == null) {
			theInstance = new ThumbnailsCache();
		}
		return theInstance;
	}

	/**
	 * Si le média pointé dispose d'une miniature dans le cache return true,
	 * autrement return false.
	 * 
	 * @param mediaRef
	 */
	public boolean hasThumbnail(MediaReference mediaRef) {
		if (mediaRef != null) {
			// Cache lookups for one media reference are serialised on that reference object.
			synchronized (mediaRef) {
				// Recherche si le fichier vignette existe dans le cache
				String sThumbPath = getThumbnailPath(mediaRef, false);
				if (FileHelper.fileExist(sThumbPath)) {
					return true;
				} else if (mediaRef.getType() == 1
						&& !mediaRef.hasInlineImage()) {
					// Recherche si l'album art existe dans le cache
					sThumbPath = getThumbnailPath(mediaRef, true);
					if (FileHelper.fileExist(sThumbPath)) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Recherche le chemin du fichier miniature du média pointé. Si ce fichier
	 * n'existe pas, la méthode return le nom de l'icône par défaut.
	 */
	public String getThumbnailPath(MediaReference mediaRef) {
		if (mediaRef != null) {
			synchronized (mediaRef) {
				// Recherche si le fichier vignette existe dans le cache
				String sThumbPath = getThumbnailPath(mediaRef, false);
				if (FileHelper.fileExist(sThumbPath)) {
					return sThumbPath;
				} else if (mediaRef.getType() == 1
						&& !mediaRef.hasInlineImage()) {
					// Recherche si l'album art existe dans le cache
					sThumbPath = getThumbnailPath(mediaRef, true);
					if (FileHelper.fileExist(sThumbPath)) {
						return sThumbPath;
					}
				}
			}
		}

		// Sinon
		return getNewEmptyIconName(mediaRef);
	}

	/**
	 * Extraction/Récupération automatique d'image SWT pour les videos et photos
	 * 
	 * @param sourcePath
	 * @param targetPath
	 */
	private Image generateThumbnailImage(Display display, String sourcePath,
			String targetPath) {
		Image image = null;
		// Conversion native
		if (NATIVETHUMBNAIL && SystemProperties.isWindows()) {
			image = generateNativeThumbnailImage(display, sourcePath, targetPath);
		}

		// Par défaut en JAVA
		if (!NATIVETHUMBNAIL || image == null || !SystemProperties.isWindows()) {
			image = generateJavaThumbnailImage(display, sourcePath, targetPath);
		}
		return image;
	}

	private Image generateJavaThumbnailImage(Display display, String sourcePath,
			String targetPath) {
		return generateThumbnailImage(display, sourcePath, targetPath,
				defaultThumbSize);
	}

	/**
	 * Récupère image SWT via l'outil natif ImageTools
	 * 
	 * @param sourcePath
	 * @param targetPath
	 */
	private Image generateNativeThumbnailImage(Display display, String sourcePath,
			String targetPath) {
		// Tentative de conversion native
		if (!ImageTools.createThumbnail(sourcePath, targetPath, defaultThumbSize)) {
			return null;
		}

		Image image = null;
		// With no display the native file is still written, but null is returned.
		if(display!=null) {
			try {
				image = new Image(display, targetPath);
			} catch (SWTException ee) {
				image = null;
			}
			if (image == null) {
				return null;
			}
		}
		return image;
	}

	/**
	 * Recherche l'image de la miniature du média pointé. Si cette vignette n'existe
	 * pas, la méthode tacher de l'extraire (elle est ensuite retourné) sinon,
	 * return null.
	 * 
	 * @param display
	 * @param mediaRef
	 */
	public Image getThumbnail(Display display, MediaReference mediaRef) {
		return getThumbnail(display, mediaRef, null, false);
	}

	public void generateThumbnail(MediaReference mediaRef) {
		// Called only for the side effect of writing the cache file, so the image is disposed at
		// once.
		Image image = getThumbnail(Display.getDefault(), mediaRef, null, false);
		if (image != null) {
			image.dispose();
		}
	}

	/**
	 * Recherche l'image de la miniature du média pointé. Si cette vignette n'existe
	 * pas, la méthode tacher de l'extraire (elle est ensuite retourné) sinon,
	 * return null.
	 * 
	 * @param display
	 * @param mediaRef
	 */
	public Image getThumbnail(Display display, MediaReference mediaRef,
			boolean bSearchOnline) {
		return getThumbnail(display, mediaRef, null, bSearchOnline);
	}

	
	/**
	 * Build the thumbnail path from the mediaReference
	 * @param mediaRef media reference to use
	 * @param bForAlbumArt True if the thumbnail is the album art, else, the thumbnail is the picture.
	 * @return Thumbnail path
	 */
	public String getThumbnailPath(MediaReference mediaRef, boolean bForAlbumArt) {

		// Type 3 media ignore bForAlbumArt and are keyed by id, so the name depends only on the
		// id.
		String thumbnailPath=sCachePath+"th_"+AlbumArtManager.getInstance().getAlbumArtFileName(mediaRef, bForAlbumArt);

		// Type 3: chemin basé sur l'identifiant du média
		if(mediaRef.getType()==3) {
			thumbnailPath = sCachePath + "th_"+mediaRef.getId()+".jpg";
		}

		return thumbnailPath; 
	}
	
	
	/**
	 * Extrait l'image de la miniature du média pointé.
	 * 
	 * @param display
	 * @param mediaRef
	 * @param bSearchOnline
	 */
	public Image getThumbnail(Display display, MediaReference mediaRef,
			ProgressIndicator progressIntf, boolean bSearchOnline) {
		if (mediaRef == null) {
			return null;
		}
		synchronized (mediaRef) {

			// Recherche si le fichier vignette existe dans le cache
			String thumbPath = getThumbnailPath(mediaRef, false);

			// An existing cache file is always returned as is, including a placeholder saved by
			// generateDefaultThumbnail. It is never regenerated.
			if (FileHelper.fileExist(thumbPath)) {
				try {
					return new Image(display, thumbPath);
				} catch (SWTException ee) {
					return null;
				}
			}

			// Inline-image, photo and video media take their source from extractImage. When that
			// fails, a placeholder is saved under the thumbnail path.
			if (mediaRef.hasInlineImage() || mediaRef.getType() == 3
					|| mediaRef.getType() == 2) {

				FileHelper.checkAndCreate(sCachePath);
				String refImagePath = AlbumArtManager.getInstance().extractImage(mediaRef,
						progressIntf);

				if (refImagePath != null
							&& FileHelper.fileExist(refImagePath)) {
					return generateThumbnailImage(display, refImagePath, thumbPath);
				} else {
					// On tente de générer une icône par défaut
					return generateDefaultThumbnail(display, mediaRef, refImagePath, thumbPath);
				}
			}

			// Recherche/Création des miniatures pour les Medias sans albumArt inline
			else if (mediaRef.getType() == 1) {

				String sAlbumArtPath = getThumbnailPath(mediaRef, true);

				synchronized (this.vLocks) {
					// indexOf matches by equals and returns the stored instance. Without this,
					// equal but distinct strings would give no mutual exclusion.
					int idx = vLocks.indexOf(sAlbumArtPath); 
					if (idx>-1) { 
						sAlbumArtPath = vLocks.get(idx); 
					} else { 
						this.vLocks.add(sAlbumArtPath); 
					}	
				}
				
				synchronized (sAlbumArtPath) {
					try {
						if (FileHelper.fileExist(sAlbumArtPath)) {
							try {
								return new Image(display, sAlbumArtPath);
							} catch (SWTException ee) {
								return null;
							}
						}
							// Lancement de la recherche d'une nouvelle ALBUMART en ligne
							if (bSearchOnline && mediaRef.getArtist() != null
									&& mediaRef.getArtist().length() > 0
									&& mediaRef.getAlbum() != null
									&& mediaRef.getAlbum().length() > 0) {
								String refImagePath = AlbumArtManager.getInstance()
										.searchAndDownloadAlbumArtFromWS(mediaRef, progressIntf,
												AlbumArtManager.ALBUMARTSIZE.MEDIUM);
								if (refImagePath != null
										&& FileHelper.fileExist(refImagePath)) {
									return generateThumbnailImage(display, refImagePath,
											sAlbumArtPath);
								}
								else {
									// On tente de générer une icône par défaut
									return generateDefaultThumbnail(display, mediaRef, refImagePath, sAlbumArtPath);
								}
							}
							return getNewEmptyImage(display, mediaRef);
						} finally {
							// On libère le lock
							synchronized (vLocks) {
								int idx = vLocks.indexOf(sAlbumArtPath);
								if (idx>-1) {
									vLocks.remove(idx);
								}
							}
						}
				}
			}

			return null;
		}
	}

	/**
	 * Génération d'une image de thumbnail par défaut
	 * @param display
	 * @param mediaRef
	 * @param refImagePath Path de la source de l'image
	 * @param thumbPath
	 * @return new Image (interne SWT).
	 */
	private Image generateDefaultThumbnail(Display display, MediaReference mediaRef,
			String refImagePath, String thumbPath) {
		Image image = null;
		ImageLoader saver = null;
		// Pas d'image dispos dans le cache ou impossibilité d'extraire
		image = getNewEmptyImage(display, mediaRef);
		// The placeholder is also saved as a JPEG at thumbPath, so later lookups find a file and
		// skip extraction.
		ImageData imageData = image.getImageData();
		saver = new ImageLoader();
		saver.data = new ImageData[] { imageData };

		// On enregistre l'image créée dans le cache
		saver.save(thumbPath, SWT.IMAGE_JPEG);
		return image;
	}

	public int getDefaultThumbSize() {
		return defaultThumbSize;
	}

	public void setDefaultThumbSize(int defaultThumbSize) {
		this.defaultThumbSize = defaultThumbSize;
	}

	/**
	 * Return the path of the cache of miniatures
	 * 
	 * @return Thumbnails cache path.
	 */
	public String getCachePath() {
		return sCachePath;
	}

	/**
	 * Flattening or convert an image inside cache:
	 * Convert the image pointed by sourcePath to a thumbnail, save in the cache
	 * at the targetPath aimed.
	 * 
	 * @param sourcePath
	 * @param targetPath
	 */
	private Image generateThumbnailImage(Display display, String sourcePath,
			String targetPath, int size) {

		// Puis-je créer une instance d'image ?
		if (display == null) {
			return null;
		}
		
		Image imageSource = null;
		try {
			imageSource = new Image(display, sourcePath);
		} catch (SWTException ee) {
			imageSource = null;
		}
		if (imageSource == null) {
			return null;
		}
		
		// Detection des dimensions
		int width = imageSource.getBounds().width;
		int height = imageSource.getBounds().height;
		int thumbwidth = size;
		int thumbheight = size;

		// The width-to-height ratio keeps the longer side at size. For example, with size 96,
		// 400x200 gives 96x48 and 300x600 gives 48x96. A square image stays 96x96.
		float scale = (float) width / height;
		
		// Dimensions hors normes ?
		float fQuadrant= 1f; 
		if(fQuadrant>scale) {
			// Entrain de produire une image trop large
			thumbwidth = (int) (thumbheight * scale);
		}
		if(fQuadrant<scale) {
			// Entrain de produire une image trop longue
			thumbheight = (int) (thumbwidth / scale);
		}
		
		// Dessin de l'image
		Image thumbImage = new Image(display, thumbwidth, thumbheight);
		GC gc = new GC(thumbImage);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(imageSource, 0, 0, width, height, 0, 0, thumbwidth,
				thumbheight);
		// Only the scaled copy survives. The GC and the full-size source are released before
		// saving.
		gc.dispose();
		imageSource.dispose();

		// Enregistrer image dans le cache
		ImageData imageData = thumbImage.getImageData();
		ImageLoader saver = new ImageLoader();
		saver.data = new ImageData[] { imageData };
		// Saved as JPEG whatever the source format, matching the .jpg cache names.
		saver.save(targetPath, SWT.IMAGE_JPEG);
		
		return thumbImage;
	}

	/**
	 * Nouvelle Image: Source SWT de image en attante de contenu
	 */
	public Image getNewWaitingImage(Display display) {
		Image image = null;

		// Création de l'image par défaut
		if (UIUtil.iconExist(ThumbnailsCache.THUMBWAITINGICON)) {
			image = UIUtil.getCloneIcon(display, THUMBWAITINGICON);
		} else {
			// Falls back to a 1x1 image so callers never get null.
			image = new Image(display, 1, 1);
		}
		return image;
	}

	/**
	 * Retourne une nouvelle Image: Source SWT de image par défaut.
	 * 
	 * Selon que le MediaReference est une video, une image, de l'audio ou un
	 * podcast, l'image générée n'est pas la même.
	 */
	public Image getNewEmptyImage(Display display, MediaReference mediaRef) {
		Image image = null;

		// Recherche le nom de l'image par défaut
		String iconName = this.getNewEmptyIconName(mediaRef);

		// Création de l'image par défaut
		if (iconName != null) {
			image = UIUtil.getCloneIcon(display, iconName);
		} else {
			image = new Image(display, 1, 1);
		}
		return image;
	}

	/**
	 * Retourne une instance partagée Image: Source SWT de image par défaut.
	 * 
	 * Selon que le MediaReference est une video, une image, de l'audio ou un
	 * podcast, l'image générée n'est pas la même.
	 */
	public Image getEmptyImage(Display display, MediaReference mediaRef) {
		Image image = null;

		// Recherche le nom de l'image par défaut
		String iconName = this.getNewEmptyIconName(mediaRef);

		// Création de l'image par défaut
		if (iconName != null) {
			// This is the shared icon from UIUtil.getIcon, not a clone, so callers must not
			// dispose it. It is null when the icon resource is missing.
			image = UIUtil.getIcon(display, iconName);
		}
		return image;
	}

	/**
	 * Recherche le nom du fichier image par défaut selon que le MediaReference est une
	 * video, une image, de l'audio ou un podcast, l'image générée n'est pas la
	 * même. Si le fichier image générique n'est pas trouvé, la méthode return
	 * alors null.
	 * 
	 * @param mediaRef
	 */
	private String getNewEmptyIconName(MediaReference mediaRef) {
		String iconName = ThumbnailsCache.NOTHUMBGICON;

		if (mediaRef != null) {
			// Pour les Podcasts
			if (mediaRef.getDataSourceName().equalsIgnoreCase("Podcast")) {
				iconName = NOTHUMBGICONPODCAST;
			}
			// Pour les Autres Medias ...
			else {
				// Types de menu du media
				if (mediaRef.getType() == 1) {
					iconName = NOTHUMBGICONAUDIO;
				} else if (mediaRef.getType() == 2) {
					iconName = NOTHUMBGICONVIDEO;
				} else if (mediaRef.getType() == 3) {
					iconName = NOTHUMBGICONPHOTO;
				}
			}
		}

		// Le fichier image générique existe bien
		if (UIUtil.iconExist(iconName)) {
			return iconName;
		}

		// Sinon
		return null;
	}

}

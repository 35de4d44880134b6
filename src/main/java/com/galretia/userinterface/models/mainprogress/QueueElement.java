package com.galretia.userinterface.models.mainprogress;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.ProgressEvent;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.StatusInfo;

/**
 * Modèle d'un élement de la liste de progression
 */
public final class QueueElement implements Comparable<QueueElement> {

  /**
   * Référence au media attaché à cet élement
   */
  private MediaReference mediaRef;
  
  /**
   * ItemIdentifier attaché à cet élement
   */
  private ItemIdentifier iid;
  
  /**
   * Titre de l'élément en cours
   */
  private String title = "";

  /**
   * Valeur du vrai type du média (pas celui du device)
   */
  private int type = 0;
  
  /**
   * Indique si ce média est bien arrivé en fin de synchro
   */
  private boolean finished = false;
  
  /**
   * Indique le succès ou l'echec de la synchro  
   */
  private boolean success = false;
  
  /**
   * Indique si on a annulé volontairement ce media  
   */
  private boolean canceled = false;
  
  /**
   * Contient l'information à afficher dans la côté gauche de la ligne dans la progress list
   */
  private StatusInfo statusInfo;
  
	private long downloadProgress = 0;
	
	private long transformProgress = 0;
	
	private long copyProgress = 0;

	private long totalProgress = 0;

	private static final long ONEHUNDRED = 100;
	
	/**
	 * Amount removed from the maximum for phases that were skipped.
	 */
	private long substractToMax = 0;

	public static final int TYPE_PODCAST = 4;

  /**
   * Podcasts count three phases of 100, download included. Other media count two, transform and
   * copy.
   */
  final private static int PROGRESSMAXPODCAST = 3 * 100;

  final private static int PROGRESSMAXMEDIA = 2 * 100;


  /*===============================================================
   * Constructeur
   *===============================================================*/
  public QueueElement(MediaReference mediaRef, ItemIdentifier iid, String title, int type, StatusInfo statusInfo) {
    this.mediaRef = mediaRef;
    this.iid = iid;
    if (title != null) this.title = title;
    this.type = type;
    this.statusInfo = statusInfo;
  }

  /*===============================================================
   * Accesseurs
   *===============================================================*/
  
  /**
   * @return le titre
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * @return la reference media
   */
  public MediaReference getMediaReference() {
    return this.mediaRef;
  }
  
  /**
   * @return itemIdentifier
   */
  public ItemIdentifier getItemIdentifier() {
    return this.iid;
  }  
  
  /**
   * @return indique si ce média a ou non terminé sa synchro
   */
  public boolean isFinished() {
    return this.finished;
  }
  
  /**
   * definit si ce média a ou non terminé sa synchro 
   */
  public void setFinished(boolean finished) {
    this.finished = finished;
  }
  
  /**
   * @return indique si la synchro s'est bien passée ou pas
   */
  public boolean isSuccess() {
    return this.success;
  }
  
  /**
   * définit si la synchro s'est bien passée ou pas
   */
  public void setSuccess(boolean success) {
    this.success = success;
  }
  
  /**
   * @return le type du média (ATTENTION : si un média "source" (audio/video/...) est sur un device Podcast, le type du média est audio/video/...)
   */
  public int getType() {
    return this.type;
  }
  
  public StatusInfo getStatusInfo() {
  	return this.statusInfo;
  }
  
  /**
   * @return Indique si ce media est présente sur le device ou inséré dans la progress liste
   */
  public boolean isOnDevice() {
  	// statusInfo is taken unchecked by the constructor and must be non-null here.
  	return (statusInfo.isOnDevice());
  }
  
  /*===============================================================
   * Comparable Implementation
   *===============================================================*/
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(QueueElement qe) {
  	// Ordering and equality of position follow the item identifier only.
  	return this.getItemIdentifier().compareTo(qe.getItemIdentifier());
  }

  /**
   * Indique l'avancement de cette synchronisation, doit être cumulé pour être réellement affiché
   */
	public boolean setProgress(ProgressEvent pe) {
		int progressPhase = pe.getProgressPhase();
		long progress = pe.getProgressValue();

		// Each phase value only rises. A lower or repeated value is ignored, and a phase code not
		// listed here leaves the counters unchanged.
		if (progressPhase == 256 && (progress > downloadProgress)) {
			downloadProgress = progress;
		}
		else if (((progressPhase == 4096) | (progressPhase == 65536)) && (progress > transformProgress)) {
			transformProgress = progress;
		}
		else if ((progressPhase == 1048576) && (progress > copyProgress)) {
			copyProgress = progress;
		}

		long tempProgress = totalProgress;
		totalProgress = (downloadProgress + transformProgress + copyProgress);
		// Returns true only when the summed total changed, so callers can skip redundant updates.
		return (tempProgress != totalProgress);
	}

	/**
	 * @return le maximum de la progression cumulé
	 */
	public long getProgressMax() {
		// Example: a podcast with download and transform both at 0 before copy gets substractToMax
		// 200 and a maximum of 100, so the copy phase alone fills the bar.
		if (getType() == TYPE_PODCAST) {
			return (QueueElement.PROGRESSMAXPODCAST - substractToMax);
		} else {
			return (QueueElement.PROGRESSMAXMEDIA - substractToMax);
		}
	}

	/**
	 * @return retourne la valeur d'avancement de la synchronisation
	 */
	public long getProgress() {
		return totalProgress;
	}

	/**
	 * @return si le media a été annulé volontairement
	 */
	public boolean isCanceled() {
	  return this.canceled;
	}
	
	/**
	 * Indique si le media a été annulé volontairement
	 */
	public void setCanceled(boolean canceled) {
	  this.canceled = canceled;	
	}
	
	public void fillProgressBeforeCopy() {
		// Call once before the copy phase. A repeated call while transformProgress is still 0
		// lowers the maximum by another 100.
		if (type == TYPE_PODCAST) {
		  // Si on passe directement à la sync suivante (qui est déjà transformé) en podcast, on considère dans la progress liste que le téléchargement est terminé
      if (downloadProgress == 0) {
        // This is an assignment, not +=, so the transform step below adds to a fresh value.
        substractToMax = ONEHUNDRED;
      }
      else {
        downloadProgress = ONEHUNDRED;
      }
		}
		if (transformProgress == 0) {
      substractToMax += ONEHUNDRED;
		}
		else {
		  transformProgress = ONEHUNDRED;
		}
		totalProgress = (downloadProgress + transformProgress + copyProgress);
	}

  /**
   * Permet de remettre à 100 la barre en fin de synchro
   */
  public void fillFinal() {
    // Copy is forced to 100 whatever was reported last. The other phases keep their values.
    copyProgress = QueueElement.ONEHUNDRED;
    totalProgress = (downloadProgress + transformProgress + copyProgress);
  }

	public long getTransfoProgress() {
		return transformProgress;
	}
	
	public long getCopyProgress() {
		return copyProgress;
	}
}

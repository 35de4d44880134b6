package com.galretia.userinterface.models;

import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressEvent;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IRunCancel;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Super class for all task with progression -
 * subclasses implement execute()
 */
public abstract class AbstractProgressTask extends Thread implements ProgressIndicator, IRunCancel {

	/**
	 * Liste des différents listeners
	 */
	private Vector<StateListener>	eventListeners	= new Vector<StateListener>();

	/**
	 * Vector is synchronized, so cancel() on another thread can add while the task reads
	 * getLastException().
	 */
	private Vector<GalreTiaException>	exceptions		= new Vector<GalreTiaException>();

	/*
	 * -------------------------------------------------------------------------------------------------------------
	 * GESTION DE L'ANNULATION
	 * -------------------------------------------------------------------------------------------------------------
	 */
	private boolean		bInterrupted	= false;

	/**
	 * Permet de mémoriser l'étape de progression actuelle
	 */
	private int			currentPhase	= 16;

	private long		progressValue		= 0;

	private long		progressMaxValue	= 0;

	private boolean		indeterminate;

	/**
	 * Permet de définir si la fenêtre a été annulée ou si elle est toujours en exécution
	 */
	protected boolean	canceled		= false;

	/**
	 * Indique si le thread est toujours en cours d'exécution
	 */
	private boolean		running			= false;

	/**
	 * Sert à stocker la dernière description du message en cours afin de pouvoir juste changer la quantité de
	 * transfert
	 */
	private String		currentDescription;

	private String		currentDetail;

	private Hashtable<String, Object>	datas			= new Hashtable<String, Object>();

	/*
	 * -------------------------------------------------------------------------------------------------------------
	 * METHODES CONCERNANT LE THREAD
	 * -------------------------------------------------------------------------------------------------------------
	 */

	public final void addEventListener(StateListener pListener) {
		if (pListener != null)
			eventListeners.add(pListener);
	}

	/**
	 * Générique
	 * 
	 * @param pEvent evenement a envoyer
	 */
	protected final void fireEvent(StateEvent pEvent) {
		pEvent.fire(eventListeners);
	}

	/**
	 * execute() runs on this thread. canceled is cleared at start but bInterrupted is not, so a
	 * cancel() made before start() still makes isInterrupted() return true while wasCanceled()
	 * returns false.
	 */
	public final void run() {
		running = true;
		canceled = false;
		try {
			execute();
		}
		finally {
			// Runs even if execute() throws, so isRunning() never stays true after the thread
			// ends.
			running = false;
		}

	}

	/**
	 * The flag is set first so that polling sees the cancellation even when the thread is not
	 * alive. super.isInterrupted() reads the Thread flag and skips the override below, and the
	 * real interrupt is sent only once.
	 */
	public final void interrupt() {
		bInterrupted = true;
		if (isAlive() && !super.isInterrupted())
			super.interrupt();
	}

	abstract protected void execute();

	/**
	 * Keeps the last description and changes only the phase.
	 */
	public final void progress(int pPhase, long pProgressValue, int pType) {
		currentPhase = pPhase;

		ProgressEvent event = new ProgressEvent(this, null, this);
		event.setProgressPhase(currentPhase);
		event.setProgressDescription(currentDescription);
		event.setProgressValue(pProgressValue);
		event.setProgressType(pType);

		fireEvent(event);
	}

	/**
	 * Keeps the current phase and changes only the description.
	 */
	public final void progress(String description, long pProgressValue, int pType) {
		currentDescription = description;

		ProgressEvent event = new ProgressEvent(this, null, this);

		event.setProgressPhase(currentPhase);
		event.setProgressDescription(currentDescription);
		event.setProgressValue(pProgressValue);
		event.setProgressType(pType);

		fireEvent(event);
	}

	public final void progress(String pTousJours, String pBody, int pFileCourant) {
		currentDescription = pTousJours;
		currentDetail = pBody;

		ProgressEvent event = new ProgressEvent(this, null, this);

		event.setProgressPhase(currentPhase);
		event.setProgressDescription(currentDescription);
		event.setProgressDetail(currentDetail);
		// No progress type is set on this event.
		event.setProgressValue(pFileCourant);

		fireEvent(event);
	}

	public final void addException(GalreTiaException exception) {
		exceptions.add(exception);
	}

	public final GalreTiaException getLastException() {
		// Null when nothing has been recorded. notifyErrorItem() then sends an event with a null
		// exception.
		if (exceptions != null && exceptions.size() > 0)
			return exceptions.lastElement();
		return null;
	}

	public final void notifyErrorItem() {
		ErrorStateEvent errorEvent = new ErrorStateEvent(this, null, this);
		errorEvent.setException(getLastException());
		fireEvent(errorEvent);
	}

	public final int getCurrentPhase() {
		return currentPhase;
	}

	/**
	 * @param currentPhase
	 *            the currentPhase to set
	 */
	public final void setCurrentPhase(int currentPhase) {
		this.currentPhase = currentPhase;
	}

	/**
	 * Appelé de façon régulière pour surveiller si activité annulée
	 * 
	 * @return
	 */
	public synchronized final boolean isInterrupted() {
		synchronized (this) {

			// un thread différent de celui de dataflow peut invoquer cette
			// méthode
			if (bInterrupted)
				return true;

			try {

				// The tiny wait releases the monitor and lets a pending interrupt of the calling
				// thread surface as InterruptedException. That clears the thread's own flag, so
				// bInterrupted keeps the result.
				wait(0, 1);
			}
			catch (InterruptedException irex) {

				bInterrupted = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * Also serves as a pause that ends early on interrupt or notify. Past the timeout it returns
	 * false. pMs 0 waits until notified or interrupted, and a negative pMs makes wait throw
	 * IllegalArgumentException.
	 */
	public final synchronized boolean isInterrupted(long pMs) {
		synchronized (this) {

			// un thread différent de celui de dataflow peut invoquer cette
			// méthode
			if (bInterrupted)
				return true;

			try {

				wait(pMs);
			}
			catch (InterruptedException irex) {

				bInterrupted = true;
				return true;
			}
			return false;

		}
	}

	/**
	 * Incrémente la progression en cours
	 * 
	 * @param i
	 */
	public final void progressInc(int i) {
		// The running total is not capped by progressMaxValue.
		progressValue += i;
		progress(currentPhase, progressValue, 2);

	}

	/**
	 * Incrémente la progression en cours et modifie la description
	 * 
	 * @param desc
	 * @param i
	 */
	public final void progressInc(String desc, int i) {
		progressValue += i;
		progress(desc, progressValue, 2);
	}

	/**
	 * initialisation de la valeur maximale pour déterminer le curseur de progression
	 * 
	 * @param pMaxValue
	 */
	public final void setProgressMax(long pMaxValue) {
		this.progressMaxValue = pMaxValue;
	}

	/**
	 * @return le progressValue
	 */
	public final long getProgress() {
		return progressValue;
	}

	public final long getProgressMax() {
		return progressMaxValue;
	}

	public final void setIndeterminate(boolean bSetIndeterminate) {
		// Switching to determinate resets the maximum to 100. Switching to indeterminate leaves it
		// unchanged.
		if (!bSetIndeterminate)
			setProgressMax(100);

		indeterminate = bSetIndeterminate;
	}

	public final boolean isIndeterminate() {
		return this.indeterminate;
	}

	/**
	 * Order matters: flag and interrupt first, then record the interrupt exception so that
	 * getLastException() returns it, then send the final event with value 100.
	 */
	public void cancel() {
		canceled = true;
		interrupt();
		MessageInfo infoError = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt",
			(String) null);
		MessageStack.getInstance().addMessage(infoError);
		ExceptionInterrupt ex = new ExceptionInterrupt();
		ex.setMessageInfo(infoError);
		// Captures the stack of the thread calling cancel(), not of the task thread.
		ex.fillInStackTrace();
		addException(ex);
		progress(getCurrentPhase(), 100, 13);

	}

	public final boolean wasCanceled() {
		return canceled;
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * @param name
	 * @param value
	 */
	public final void setData(String name, Object value) {
		// Hashtable rejects null names and values with NullPointerException.
		datas.put(name, value);
	}

	/**
	 * Retourne la donnée de progression affecté
	 * 
	 * @param name
	 * @return
	 */
	public final Object getData(String name) {
		return datas.get(name);
	}

	/**
	 * @return the currentDescription
	 */
	public final String getCurrentDescription() {
		return currentDescription;
	}

	/**
	 * @param description
	 *            the currentDescription to set
	 */
	public final void setCurrentDescription(String description) {
		this.currentDescription = description;
	}

}

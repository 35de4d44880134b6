package com.galretia.userinterface.brand.kapsys.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * Definition of the events that can occur during the kapsync process.
 *
 */
public final class KapsyncEvent extends EventObject  {

	/**
	 * The usual serial id
	 */
	private static final long serialVersionUID = 7821414732552098375L;

	/** Code for error messages. */
    public static final int KAPSYNCNOCONNECTIONE01   = 0;

    /** Code for error messages. */
    public static final int KAPSYNCNOSERVERE02       = 1;

    /** Code for error messages. */
    public static final int KAPSYNCENOKAPSYS03       = 2;

    /** Code for warning messages. */
    public static final int KAPSYNCESUPPORTCONTACT04 = 3;

    /** Code for warning messages. */
    public static final int KAPSYNCREGISTERSTATUS0E05= 4;

    /** Code for information messages. */
    public static final int KAPSYNCREGISTERSTATUS206 = 5;

    /** Code for information messages. */
    public static final int KAPSYNCREGISTERSTATUS207 = 6;

    /** Code for information messages. */
    public static final int KAPSYNCSYNCOKE11         = 7;

    /** Code for information messages. */
    public static final int KAPSYNCSYNCINPROGRESSE12 = 8;

    /** Code for information messages. */
    public static final int KAPSYNCSYNCCANCELLEDE13  = 9;

    /** Code for information messages. */
    public static final int KAPSYNCSYNCERRORE14      = 10;

    /** Code for the normal mode. */
    public static final int KAPSYNCNORMAL= 11;
	
    /**
     * Event code passed to the constructor; fire() picks the listener callback from it, and codes
     * with no case there, such as KAPSYNCNORMAL, reach no listener.
     */
    private int type =	0;
    
	public static final int KAPSYNC_LOGIN_STATUS        = 101;
	public static final int KAPSYNC_SYSTEMTREE_UPLOADED = 102;
	public static final int KAPSYNC_SYSTEMTREE_ERROR    = 103;
	public static final int KAPSYNC_LOGIN_ERROR         = 104;
	public static final int KAPSYNC_LOGIN_RETRY         = 105;
	public static final int KAPSYNC_SYNC_OK             = 106;
	public static final int KAPSYNC_SYNC_ERROR          = 107;

	public static final int KAPSYNC_REGISTERCHECK_OK      = 109;
	public static final int KAPSYNC_REGISTERCHECK_FAILED  = 110;
	public static final int KAPSYNC_INTERRUPT             = 111;
	public static final int KAPSYNC_NOCONNECTION          = 112;

	public static final int KAPSYNC_SYNC_STARTED          = 113;
	
	/**
	 * Details on the status
	 */
	public int detail = -1;
	
	/**
	 * Constructor
	 * @param source The source
	 * @param type The type
	 */
	public KapsyncEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	/**
	 * Call an event.
	 * @param listeners A list of {@linkplain KapsyncListener}
	 */
	public void fire(Vector<KapsyncListener> listeners) {
		// Listeners are called synchronously on the calling thread, in list order; a null entry
		// fails the instanceof check and is skipped.
		for(int i=0;i<listeners.size();i++) {
			if(listeners.elementAt(i) instanceof KapsyncListener){
				KapsyncListener listener = (KapsyncListener) listeners.elementAt(i);
				// Each listener gets at most one callback per event, chosen by the type and, for
				// login status, also by detail.
				switch (this.getType()) {
				case KAPSYNCNOCONNECTIONE01:
					listener.noConnectionE01(this);		
					break;
				case KAPSYNCNOSERVERE02:
					listener.noServerE02(this);
					break;
				case KAPSYNCENOKAPSYS03:
					listener.noKapsysE03(this);
					break;
				case KAPSYNCESUPPORTCONTACT04:
					listener.supportContactE04(this);
					break;
				case KAPSYNCREGISTERSTATUS0E05:
					listener.registerStatus0E05(this);
					break;
				case KAPSYNCREGISTERSTATUS206:
					listener.registerStatus2E06(this);
					break;
				case KAPSYNCREGISTERSTATUS207:
					listener.registerStatus3E07(this);
					break;
				case KAPSYNCSYNCOKE11:
					listener.synchroOKE11(this);
					break;
				case KAPSYNCSYNCINPROGRESSE12:
					listener.syncInProgressE12(this);
					break;
				case KAPSYNCSYNCCANCELLEDE13:
					listener.syncCancelledE13(this);
					break;
				case KAPSYNCSYNCERRORE14:
					listener.syncErrorE14(this);
					break;

				case KAPSYNC_LOGIN_STATUS:
					// The login callback depends on detail, which must be set before fire(): 0 new
					// user, 1 OK, 2 rejected, 3 bad password; the default -1 or any other value
					// calls nothing.
					switch(detail) {
					case 0:
						listener.loginNewUser(this);
						break;
					case 1:
						listener.loginOK(this);
						break;
					case 2:
						listener.loginRejected(this);
						break;
					case 3:
						listener.loginBadPassword(this);
						break;
					}
					break;
				// Success and failure share one callback; the flag is true only for
				// KAPSYNC_SYSTEMTREE_ERROR.
				case KAPSYNC_SYSTEMTREE_UPLOADED:
				case KAPSYNC_SYSTEMTREE_ERROR:
					listener.treeUploadFinished(this, this.getType()==KAPSYNC_SYSTEMTREE_ERROR);
					break;
				case KAPSYNC_LOGIN_ERROR:
					listener.loginError(this);
					break;
				case KAPSYNC_LOGIN_RETRY:
					listener.loginRetry(this);
					break;
					
				case KAPSYNC_SYNC_OK:
				case KAPSYNC_SYNC_ERROR:
					// The flag is true only for KAPSYNC_SYNC_ERROR, so KAPSYNC_SYNC_OK reports
					// false.
					listener.syncFinished(this, this.getType()==KAPSYNC_SYNC_ERROR);
					break;
					
				case KAPSYNC_REGISTERCHECK_OK:
				case KAPSYNC_REGISTERCHECK_FAILED:
					// The flag is true only for KAPSYNC_REGISTERCHECK_FAILED.
					listener.registerFinished(this, this.getType()==KAPSYNC_REGISTERCHECK_FAILED);
					break;
				
				case KAPSYNC_INTERRUPT:
					listener.interrupted(this);
					break;
					
				// Both no-connection codes land in noConnectionE01, so a listener can only tell
				// them apart through getType().
				case KAPSYNC_NOCONNECTION:
					listener.noConnectionE01(this);
					break;
				case KAPSYNC_SYNC_STARTED:
					listener.syncStarted(this);
					break;
				}
			}
		}
	}
	
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Additional data
	 */
	private Object data;

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}
	
	
}

package com.galretia.userinterface.brand.kapsys.events;

import java.util.EventListener;

/**
 * Receives every callback chosen by KapsyncEvent.fire(), which calls one method per event.
 * noConnectionE01 serves both KAPSYNCNOCONNECTIONE01 and KAPSYNC_NOCONNECTION. The four login
 * methods are reached only through KAPSYNC_LOGIN_STATUS with detail 0 to 3. fire() never calls
 * serverError. There is no adapter class, so every implementation must supply all methods, even as
 * empty bodies.
 */
public interface KapsyncListener extends EventListener {

	/**
	 * Called when the kapsync is unable to reach the server.
	 * @param event The {@linkplain KapsyncEvent}
	 */
    public void noConnectionE01(KapsyncEvent event);
	
    /**
     * Called when the server cannot be reached.
     * @param event The {@linkplain KapsyncEvent}
     */    
    public void noServerE02(KapsyncEvent event);

    /**
     * Called when the kapsys is not available.
     * @param event The {@linkplain KapsyncEvent}
     */    
    public void noKapsysE03(KapsyncEvent event);

    /**
     * Called when the customer should call for support.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void supportContactE04(KapsyncEvent event);

    /**
     * Called for the registration status 0.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void registerStatus0E05(KapsyncEvent event);

    /**
     * Called for the registration status 2.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void registerStatus2E06(KapsyncEvent event);

    /**
     * Called for the registration status 3.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void registerStatus3E07(KapsyncEvent event);

    /**
     * Called when a synchronization has ended successfully.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void synchroOKE11(KapsyncEvent event);
    
    /**
     * Called when a synchronization is in progress.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void syncInProgressE12(KapsyncEvent event);

    /**
     * Called when a synchronization was cancelled.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void syncCancelledE13(KapsyncEvent event);

    /**
     * Called when a synchronization failed.
     * @param event The {@linkplain KapsyncEvent}
     */  
    public void syncErrorE14(KapsyncEvent event);
	
    /**
     * Called when we must create a new account
     * @param event
     */
    public void loginNewUser(KapsyncEvent event);
    
    /**
     * Called when the login was accepted
     * @param event
     */
    public void loginOK(KapsyncEvent event);
    
    /**
     * Called when the login was rejected
     * @param event
     */
    public void loginRejected(KapsyncEvent event);

    /**
     * Called when the password was wrong
     * @param event
     */
    public void loginBadPassword(KapsyncEvent event);

    /**
     * Called when an error occurred during login
     * @param event
     */
    public void loginError(KapsyncEvent event);

    /**
     * Called when the login should be retried
     * @param event
     */
    public void loginRetry(KapsyncEvent event);

    /**
     * Called when the system tree was uploaded to the server
     * @param event
     * @param error
     */
    public void treeUploadFinished(KapsyncEvent event, boolean error);
    
    /**
     * Called when the sync is starting
     * @param event The event
     */
    public void syncStarted(KapsyncEvent event);

    /**
     * Called when the sync is finished
     * @param event The event
     * @param error true if the sync failed
     */
    public void syncFinished(KapsyncEvent event, boolean error);

    /**
     * Called when the kapsys registration is finished
     * @param event The event
     * @param error true if the registration failed
     */
    public void registerFinished(KapsyncEvent event, boolean error);
    
    /**
     * Called when the server encounters a problem that it can't handle.
     * @param event
     */
    public void serverError(KapsyncEvent event);
    
    /**
     * Called when the process has been interrupted
     * @param event
     */
    public void interrupted(KapsyncEvent event);
    
}

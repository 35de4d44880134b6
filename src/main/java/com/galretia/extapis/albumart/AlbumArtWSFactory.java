package com.galretia.extapis.albumart;

import com.galretia.utils.MessageStack;

import java.util.Vector;

/**
 * Registry of album art services, filled by class name through addAlbumArtWSPlugin and shared by
 * every caller of this class.
 */
public final class AlbumArtWSFactory {
	
	/**
	 * getAlbumArtWSPlugins hands out this very Vector, so anything a caller adds or removes
	 * through it changes the registry itself.
	 */
	private static Vector<IAlbumArtWS> vAlbumArtWSPlugins = new Vector<IAlbumArtWS>();
	
	/**
	 * Try to instance the given class name, and add it to the list
	 * if it successes.
	 * 
	 * @param className String Class name
	 */
	public static void addAlbumArtWSPlugin(String className) {
		// A name that cannot be loaded or instantiated gives null and is skipped. The same name
		// added twice registers two separate instances.
		IAlbumArtWS aw = getAlbumArtWS(className);
		
		if (aw != null) {
			vAlbumArtWSPlugins.add(aw);
		}
	}
	/**
	 * Forbid direct instance creation for this class.
	 */
	private AlbumArtWSFactory() {
		super();
	}

	/**
	 * Return the collection of available {@link IAlbumArtWS} implementations.
	 * @return Vector<IAlbumArtWS>
	 */
	public static Vector<IAlbumArtWS> getAlbumArtWSPlugins() {
		return vAlbumArtWSPlugins;
	}
	
	/**
	 * @return {@link IAlbumArtWS} First element of the list, or null if the list is empty
	 */
	public static IAlbumArtWS getFirstAlbumArtWS() {
		IAlbumArtWS aw = null;
		
		// An empty registry gives null, so callers must check before use.
		if (vAlbumArtWSPlugins.size() > 0)
			aw = (IAlbumArtWS) vAlbumArtWSPlugins.get(0);

		return aw;
	}

	/** Retrieve an {@link IAlbumArtWS} implementation instance, silently return null if something goes wrong
	 * @param className the full name of the java class to which a new instance will be
	 * 		created
	 * @return {@link IAlbumArtWS} instance of IAlbumArtWS, or null
	 */
	public static IAlbumArtWS getAlbumArtWS(final String className) {
		// A null name returns null without recording anything on the MessageStack.
		if (className != null) {
			try {
				// The class needs an accessible no-argument constructor. A class that loads but
				// does not implement IAlbumArtWS throws ClassCastException, which is not caught
				// here and reaches the caller.
				final IAlbumArtWS aw = (IAlbumArtWS) Class.forName(className).newInstance();
				
				if (aw == null) {
					return null;
				}

				return aw;
				
			} catch (ClassNotFoundException e) {
				MessageStack.getInstance().addException(e);
			} catch (InstantiationException e) {
				MessageStack.getInstance().addException(e);
			} catch (IllegalAccessException e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}	
}

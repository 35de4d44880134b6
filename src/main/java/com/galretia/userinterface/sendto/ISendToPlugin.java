package com.galretia.userinterface.sendto;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.OutputType;

import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

/**
 * Plugin contract for exporting media references to an external service. A plugin gets its shell
 * through initShell, can be enabled or disabled, and declares which output types it accepts.
 */
public interface ISendToPlugin {
	/**
	 * Initializes this plugin with the given shell.
	 *
	 * @param shell
	 *            shell this plugin can use.
	 */
	void initShell(final Shell shell);

	/**
	 * Gets the service name of this plugin.
	 *
	 * @return Service name.
	 */
	String getServiceName();

	/**
	 * Gets the icon of the service.
	 *
	 * @return Image resource name for icon.
	 */
	String getServiceIcon();

	/**
	 * Gets the home page of the service published by this plugin.
	 *
	 * @return Home page URL.
	 */
	String getServiceHomePage();

	/**
	 * Sends the given media to this service.
	 *
	 * @param urllist
	 *            - List of media to export to this service.
	 */
	void sendTo(Vector<MediaReference> urllist);

	/**
	 * Returns the acceptable types of output for this plugin.
	 *
	 * @return possible input types.
	 */
	Vector<OutputType> getPossibleInputs();

	void configure() ;

	void setPluginEnabled(boolean enabled);

	boolean isPluginEnabled();
}

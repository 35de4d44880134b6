/*
 * Applies one brand's settings when configure() is called. It replaces the language lists in
 * LocaleMessageManager and writes product identity, feature switches, a default format file
 * system, a code length and one custom property into the shared SystemProperties singleton. Every
 * value is a fixed literal, so calling it again writes the same state.
 */
package com.galretia.configuration.brand.kapsys.kapmanagerdv;

import com.galretia.configuration.IConfigurator;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/**
 * @see IConfigurator
 */
public final class Configurator implements IConfigurator {
	
	public void configure() {
		// Reset the set of languages proposed for the language combo box
		LocaleMessageManager.LANG_CODES = new String[] {"ar", "cs", "da", "de", 
				"en", "es", "fr", "it", "nl", "no", "pt", "sv", "tr"};
		// Parallel to LANG_CODES: entry i here labels code i there, so both arrays must keep the
		// same length (13) and order.
		LocaleMessageManager.LANG_NAMES = new String[] {"$ui.Arabic", "$ui.Czech", 
				"$ui.Danish", "$ui.German", "$ui.English", "$ui.Spanish", 
				"$ui.French", "$ui.Italian", "$ui.Dutch", "$ui.Norwegian", 
				"$ui.Portugese", "$ui.Swedish", "$ui.Turkish"};
		
		// Every setter below writes to this one shared instance, so these values are seen by all
		// other users of SystemProperties.
		final SystemProperties instance = SystemProperties.getInstance();
		
		instance.setProductName("Kapmanager MOBILITY");
		instance.setManufacturer("kapsys");
		instance.setManufacturerName("Kapsys");
		instance.setProductID("kapmanagerdv");
		
		// Assume that every device is from the given manufacturer
		instance.setForceDeviceManufacturer(true);
		
		// Those feature are disabled in this configuration
		instance.setFeatureFilterTree(false);
		instance.setFeatureFilterTreeFolder(false);
		instance.setFeatureThumbnails(false);
		instance.setFeaturePlayList(false);
		instance.setFeatureMediaDetails(false);
		instance.setFeaturePlayerTab(false);
		instance.setFeatureCdRip(false);
		instance.setFeatureRadioTab(false);
		instance.setFeatureFavPaneTab(false);
		instance.setFeatureImageTab(false);
		instance.setFeatureSyncTarget(false);
		instance.setFeaturePodcastCustomTags(false);
		// This is a registration setting, not a feature, but it is also turned off here.
		instance.setRegisterRequired(false);
		instance.setFeatureAddDefaultUserMediaFolders(false);
		instance.setFeatureMultiDisk(false);
		// Unlike most of the surrounding calls, the firmware upgrader, its web popup, tray
		// notification, the auto-update popup and media-catcher-only mode are switched on.
		instance.setFeatureFirmwareUpgrader(true);
		instance.setfeatureFirmwareUpgraderWebPopup(true);
		instance.setFeatureSystemTrayNotification(true);
		instance.setFeatureAllowUploadMediaLib(false);
		instance.setFeatureKeepSourceHistory(false);
		instance.setFeaturePopupOnAutoUpdate(true);
		instance.setFeaturePodcastsTab(false);
		instance.setMediaCatcherOnly(true);
		
		// The media tab is also turned off, in a separate call after the block.
		instance.setFeatureMediaTab(false);
		
		// Default format file system
		instance.setDefaultFormatFileSys("FAT32");
		
		// Set code length
		instance.setCodeLength(4);
		
		// Define custom option
		setCustom();
	}
	
	/**
	 * Define the custom system XML key property
	 */
	private void setCustom() {
		// The property value is built by appending four literal pieces and is stored under the
		// SystemXMLKey name.
		SystemProperties.getInstance().setCustomProperty("SystemXMLKey",
				new StringBuilder().append("oif").append("^\u02d8df").append("=^)^").append("\u201adf*").toString());
	}
}

package com.galretia.userinterface.register;

import com.galretia.utils.LocaleMessageManager;

import java.util.HashMap;

/**
 * Reference of a partner
 */
class PartnerReference {
	/**
	 * The id is the key in PartnersDirectory, so two references with the same id replace each
	 * other there.
	 */
	private String id = null;
	private String name = null;

	/* default (non localized) attributes */
	private String url = null;
	private String description = null;
	private String icon = null;
	private String tooltip = null;

	/* list of localized specific attributes, by key of lang */
	private HashMap<String, String> locUrl = new HashMap<String, String>();
	private HashMap<String, String> locDescription = new HashMap<String, String>();
	private HashMap<String, String> locIcon = new HashMap<String, String>();
	private HashMap<String, String> locTooltip = new HashMap<String, String>();

	public PartnerReference(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		// look for local translation
		String lang = LocaleMessageManager.getInstance().getLangCode();
		// A translation for the current language code wins over the default. A translation stored
		// as null is returned as null rather than falling back to the default.
		if (locUrl.containsKey(lang)) {
			return locUrl.get(lang);
		} else {
			return url;
		}
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		// Same as passing no language: this sets the default, non-localized value.
		setUrl(url, null);
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url, String lang) {
		// A null or empty lang sets the default value. Any other lang stores a translation,
		// replacing an earlier one for that lang.
		if (lang != null && lang.length() > 0) {
			locUrl.put(lang, url);
		} else {
			this.url = url;
		}
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		// look for local translation
		String lang = LocaleMessageManager.getInstance().getLangCode();
		// Same lookup rule as getUrl.
		if (locDescription.containsKey(lang)) {
			return locDescription.get(lang);
		} else {
			return description;
		}
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		// Sets the default, non-localized value.
		setDescription(description, null);
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description, String lang) {
		// Same rule as setUrl(String, String).
		if (lang != null && lang.length() > 0) {
			locDescription.put(lang, description);
		} else {
			this.description = description;
		}
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		// look for local translation
		String lang = LocaleMessageManager.getInstance().getLangCode();
		// Same lookup rule as getUrl.
		if (locIcon.containsKey(lang)) {
			return locIcon.get(lang);
		} else {
			return icon;
		}
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		setIcon(icon, null);
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon, String lang) {
		// Same rule as setUrl(String, String).
		if (lang != null && lang.length() > 0) {
			locIcon.put(lang, icon);
		} else {
			this.icon = icon;
		}
	}

	/**
	 * @return the tooltip
	 */
	public String getTooltip() {
		// look for local translation
		String lang = LocaleMessageManager.getInstance().getLangCode();
		// Same lookup rule as getUrl.
		if (locTooltip.containsKey(lang)) {
			return locTooltip.get(lang);
		} else {
			return tooltip;
		}
	}

	/**
	 * @param tooltip the tooltip to set
	 */
	public void setTooltip(String tooltip) {
		setTooltip(tooltip, null);
	}

	/**
	 * @param tooltip the tooltip to set
	 */
	public void setTooltip(String tooltip, String lang) {
		// Same rule as setUrl(String, String).
		if (lang != null && lang.length() > 0) {
			locTooltip.put(lang, tooltip);
		} else {
			this.tooltip = tooltip;
		}
	}
}

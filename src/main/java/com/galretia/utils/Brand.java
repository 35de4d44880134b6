/*
 * Supplies branding data. A lazily created single instance reads the manufacturer name once, and
 * the URL getters look up UI properties, trying a key suffixed with the current language code
 * before the plain key.
 */
package com.galretia.utils;

public final class Brand {

    private static Brand theInstance = null;
    /**
     * Static, yet set only in the constructor, so it holds the manufacturer read when the first
     * instance is built.
     */
    private static String name = null;

    private Brand() {
        name = SystemProperties.getInstance().getManufacturer();
    }

    public static Brand getInstance() {

        if (theInstance==null) {
            theInstance = new Brand();
        }

        return theInstance;
    }

    public String getSiteURL() {
        String url = UIProperties.getInstance().getValue("BrandURL" + LocaleMessageManager.getInstance().getLangCode());
        // If neither the language-specific nor the plain key exists, null is returned.
        if (url==null)
        	url = UIProperties.getInstance().getValue("BrandURL");
		return url;
	}

    public String getIconName() {
        return "32-logo-" + name + ".png";
    }

    public String getFlowRepoURL() {
        String url = UIProperties.getInstance().getValue("FlowRepoURL" + LocaleMessageManager.getInstance().getLangCode());
        if (url==null)
        	url = UIProperties.getInstance().getValue("FlowRepoURL");
        // Unlike getSiteURL, missing keys give an empty string rather than null.
        if (url==null)
        	url = "";
		return url;
	}

    public String getName() {
        return name;
    }

    public String getRegisterURL() {
        return UIProperties.getInstance().getValue("registerURL");
    }

    public String getBuyURL() {
        return UIProperties.getInstance().getValue("buyURL");
    }
}

/*
 * Works out the display strings for one Locale once, in the constructor, and caches them for the
 * getters. They are the language name in that locale itself, the language and country names in the
 * application's current locale as given by LocaleMessageManager, and the country code. Language
 * names fall back to a "$ui." message lookup when Java only has an English name. A null locale
 * leaves every cached value null.
 */
package com.galretia.utils;

import java.util.Locale;

public final class LocaleHelper
{
    private Locale locale;

    private String languageNameInOwnLocale = null;
    private String languageNameInCurrentLocale = null;
    private String countryNameInCurrentLocale = null;
    private String countryCode = null;

    public LocaleHelper(Locale locale)
    {
        this.locale = locale;

        // With a null locale every cached field stays null, and getCode also returns null.
        if (this.locale != null)
        {
            languageNameInOwnLocale = initLanguageNameInOwnLocale();
            languageNameInCurrentLocale = initLanguageNameInCurrentLocale();
            countryNameInCurrentLocale = initCountryNameInCurrentLocale();
            // Locale.getCountry gives "" when the locale has no country part.
            countryCode = this.locale.getCountry();
        }
    }

    public String getCode()
    {
        if (locale != null)
        {
            return locale.getLanguage();
        }
        return null;
    }

    /**
     * If the locale is not English but its own display name equals its English one, the name is
     * taken as untranslated. It is then looked up as "$ui." plus the capitalized name. For
     * example, "breton" both ways becomes key "$ui.Breton".
     */
    private String initLanguageNameInOwnLocale()
    {
        Locale language = locale;

        String lang = locale.getDisplayLanguage(language);

        if (!locale.getLanguage().equalsIgnoreCase("en") &&
                lang.equalsIgnoreCase(locale.getDisplayLanguage(Locale.ENGLISH)))
        {
            lang = capitalizeFirst(lang);
            lang = LocaleMessageManager.getInstance().getMessage("$ui." + lang,
                    language);
        }
        return capitalizeFirst(lang, language);
    }

    /**
     * Same fallback as initLanguageNameInOwnLocale, but both the name and the message lookup use
     * the application's current locale.
     */
    private String initLanguageNameInCurrentLocale()
    {
        Locale language = LocaleMessageManager.getInstance().getLocale();

        String lang = locale.getDisplayLanguage(language);

        if (!locale.getLanguage().equalsIgnoreCase("en") &&
                lang.equalsIgnoreCase(locale.getDisplayLanguage(Locale.ENGLISH)))
        {
            lang = capitalizeFirst(lang);
            lang = LocaleMessageManager.getInstance().getMessage("$ui." + lang,
                    language);
        }
        return capitalizeFirst(lang, language);
    }

    private String initCountryNameInCurrentLocale()
    {
        Locale currentLocale = LocaleMessageManager.getInstance().getLocale();
        // A locale without a country gives "" from getDisplayCountry, and capitalizeFirst keeps it
        // "".
        return capitalizeFirst(locale.getDisplayCountry(currentLocale), currentLocale);
    }

    /**
     * Uppercases the first character with the default locale; "" stays "" and null stays null.
     */
    private String capitalizeFirst(String value)
    {
        if (value != null)
        {
            if (value.length() >= 1)
            {
                String firstLetter = value.substring(0, 1);
                String rest = value.substring(1);
                return firstLetter.toUpperCase() + rest;
            }
            else
                return "";
        }
        return null;
    }

    /**
     * Uses locale-specific uppercasing for the first character, which matters for cases such as
     * Turkish dotted i. It falls back to the default-locale version when locale is null.
     */
    private String capitalizeFirst(String value, Locale locale)
    {
        if (locale == null)
            return capitalizeFirst(value);
        if (value != null)
        {
            if (value.length() >= 1)
            {
                String firstLetter = value.substring(0, 1);
                String rest = value.substring(1);
                return firstLetter.toUpperCase(locale) + rest;
            }
            else
                return "";
        }
        return null;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public String getCountryNameInCurrentLocale()
    {
        return countryNameInCurrentLocale;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getLanguageNameInCurrentLocale()
    {
        return languageNameInCurrentLocale;
    }

    public String getLanguageNameInOwnLocale()
    {
        return languageNameInOwnLocale;
    }
}

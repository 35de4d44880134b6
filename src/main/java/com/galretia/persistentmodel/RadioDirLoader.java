/*
 * Reads and writes the radio-directory XML for a RadioDirectory. When loading, each category
 * element registers its title and icon, then turns each outline below it into a RadioReference
 * with defaults for any missing fields. Files under the application directory are factory files:
 * only radios whose format this platform can play are kept, and they go in through
 * addFactoryRadio. Other files add every radio through addRadio. When saving, addElement writes
 * one category with only the radios marked with user status.
 */
package com.galretia.persistentmodel;

import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A loader of the file that contain the description of the radio directory.
 * 
 */
final public class RadioDirLoader extends RepositoryLoader {
    private static final String ROOTELEMENT = "radiodir";
    private static final String CATEGORYELEMENT = "category";
    private static final String OUTLINEELEMENT = "outline";
    private static final String TEXTATTRIBUTE = "text";
    private static final String STREAMURLATTRIBUTE = "streamUrl";
    private static final String HTMLURLATTRIBUTE = "htmlUrl";
    private static final String IDATTRIBUTE = "id";
    private static final String TITLEATTRIBUTE = "title";
    private static final String ICONATTRIBUTE = "icon";
    private static final String LANGATTRIBUTE = "dd_lang";
    private static final String EXPLATTRIBUTE = "dd_explicit";
    private static final String TYPEATTRIBUTE = "dd_type";
    private static final String FORMATATTRIBUTE = "dd_format";
    private static final String BITRATEATTRIBUTE = "bitrate";
    private static final String HIDDENATTRIBUTE = "hidden";
    
    private static final String STYPE_NONE="";
    private static final String STYPE_AUDIO="audio";
    private static final String STYPE_VIDEO="video";
    private static final String STYPE_MIXED="mixed";
    private static final String STYPE_IMAGE="image";

    private RadioDirectory radioDirectory;
    
    /**
     * True when the file lies under the application directory, as decided in the constructor; it
     * switches on the platform filter and the factory add path in initElement.
     */
    private boolean factoryRepo=false;

    public RadioDirLoader(String sFile, RadioDirectory its) {
        super(sFile);
        radioDirectory = its;

        File file = new File(sFile);

        File parent = new File(SystemProperties.getApplicationDir());

        // Any file outside the application directory, such as the user's copy under the config
        // path, counts as a user file.
        factoryRepo = FileHelper.isParentFolder(parent, file);
    }

    @Override
    protected String getRootTag() {
        return ROOTELEMENT;
    }

    @Override
    protected String getElementTag() {
        return CATEGORYELEMENT;
    }

    @Override
    public int initElement(Element loading) {
        // A category with no title or icon attribute is still registered, because DOM getAttribute
        // gives an empty string rather than null when the attribute is missing.
        String category = loading.getAttribute(TITLEATTRIBUTE);
        String icon = loading.getAttribute(ICONATTRIBUTE);
        radioDirectory.addCategory(category, icon);
        // getElementsByTagName matches outline elements at any depth below this category, not only
        // its direct children.
        NodeList radios = loading.getElementsByTagName(OUTLINEELEMENT);
        for (int i = 0; i < radios.getLength(); i++) {
            Element defUrl = (Element) radios.item(i);
            RadioReference rr = new RadioReference();
            String sStreamURL = defUrl.getAttribute(STREAMURLATTRIBUTE);
            // An entry without a stream URL is skipped entirely, because the directory indexes
            // radios by that URL.
            if ((sStreamURL != null) && (sStreamURL.length() != 0)) {
                rr.setStreamURL(sStreamURL);
                String sTitle = defUrl.getAttribute(TEXTATTRIBUTE);
                if ((sTitle != null) && (sTitle.length() > 0)) {
                    rr.setTitle(sTitle);
                } else {
                    rr.setTitle(LocaleMessageManager.getInstance().getMessage(
                            "$ui.Unknown"));
                }
                rr.setHtmlURL(defUrl.getAttribute(HTMLURLATTRIBUTE));

                
                String sId = defUrl.getAttribute(IDATTRIBUTE);
                if ((sId != null) && (sId.length() > 0)) {
                    rr.setId(sId);
                } else {
                    // With no id attribute, the id is derived from the stream URL, so the same URL
                    // gives the same id on every load.
                    rr.setId(FileHelper.md5FromString(sStreamURL));
                }

                
                rr.setExplicit(defUrl.getAttribute(EXPLATTRIBUTE));                
                rr.setLanguage(defUrl.getAttribute(LANGATTRIBUTE));

                // The type codes are audio 1, image 2, video 3 and mixed 4, matched ignoring case.
                // Any other text, such as "podcast", stays 0. addElement maps these codes back to
                // the same strings.
                int type = 0;
                       
                String radioType = defUrl.getAttribute(TYPEATTRIBUTE);
                if (radioType != null) {
                    if (radioType.equalsIgnoreCase(STYPE_AUDIO)) {
                        type = 1;
                    } else if (radioType.equalsIgnoreCase(STYPE_IMAGE)) {
                        type = 2;
                    } else if (radioType.equalsIgnoreCase(STYPE_VIDEO)) {
                        type = 3;
                    } else if (radioType.equalsIgnoreCase(STYPE_MIXED)) {
                        type = 4;
                    }                                              
                }

                rr.setType(type);

                String sHidden = defUrl.getAttribute(HIDDENATTRIBUTE);
                // Only the text "true", in any case, hides the radio; "yes" or "1" leave it
                // visible.
                rr.setHidden(sHidden != null && sHidden.equalsIgnoreCase("true"));             

                String bitrate= defUrl.getAttribute(BITRATEATTRIBUTE);
                if ((bitrate != null) && (bitrate.length() > 0)){
                    int br=0;
                    try{
                        // A non-numeric bitrate such as "128k" becomes 0. An empty attribute never
                        // reaches this point, so the bitrate is left unset.
                        br=Integer.parseInt(bitrate);
                    }
                    catch (NumberFormatException nfe ){
                        br = 0;
                    }
                    rr.setBitrate(br);
                }
                
                String format= defUrl.getAttribute(FORMATATTRIBUTE);
                if ((format != null) && (format.length() > 0))
                    rr.setFormat(format);    
                
                // Only keep the factory radios whose stream format the platform can play
                boolean hasPlayableStream=false;
                // On Windows, only ASX, MMS, M3U or a missing format pass. On Mac, only PLS
                // passes. On any other platform nothing passes, so no factory radio is kept there.
                // The comparison is case-sensitive, so "pls" fails on Mac.
                if (SystemProperties.isWindows()){
                    if ( format.equals("ASX") || format.equals("MMS") || format.equals("M3U") || format.equals("")){
                        hasPlayableStream=true;               
                    }
                }
                else if (SystemProperties.isMac()){
                    if (format.equals("PLS"))
                        hasPlayableStream = true;
                }
                            
                // The else binds to the inner if. Radios from a user file always go to addRadio,
                // which gives them user status. Factory radios go to addFactoryRadio only when
                // they are playable.
                if (hasPlayableStream || !factoryRepo)
                    if (factoryRepo)
                        radioDirectory.addFactoryRadio(category, rr);
                        else
                    radioDirectory.addRadio(category, rr);
            }
        }
        // Returns 1 for every category, whatever was read or skipped.
        return 1;
    }

    @Override
    protected void addElement(String category, Element node) {
        // Builds the category element with its icon, then adds the category's radios in title
        // order.
        Document doc = node.getOwnerDocument();
        Element categoryNode = doc.createElement(CATEGORYELEMENT);
        categoryNode.setAttribute(TITLEATTRIBUTE, category);
        categoryNode
                .setAttribute(ICONATTRIBUTE, radioDirectory.getCategoryIcon(category));
        node.appendChild(categoryNode);
        Iterator<RadioReference> eRadios = radioDirectory.getSortedRadioIteratorByCategory(category);
        while (eRadios.hasNext()) {
            RadioReference rr = eRadios.next();
            // Only radios with repo status 1 are written. These are user-added radios and factory
            // radios that removeRadio has hidden. Plain factory radios stay out of this file and
            // come back from the factory file on load.
            if (rr.getRepoStatus() == 1) {
                Element defUrl = doc.createElement(OUTLINEELEMENT);
                defUrl.setAttribute(TEXTATTRIBUTE, rr.getTitle());
                defUrl.setAttribute(STREAMURLATTRIBUTE, rr.getStreamURL());
                defUrl.setAttribute(HTMLURLATTRIBUTE, rr.getHtmlURL());
                defUrl.setAttribute(IDATTRIBUTE, rr.getId());
                defUrl.setAttribute(EXPLATTRIBUTE, rr.getExplicit());
                defUrl.setAttribute(LANGATTRIBUTE, rr.getLanguage());
                
                // Type 0, or any unknown code, writes an empty dd_type, which initElement reads
                // back as 0.
                String radioType=STYPE_NONE;
                switch (rr.getType()) {
                    case 1:
                        radioType=STYPE_AUDIO;
                        break;
                    case 2:
                        radioType=STYPE_IMAGE;
                        break;
                    case 3:
                        radioType=STYPE_VIDEO;
                        break;
                    case 4:
                        radioType=STYPE_MIXED;
                        break;
                }
                defUrl.setAttribute(TYPEATTRIBUTE, radioType);
                defUrl.setAttribute(FORMATATTRIBUTE, rr.getFormat());
                // hidden is written only when true, and bitrate only when positive, so a reload
                // finds those attributes missing and leaves them unset.
                if (rr.isHidden())
                    defUrl.setAttribute(HIDDENATTRIBUTE, String.valueOf(rr.
                                    isHidden()));
                if (rr.getBitrate() > 0)
                    defUrl.setAttribute(BITRATEATTRIBUTE, String.valueOf(rr.getBitrate()));
                categoryNode.appendChild(defUrl);
            }
        }
    }

    @Override
    public Set<String> getKeys() {
        // These are the keys of radioByCategory, not of the icon map, so a category added through
        // addCategory that holds no radios is left out.
        return radioDirectory.getCategories();
    }

    @Override
    protected void initLoad(Element loadingPoint) {
        // No global properties, only the categories
    }

    @Override
    protected void initSave(Element savingPoint) {
        // No global properties, only the categories
    }

}

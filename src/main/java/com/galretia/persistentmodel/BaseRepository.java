/*
 * Loads plugin repositories from XML. Each element with the plugin tag names a class, an id and a
 * name. The class is instantiated reflectively, passed to the subclass hook initPluginSpecific,
 * and indexed under both its id and its name. Subclasses supply the root tag, the plugin tag and
 * the hook. The loader callbacks getElementTag and initElement are final and route to those.
 * getKeys returns null, addElement does nothing, and the initLoad and initSave hooks are empty.
 */
package com.galretia.persistentmodel;

import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public abstract class BaseRepository<T> extends RepositoryLoader {

    private static final boolean PRINTDEBUG = false;

    private static final String CLASSATTRIBUTE = "class";
    private static final String IDATTRIBUTE = "id";
    private static final String NAMEATTRIBUTE = "name";

    /**
     * 
     * @param sSubPath
     *            The sub path from the config path.
     */
    public BaseRepository(final String sSubPath) {
        // The sub path is appended directly to the config path with no separator added, so
        // "sourcepluginrepository.xml" becomes the config path followed by that file name.
        super(SystemProperties.getInstance().getConfigPath() + sSubPath);
    }

    /**
     * Both maps hold the same plugin objects. A later element with the same id or the same name
     * replaces the earlier entry in that map only.
     */
    private HashMap<String, T> genericPluginById = new HashMap<String, T>();
    private HashMap<String, T> genericPluginByName = new HashMap<String, T>();

    // Special methods.
    protected abstract String getPluginTag();

    protected abstract boolean initPluginSpecific(T pPlugin, Element pElem);

    //
    // Abstraction overridden and made final.
    //
    @Override
    protected final String getElementTag() {
        return getPluginTag();
    }

    @Override
    protected final int initElement(Element pElem) {
        return initPlugin(pElem);
    }
    @Override
    protected final Set<String> getKeys(){
        return null;
    }
    @Override
    protected final void addElement(String sKey, Element pElem){}

    /**
     * Returns 1 when a plugin is registered and 0 when the element is rejected. Every failure is
     * handled here, so the exceptions stay inside this method.
     */
    protected final int initPlugin(Element pElem) {

        String strClassName = pElem.getAttribute(CLASSATTRIBUTE);
        String strName = pElem.getAttribute(NAMEATTRIBUTE);
        String strId = pElem.getAttribute(IDATTRIBUTE);

        // DOM getAttribute returns "" for a missing attribute, so a missing class, id or name
        // rejects the element with message ERR-DD-RPO001.
        if ((strName.length() == 0) || (strId.length() == 0) || (strClassName.length() == 0)) {
            MessageInfo pMsg =
                    new MessageInfo(2, "ERR-DD-RPO001", "$err.NoClassDefinedDSRepo", strClassName);
            pMsg.addDetail(strId);
            pMsg.addDetail(strName);
            MessageStack.getInstance().addMessage(pMsg);

            return 0;
        }
        else {
            // Instantiate class.
            try {
                // Class.newInstance needs an accessible no-argument constructor. An
                // IllegalAccessException from it falls to the last catch.
                Object pParentPlugin = Class.forName(strClassName).newInstance();
                // The cast to T is unchecked. A class of the wrong type fails with a
                // ClassCastException when the subclass hook receives it, which the first catch
                // reports.
                if (!initPluginSpecific((T) pParentPlugin, pElem)) {
                    // A plugin rejected by the hook is not put in either map.
                    return 0;
                }
                genericPluginById.put(strId, (T) pParentPlugin);
                genericPluginByName.put(strName, (T) pParentPlugin);
                return 1;
            }
            catch (ClassCastException pE) {
                MessageInfo pMsg =
                        new MessageInfo(2, "ERR-DD-RPO002", "$err.InvalidClassNameDSRepo",
                            strClassName);

                pMsg.addDetail(strId);
                pMsg.addDetail(strName);
                pMsg.addDetail(pE.getMessage());

                MessageStack.getInstance().addMessage(pMsg);

                return 0;
            }
            catch (InstantiationException pE) {
                MessageInfo pMsg =
                        new MessageInfo(2, "ERR-DD-RPO003", "$err.InstantiationProblemDSRepo",
                            strClassName);

                pMsg.addDetail(strId);
                pMsg.addDetail(strName);
                pMsg.addDetail(pE.getMessage());

                MessageStack.getInstance().addMessage(pMsg);

                return 0;
            }
            catch (ClassNotFoundException pE) {
                // A class that cannot be found is skipped without adding any message.
                return 0;
            }
            catch (Exception pE) {
                MessageInfo pMsg =
                        new MessageInfo(2, "ERR-DD-RPO004", "$err.PluginExceptionDSRepo", strClassName);
                pMsg.addDetail(strId);
                pMsg.addDetail(strName);
                pMsg.addDetail(pE.getMessage());
                MessageStack.getInstance().addMessage(pMsg);
                return 0;
            }
        }
    }

    public final T getPluginById(final String strId) {
        return genericPluginById.get(strId);
    }

    public final T getPluginByName(final String strName) {
        return genericPluginByName.get(strName);
    }

    /**
     * Iterates the by-name map, so plugins that share a name appear once, in HashMap order.
     */
    public final Iterator<T> getIterator() {
        return genericPluginByName.values().iterator();
    }

    @Override
    protected void initLoad(Element e){
    }
    @Override
    protected void initSave(Element e){
    }
}

/*
 * Describes transformer plugins for BaseRepository: the root and entry tag names, and a per-plugin
 * init step that hands each plugin element to its TransformerInterface instance.
 */
package com.galretia.persistentmodel;

import com.galretia.interfaces.TransformerInterface;

import org.w3c.dom.Element;

/**
 * This is the repository that describe the Transformers plugins.
 *
 */
final public class TransformerRepository extends BaseRepository<TransformerInterface> {

    private static final String ROOTELEMENT = "TransformerRepository";
    private static final String PLUGINELEMENT = "TransformerPlugin";

    public TransformerRepository() {
        // Uses the plain file name transformerrepository.xml; the other constructor takes a
        // caller-given path.
        super("transformerrepository.xml");
    }
    
    public TransformerRepository(String filePath) {
        super(filePath);
    }

    @Override
    protected String getRootTag() {
        return ROOTELEMENT;
    }

    @Override
    protected String getPluginTag() {
        return PLUGINELEMENT;
    }

    @Override
    public boolean initPluginSpecific(TransformerInterface instance, Element plugin) {
        // Returns the instance's own initPlugin result unchanged.
        return instance.initPlugin(plugin);
    }

}

/*
 * Ties the plugin repository to data-source plugins. It reads "SourcePlugin" elements under a
 * "DataSourceRepository" root, by default from sourcepluginrepository.xml under the config path,
 * and lets each plugin initialize itself from its own element.
 */
package com.galretia.persistentmodel;

import com.galretia.interfaces.DataSourceInterface;

import org.w3c.dom.Element;

public final class DataSourceRepository extends BaseRepository<DataSourceInterface> {

    private static final String ROOTELEMENT = "DataSourceRepository";
    private static final String PLUGINELEMENT = "SourcePlugin";

    public DataSourceRepository() {
        super("sourcepluginrepository.xml");
    }

    public DataSourceRepository(final String sSubPath) {
        super(sSubPath);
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
    public boolean initPluginSpecific(final DataSourceInterface pDSI, final Element pElem) {
        return pDSI.initPlugin(pElem);
    }
}

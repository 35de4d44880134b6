package com.galretia.persistentmodel;

import com.galretia.datadispatcher.ISynchronizer;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * This is the repository of the transports. Each transport delegates its operations
 * to an {@link ISynchronizer} plugin, named by the class attribute of its element.
 */
public final class TransportRepository extends BaseRepository<ISynchronizer> {

    private static final String ROOTELEMENT = "TransportRepository";

    private LinkedHashMap<String, Transport> transportById = new LinkedHashMap<String, Transport>();

    public TransportRepository() {
        super("transportrepository.xml");
    }

    @Override
    protected String getRootTag() {
        return ROOTELEMENT;
    }

    @Override
    protected String getPluginTag() {
        return Transport.TRANSPORT;
    }

    @Override
    protected boolean initPluginSpecific(ISynchronizer plugin, Element element) {
        Transport transport = new Transport(plugin);
        transport.load(element);
        transportById.put(transport.getId(), transport);
        return true;
    }

    /**
     * @param id the id of the transport
     * @return the transport, or null if the id is null or unknown
     */
    public Transport getTransport(String id) {
        return transportById.get(id);
    }

    public Iterator<Transport> getTransports() {
        return transportById.values().iterator();
    }
}

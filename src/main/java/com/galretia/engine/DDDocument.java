package com.galretia.engine;

import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.StateListener;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DDDocument extends XMLSchedulableObjectWithInputs implements Runnable {

    private static final String ATTRIBUTEUNIQUEID = "uid";
    @Deprecated
    private static final String ATTRIBUTEDEVICE = "device";

    private static final String FLOW = "Flow";

    @Deprecated
    private String deviceId;
    private String uniqueId;

    // List of all flows
    private Vector<FlowInstance> flows = new Vector<FlowInstance>();

    private AllRepositories allRepo;

    // States of the document and his flows
    private DocumentState docState = new DocumentState();

    // If true, the flows' items are executed on the play syncher.
    private boolean playWhenExecute;

    DDDocument(AllRepositories allRepo) {
        super();
        this.allRepo = allRepo;
    }

    /**
     * Unique identifier of the XML object. Currently this is the name of the tag and the id.
     * 
     * @return "Document" + getId(), id is unique in the scope of the document.
     */
    public String getObjId() {
        return "Document" + getId();
    }

    protected boolean specificLoad(Element el) {
        deviceId = el.getAttribute(ATTRIBUTEDEVICE);
        uniqueId = el.getAttribute(ATTRIBUTEUNIQUEID);

        loadSchedule(el);

        NodeList nlf = el.getElementsByTagName(FLOW);

        for (int i = 0; i < nlf.getLength(); i++) {
            Element elf = (Element) nlf.item(i);
            FlowInstance flow = new FlowInstance(allRepo);
            if (flow.load(elf)) {
                flows.add(flow);
            }
        }
        return true;
    }

    /**
     * If true, the flows' items are executed on the play syncher.
     */
    public void setPlayOnExecute(boolean playOnExecute) {
        this.playWhenExecute = playOnExecute;
    }

    /**
     * Executes the enabled flows of the document, queuing them on the sync syncher.
     * 
     * @param dev
     */
    public boolean execute(DeviceInstance dev) {
        return realExecute(dev, true);
    }

    public boolean executePlay(DeviceInstance dev) {
        try {
            return realExecute(dev, false);
        } catch (RejectedExecutionException r) {
            return false;
        }
    }

    /**
     * Should be impossible to call this method, as a document should not be embedded on a other XmlObjectWihInputs
     * 
     * @param ec
     * @param tx
     * @return false is not OK.
     */
    public boolean execute(ExecutionContext ec, LinkedList<XMLObjectWithInputs> tx) {
        return false;
    }

    /**
     * Add an event listener on the document
     * 
     * @see StateListener
     * @param stateL
     */
    public void addEventListener(StateListener stateL) {
        if (docState != null) {
            docState.addEventListener(stateL);
        }
    }

    public int getCountEnabledflows() {
        int count = 0;
        for (int i = 0; i < flows.size(); i++) {
            if (!flows.get(i).isDisabled()) {
                count++;
            }
        }
        return count;
    }

    private boolean realExecute(DeviceInstance dev, boolean forStream) {
        // Initialize the document's state to not done (1) if there is something to execute, else done (2)
        if (flows.size() > 0) {
            docState.setState(1, null);
        } else {
            docState.setState(2, null);
        }

        int enabledFlowsLeft = getCountEnabledflows();
        for (int i = 0; i < flows.size(); i++) {
            if (!flows.get(i).isDisabled()) {
                ExecutionContext ec = new ExecutionContext(Locale.getDefault(), dev, allRepo.getPasswordRepository()
                    .getUserDB());
                ec.setDocState(docState);
                ec.setPlayOnExecute(playWhenExecute);
                ec.setItemId(new ItemIdentifier(getUniqueId(), flows.get(i).getUniqueId()));
                // If this is the last enabled flow, set the state as done
                if (--enabledFlowsLeft == 0) {
                    docState.setState(2, null);
                }
                ec.setFlowPos(i);
                ec.setFlowInstance(flows.get(i));
                ec.setInstanceName(this.getName() + i);
                ((FlowInstance) flows.get(i)).setContext(ec);
                // Refresh mode 0 runs the flow at once, the others are queued
                if (((FlowInstance) flows.get(i)).getHistory().getRefreshMode() == 0) {
                    ((FlowInstance) flows.get(i)).run();
                } else {
                    if (forStream) {
                        SystemProperties.getInstance().getSyncherSync().executeJob(flows.get(i));
                    } else {
                        SystemProperties.getInstance().getSyncherPlay().executeJob(flows.get(i));
                    }
                }
            }
        }
        return true;
    }

    public void run() {
        executePlay(null);
    }

    public Iterator<FlowInstance> getFlowIterator() {
        return flows.iterator();
    }

    @Deprecated
    public String getDeviceId() {
        return deviceId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setForRefresh(boolean forRefresh) {
        docState.setForRefresh(forRefresh);
    }

    public boolean isForRefresh() {
        return docState.isForRefresh();
    }

    public void setForSync(boolean forSync) {
        docState.setForSync(forSync);
    }

    public boolean isForSync() {
        return docState.isForSync();
    }

    public void setForStream(boolean forStream) {
        docState.setForStream(forStream);
    }

    public boolean isForStream() {
        return docState.isForStream();
    }

    public void setSyncAllWallet(boolean syncAllWallet) {
        docState.setSyncAllWallet(syncAllWallet);
    }

    public boolean isSyncAllWallet() {
        return docState.isSyncAllWallet();
    }

    /**
     * @return docState
     */
    public DocumentState getDocState() {
        return docState;
    }
}

package com.galretia.engine;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.DataSourceInterface;
import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.InputSetExec;
import com.galretia.persistentmodel.DataSourceRepository;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Flow node wrapping a data-source plugin. Execution splits into one task per item to refresh, and
 * each task is queued on a syncher.
 */
public final class DataSourceUnit extends XMLObjectWithInputs {

    private DataSourceInterface dsPlugin;
    private DataSourceRepository dsrp;
    // Contains a copy of the input of the plugin and inputs of the XML
    private InputSetExec mergedInputs = new InputSetExec();

    public DataSourceUnit(DataSourceRepository dsrp) {
        super();
        this.dsrp = dsrp;
    }

    /**
     * Return the data source plugin object
     * 
     * @return the data source plugin object
     */
    public DataSourceInterface getDsPlugin() {
        return dsPlugin;
    }

    /**
     * Unique identifier of the XML object. Currently this is the name of the tag and the id.
     * 
     * @return "DataSource" + getId(), id is unique in the scope of the document.
     */
    public String getObjId() {
        return "DataSource" + getId();
    }

    protected boolean specificLoad(Element el) {
        // The plugin is looked up by name. Every later use of dsPlugin relies on this lookup
        // having found one.
        dsPlugin = dsrp.getPluginByName(getPluginName());
        return true;
    }

    /**
     * Refresh mode 0 skips the history update, mode 2 only updates history, and any other mode
     * updates history and then refreshes.
     */
    public boolean execute(ExecutionContext ec, LinkedList<XMLObjectWithInputs> trace) {

        // Data flow phase
        ec.setCurrentPhase(256);

        // Execute specific data source
        DataSourceInterface idi = this.dsPlugin.createSourceInstance(null);

        int refreshMode = ec.getFlowInstance().getHistory().getRefreshMode();
        // Update the flow history unless the refresh mode is 0
        if (refreshMode != 0) {
            idi.updateHistory(getObjId(), ec);
            ec.getDocState().flowHistoryUpdated(ec.getItemId(), ec);
            // Refresh mode 2 only updates the flow history
            if (refreshMode == 2) {
                return true;
            }
        }

        Vector<Integer> toRefresh = idi.prepareRefresh(getObjId(), ec);

        // Prepare a flow refresh
        ec.getDocState().flowRefreshPrepared(ec.getItemId(), ec);
        // Flow state: not done (1) if there is something to refresh, else done (2)
        if (toRefresh.size() > 0) {
            ec.setFlowState(1);
        } else {
            ec.setFlowState(2);
        }

        for (int i = 0; i < toRefresh.size(); i++) {
            // Each item gets a cloned context with its own item id (wallet, flow, item index) and
            // position, so queued tasks do not share one.
            ExecutionContext newec = (ExecutionContext) ec.clone();
            ItemIdentifier itemId = ec.getItemId();
            newec.setItemId(new ItemIdentifier(itemId.getWalletId(), itemId.getFlowId(), toRefresh.elementAt(i)
                .intValue()));
            newec.setItemPos(i);
            // Last item: the flow is set as done
            if (i == toRefresh.size() - 1) {
                ec.setFlowState(2);
            }
            // Initialize the progression system
            newec.progress(16, 0L, 1);

            // The trace is cloned for each task, so tasks never append to a shared list.
            DataSourceUnitItemTask dsuit =
                new DataSourceUnitItemTask(idi, getObjId(), newec, i, (LinkedList<XMLObjectWithInputs>) trace
                    .clone());
            // Items to play go to the play syncher, the others to the sync syncher
            if (newec.getPlayOnExecute()) {
                SystemProperties.getInstance().getSyncherPlay().executeJob(dsuit);
            } else {
                SystemProperties.getInstance().getSyncherSync().executeJob(dsuit);
            }
        }

        return true;
    }

    /**
     * Return the input merged with those of the XML.
     * 
     * @return input merged with those of the XML
     */
    public IInputParameterExec getMergedInput(String key) {
        return mergedInputs.get(key);
    }

    /**
     * Return an Iterator containing the keys of mergedInputs
     * 
     * @return an Iterator containing the keys of mergedInputs
     */
    public Iterator<String> getMergedInputsKeyIterator() {
        // Rebuilds the merged set on every call, plugin inputs first and then XML inputs, so an
        // XML input overrides a plugin input with the same id. Entries from earlier calls remain.
        Iterator<IInputParameterExec> escit = dsPlugin.getInputIterator();
        while (escit.hasNext()) {
            IInputParameterExec ipe = escit.next();
            mergedInputs.put(ipe.getId(), ipe);
        }
        Iterator<String> it = getInputsKeyIterator();
        while (it.hasNext()) {
            String key = it.next();
            mergedInputs.put(key, getInput(key));
        }
        return mergedInputs.keySet().iterator();
    }
}

/*
 * Builds a data flow from its XML element. The flow holds the data sources, transformers and
 * outputs it declares, each keyed by id, plus a map from every output key of the sources and
 * transformers to the object that produces it. After loading, loadDefferedInputs merges the inputs
 * of the referenced data sources into the flow's own input set. At execution the flow picks one
 * output by the device's media type and runs the execution tree that this output builds over the
 * owner map.
 */
package com.galretia.engine;

import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.InputSetExec;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.utils.OutputType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DataFlow extends XMLObjectWithInputs {

    private static final String DATAUNIT = "DataSource";
    private static final String TRANSFORMER = "Transformer";
    private static final String OUTPUT = "Output";
    private static final String INPUTS = "Inputs";
    private static final String FROMATTRIBUTE = "from";

    /**
     * Length of the DataSource prefix, so substring(DSSTRLEN) leaves only the id: "DataSource3"
     * gives "3".
     */
    private static final int DSSTRLEN = 10;

    private AllRepositories allRepo;

    /**
     * Keyed by getId; a later entry with the same id replaces an earlier one.
     */
    private HashMap<String, DataSourceUnit> dataunits = new HashMap<String, DataSourceUnit>();
    private HashMap<String, FlowTransformer> transformers = new HashMap<String, FlowTransformer>();
    private HashMap<String, FlowOutput> outputs = new HashMap<String, FlowOutput>();
    // Maps each output key of the data sources and transformers to the object owning it.
    private HashMap<String, XMLObjectWithInputs> objects = new HashMap<String, XMLObjectWithInputs>();

    public DataFlow(AllRepositories allRepo) {
        super();
        this.allRepo = allRepo;
    }

    /**
     * Unique identifier of the XML object. Currently this is the name of the tag and the id.
     * 
     * @return "Flow" + getId(), id is unique in the scope of the document.
     */
    public String getObjId() {
        return "Flow" + getId();
    }

    protected boolean specificLoad(Element el) {
        // Read data sources information
        NodeList dusl = el.getElementsByTagName(DATAUNIT);
        // getElementsByTagName matches descendants at any depth, not only direct children. A unit
        // whose load fails is dropped along with its output keys.
        for (int i = 0; i < dusl.getLength(); i++) {
            Element idel = (Element) dusl.item(i);
            DataSourceUnit idunit = new DataSourceUnit(allRepo.getDataSourceRepository());
            if (idunit.load(idel)) {
                // On ajoute les donnees d'identification des outputs
                Iterator<IInputParameterExec> it = idunit.getDsPlugin().getOutputIterator();
                while (it.hasNext()) {
                    IInputParameterExec ipe = it.next();
                    // Example: a unit whose getObjId is DataSource3 and which has an output
                    // parameter with id 1 is registered as DataSource3.Output1.
                    String key = idunit.getObjId() + ".Output" + ipe.getId();
                    objects.put(key, idunit);
                }
                dataunits.put(idunit.getId(), idunit);
            }
        }
        // Read transformers information
        NodeList tsl = el.getElementsByTagName(TRANSFORMER);
        for (int i = 0; i < tsl.getLength(); i++) {
            Element tel = (Element) tsl.item(i);
            FlowTransformer ft = new FlowTransformer(allRepo.getTransformerRepository());
            // Transformers register their output keys the same way, with the transformer's
            // getObjId as the prefix.
            if (ft.load(tel)) {
                // On ajoute les donnees d'identification des outputs
                Iterator<IInputParameterExec> it = ft.getTransPlugin().getOutputIterator();
                while (it.hasNext()) {
                    IInputParameterExec ipe = it.next();
                    String key = ft.getObjId() + ".Output" + ipe.getId();
                    objects.put(key, ft);
                }
                transformers.put(ft.getId(), ft);
            }
        }
        // Read output information
        NodeList osl = el.getElementsByTagName(OUTPUT);
        for (int i = 0; i < osl.getLength(); i++) {
            Element oel = (Element) osl.item(i);
            FlowOutput fo = new FlowOutput(allRepo.getOutputRepository());
            if (fo.load(oel)) {
                outputs.put(fo.getId(), fo);
            }
        }
        // Returns true even when no child loaded.
        return true;
    }

    /**
     * Needs dataunits to be filled already, which specificLoad does; DataFlowLoader calls this
     * right after load.
     */
    public boolean loadDefferedInputs(Element el) {
        // On realise un balayage pour traiter les inputs DEFFERED
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Unlike specificLoad, this looks only at direct children named Inputs, and only at
            // those whose from attribute begins with DataSource.
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(INPUTS)) {
                Element e = (Element) n;
                String from = e.getAttribute(FROMATTRIBUTE);
                if (from.startsWith(DATAUNIT)) {
                    // An id with no matching data source is skipped without any message.
                    DataSourceUnit idu = dataunits.get(from.substring(DSSTRLEN, from.length()));
                    if (idu != null) {
                        // Un Mux de iParams de parent et de iParams de DataUnit
                        InputSetExec incopy = this.getInputSet();
                        // The key iterator first fills the unit's merged set with the plugin
                        // inputs and then with the XML inputs, so an XML input overrides a plugin
                        // input of the same name.
                        Iterator<String> muxit = idu.getMergedInputsKeyIterator();
                        while (muxit.hasNext()) {
                            String iparamname = muxit.next();
                            IInputParameterExec ipe = idu.getMergedInput(iparamname);
                            // The parameter is tagged with the from value before it goes into the
                            // flow's input set, where it replaces any input of the same name.
                            ipe.setParamSrc(from);
                            incopy.put(iparamname, ipe);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Executes the execution tree of the output matching the context's device.
     * 
     * @param ec
     * @param tx
     * @return false if there is no device or no matching output, else the result of the execution.
     */
    public boolean execute(ExecutionContext ec, LinkedList<XMLObjectWithInputs> tx) {

        // Returns false without running anything when there are no outputs, no device, or no
        // output for the device's type.
        if (outputs.size() == 0) {
            return false;
        }

        IDeviceInstance device = ec.getDevice();
        if (device == null) {
            return false;
        }
        FlowOutput fo = matchOutput(device);
        if (fo == null) {
            return false;
        }

        // The tree is built over the owner map that was filled during loading.
        ExecutionTree entry = fo.getExecutionTree(new ExecutionTreeHelper(this.objects));
        return entry.execute(ec);
    }

    private FlowOutput matchOutput(IDeviceInstance device) {
        FlowOutput selected = null;

        // In Auto mode the candidates are tried in the order Video, Audio, Image, Text, Nothing. A
        // candidate is used only if the device has a container format for it, and one for which
        // the flow has no output is passed over. Example: with formats for Audio and Image only
        // and an output for Image only, the Image output is chosen.
        if (device.getMediaConfig().getType() == OutputType.Auto) {
            OutputType[] candidates = new OutputType[] {OutputType.Video, OutputType.Audio, OutputType.Image, OutputType.Text, OutputType.Nothing};
            for (int i = 0; i < candidates.length && selected == null; i++) {
                if (device.getMediaConfig().getFileContainerFormat(candidates[i]) != null) {
                    selected = findOutput(candidates[i]);
                }
            }
        } else {
            selected = findOutput(device.getMediaConfig().getType());
        }
        return selected;

    }

    private FlowOutput findOutput(OutputType type) {
        FlowOutput result = null;

        // Returns the first output of the given type in HashMap order, which is unspecified when
        // several outputs share a type; returns null when none matches.
        Iterator<FlowOutput> it = outputs.values().iterator();
        while (it.hasNext()) {
            FlowOutput f = it.next();
            if (f.getType() == type) {
                return f;
            }
        }
        return result;
    }

    public Iterator<DataSourceUnit> getDataSourcesIterator() {
        return dataunits.values().iterator();
    }
}

/*
 * Loads a flow instance from an XML element and runs its data flow. specificLoad reads the
 * reference id, disabled flag, unique id, flow file, schedule, filters and history, loads the data
 * flow, and gives each declared input a copy of the flow's matching parameter that carries this
 * instance's default text. A scheduler calls run() and execute() with a context set through
 * setContext; execute then evaluates each input into the context before executing the flow.
 * cancel() and the running/canceled flags let the scheduler stop the instance and check on it.
 */
package com.galretia.engine;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.Filter;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlow;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FlowInstance extends XMLSchedulableObjectWithInputs implements ISyncable, IFlow {
	
	private static final String	FILTERLIST	= "FilterList";
	private static final String	FILTER	= "Filter";
	private static final String	HISTORY	= "History";
	private static final String	ATTRIBUTEUNIQUEID	= "uid";
	private static final String	ATTRIBUTEDISABLED = "disabled";
	private static final String	FILEATTRIBUTE	= "file";
	private static final String	REFIDATTRIBUTE	= "refid";
	
	private AllRepositories allRepo;
	private DataFlow		flow;
	private String		flowRefId;
	private String		uniqueId;
	private boolean		isDisabled;
	private Vector<Filter>	filters	= new Vector<Filter>();

	/**
	 * Null until setContext or execute(context, queue) sets it; while it is null, cancel only sets
	 * the flag and getItemId returns null.
	 */
	private ExecutionContext	exCtxt;
	
	private IFlowHistory history;	
	private boolean canceled=false;
	private boolean running=false;

	FlowInstance(AllRepositories allRepo) {
		this.allRepo=allRepo;
	}

	public String getObjId() {
		return "FlowInstance" + getId();
	}

	/**
	 * The unique id is read before loadHistory, which builds the history path from it, and the
	 * flow is loaded before the input loop, which copies each parameter from it.
	 */
	public boolean specificLoad(Element elem) {
		flowRefId = elem.getAttribute(REFIDATTRIBUTE);
		isDisabled = XMLHelper.getBooleanAttribute(elem, ATTRIBUTEDISABLED, false);
	    uniqueId= elem.getAttribute(ATTRIBUTEUNIQUEID);
	    String flowFile=elem.getAttribute(FILEATTRIBUTE);
	    loadSchedule(elem);
	    loadFilter(elem);
	    loadHistory(elem);
	    flow = DataFlowLoader.loadDataFlow(allRepo,flowFile);
	    Iterator it=getInputsKeyIterator();
	    while (it.hasNext()) {
			String nextId=(String)it.next();
			// The copy keeps this instance's default text off the flow's own parameter, and it
			// gets its own cloned dependency maps.
			IInputParameterExec l = flow.getInput(nextId).copy();			
			l.setTextValue(getInput(nextId).getDefaultValue());
			setInput(nextId, l);
		}
		return true;
	}

	public boolean loadFilter(Element elem) {
		// getElementsByTagName searches all descendants, but only the first FilterList found is
		// read. Each call appends, so loading twice adds every filter again.
		NodeList fl = elem.getElementsByTagName(FILTERLIST);
		Element f;
		if (fl.getLength() > 0) {
			NodeList filter = ((Element) fl.item(0)).getElementsByTagName(FILTER);
			for (int i = 0; i < filter.getLength(); i++) {
				f = (Element) filter.item(i);
				Filter fl1 = new Filter();
				fl1.load(f);
				filters.add(fl1);
			}
		}
		return true;
	}
	
	public boolean loadHistory(Element elem) {
		// Example: a history path of "/h/" and uid "42" give "/h/index/42".
		String path = SystemProperties.getInstance().getHistoryPath()+"index"+File.separatorChar+getUniqueId();
		history = new FlowHistory(path);
		NodeList hl = elem.getElementsByTagName(HISTORY);
		if (hl.getLength() > 0) {
			try {
				history.load(((Element)hl.item(0)));
			} catch (ExceptionCantLoadFlowHistory e) {
				// The error goes to the shared message stack and is not rethrown, so the instance
				// keeps a FlowHistory bound to the path.
				MessageStack.getInstance().addException(e);
			}
		}
		return true;
	}

	@Override 
	public void run() {
		running=true;
		// A cancel made before the run starts is cleared here. The finally block resets running
		// even if execute throws.
		canceled = false;
		try {
			execute();
		} finally {
			running = false;
		}
	}	
	
	public void setContext(ExecutionContext exCtxt) {
		this.exCtxt=exCtxt;
	}
	
	public boolean execute(ExecutionContext context,LinkedList<XMLObjectWithInputs> queue) {
		setContext(context);
		return execute();
	}
	
	private boolean execute() {
	    // Precondition: the context must already be set. Every input must be an
	    // InputParameterExec, so that $(id) references resolve against results already in the
	    // context.
	    Iterator it=getInputsKeyIterator();
	    while (it.hasNext()) {
			String nextId=(String)it.next();
			InputParameterExec l = (InputParameterExec)getInput(nextId);			 
			DataResultUnit rs=new DataResultUnit(l.getValue(exCtxt));
			// The result is keyed under the parameter's own source id if it has one, otherwise
			// under the flow's object id.
			if (l.getParamSrc()!=null)
				exCtxt.setInputResult(l.getParamSrc(),l.getId(),rs);
			else {
				exCtxt.setInputResult(flow.getObjId(),l.getId(),rs);
			}
		}
	    exCtxt.progress( 16 , 0, 1 );
		// The flow receives a null queue.
		return flow.execute(exCtxt,null);
	}

	public String getFlowRefId() {
		return flowRefId;
	}


	public Vector<Filter> getFilters() {
		return filters;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}

	public DataFlow getDataFlow() {
		return flow;
	}
	
	public boolean isDisabled() {
		return isDisabled;
	}
	
	public IFlowHistory getHistory() {
		return history;
	}
	
	public void setHistory(IFlowHistory history) {
		this.history=history;
	}

	@Override
	public void cancel() {
		canceled = true;
		if (exCtxt == null)
			return;
		// The context is marked failed, given an ExceptionInterrupt and then interrupted; progress
		// is reported against its current phase.
		exCtxt.setSuccess(false);
		MessageInfo info = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", null);
		MessageStack.getInstance().addMessage(info);
		ExceptionInterrupt interrupt = new ExceptionInterrupt();
		interrupt.setMessageInfo(info);
		interrupt.fillInStackTrace();
		exCtxt.addException(interrupt);
		exCtxt.progress(exCtxt.getCurrentPhase(), 100, 13);
		exCtxt.interrupt();
	}

	public boolean wasCanceled() {
		return canceled;
	}
		
	public ItemIdentifier getItemId() {
		// A null id makes Syncher.executeJob skip its duplicate check.
		if (exCtxt!=null)
			return exCtxt.getItemId();
		return null;
	}

	public IExecutionContext getExecCtxt() {
		return exCtxt;
	}

	public boolean isRunning() {
		return running;
	}


}

/*
 * Transformer step of a flow. It resolves its plugin by name at load time, runs it on execute, and
 * only on success goes on to run the rest of the queue through ExecutionTree.executeQueue. A
 * failure returns false, so the nodes left in the queue do not run.
 */
package com.galretia.engine;

import com.galretia.interfaces.TransformerInterface;
import com.galretia.persistentmodel.TransformerRepository;

import java.util.LinkedList;

import org.w3c.dom.Element;

public final class FlowTransformer extends XMLObjectWithInputs {
	
	private TransformerRepository transRepo;
	private TransformerInterface transPlugin;
	
	public FlowTransformer(TransformerRepository transRepo) {
		this.transRepo=transRepo;
	}

	public TransformerInterface getTransPlugin() {
		return transPlugin;
	}

	public String getObjId() {
		return "Transformer"+getId();
	}

	@Override
	protected boolean specificLoad(Element elem) {
		// Looked up once here; execute uses this plugin without checking it again.
		transPlugin=transRepo.getPluginByName(getPluginName());		
		return true;
	}

	@Override
	public boolean execute(ExecutionContext context,
			LinkedList<XMLObjectWithInputs> queue) {
		context.progress(4096, 0, 2);
		boolean res=transPlugin.execute(getObjId(),context);
		if (res) {
			context.progress(4096, 100, 5);
			return ExecutionTree.executeQueue(context,queue);
		} else {
			context.progress(4096, 100, 13);
			return false;
		}
	}
}

/*
 * Output step of a flow. On execute it asks the repository for the plugin matching its type and
 * the context's device, names the final output, and lets the plugin generate it. Progress is
 * reported at the start and again with a different code for success or failure. The queue is never
 * passed on.
 */
package com.galretia.engine;

import com.galretia.interfaces.OutputInterface;
import com.galretia.persistentmodel.OutputRepository;

import java.util.LinkedList;

import org.w3c.dom.Element;

public final class FlowOutput extends XMLObjectWithInputs  {
	
	private OutputRepository outRepo;
	
	public FlowOutput(OutputRepository outRepo) {
		this.outRepo=outRepo;
	}

	public String getObjId() {
		return "Output"+getId();
	}

	@Override
	protected boolean specificLoad(Element elem) {
		return true;
	}

	@Override
	public boolean execute(ExecutionContext context,LinkedList<XMLObjectWithInputs> queue) {
		context.progress(65536, 0, 2);
		OutputInterface out=(OutputInterface)outRepo.getMatchingPlugin(getType(),context.getDevice());
		// Example: an output with id 3 sets "Output3.Output1".
		context.setFinalOutputName(getObjId() + ".Output1");
		boolean res= out.generate(getObjId(),context);
		if (res) {
			context.progress(65536, 100, 4);	
			return true;
		} else {
			context.progress(65536, 100, 12);	
			return false;
		}		
	}
}

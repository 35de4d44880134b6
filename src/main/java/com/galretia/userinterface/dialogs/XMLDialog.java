/*
 * Builds a parameter form from XML nodes and returns the entered values. setParameters stores the
 * nodes and a map of current values. When nodes exist, createDialog rebuilds the content area with
 * one input per embedded Parameter element, prefilled from that map. On OK, saveParams merges that
 * map with each control's value into parameterValues, which getParameters returns.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.complextype.InputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.util.Skinner;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dialog building parameter inputs from a list of XML nodes
 * 
 */
public final class XMLDialog extends OKCancelDialog {
  private NodeList nodes;
  private HashMap<String, String> settingsParams;
  /**
   * Result map keyed by each parameter's getData() value; filled only by saveParams.
   */
  private HashMap<String, String> parameterValues = new HashMap<String, String>();

  private Vector<IParameterUI> controls = new Vector<IParameterUI>();
  private Vector<Label> labels = new Vector<Label>();

  /**
   * To instantiate the dialog
   * 
   * @param parent
   *        parent shell
   * @param title
   *        title for that dialog
   */
  public XMLDialog(Shell parent, String title) {
    super(parent, title);
  }

  /**
   * To create the dialog
   * 
   * @param parent
   *        widget container
   */
  @Override
  protected void createDialog(Composite parent) {
    Skinner.getInstance().skinThis("dialog", parent.getShell()); //$NON-NLS-1$
    final GridLayout gridLayout = new GridLayout();
    parent.setLayout(gridLayout);
    // With no nodes, no inputs are shown and OK just closes, leaving parameterValues empty.
    if(nodes != null && nodes.getLength() > 0){
	    parent.setLayout(new GridLayout(1, false));
	    updateSynchToolSelection(parent);
	    getOkButton().addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent e) {
	        // Values are saved before close, while the controls still exist.
	        saveParams();
	        setAction(32);
	        close();
	      }
	    });
    }    
    // This listener is added in every case, so with nodes OK runs this one as well.
    getOkButton().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setAction(32);
        close();
      }
    });
  
  }

  /**
   * Set Fields relative values
   * 
   * @param nodes
   * @param values
   */
  public void setParameters(NodeList nodes, HashMap<String, String> values) {
    // Call this before the dialog is created, since createDialog reads nodes. The values map is
    // read without a null check whenever nodes is non-empty.
    this.nodes = nodes;
    this.settingsParams = values;
  }

  /**
   * Get relative values entered with dialog
   * 
   * @return the entered values
   */
  public HashMap<String, String> getParameters() {
    return parameterValues;
  }

  private void saveParams() {
    // Original values are copied first, so control values overwrite entries with the same key and
    // keys without a control are kept.
    parameterValues.putAll(settingsParams);
    if (controls.size() > 0 && controls != null && controls.size() > 0) {
      for (IParameterUI ui : controls) {
        StringBuilder sb = new StringBuilder();
        ParameterUIFactory.getValue(sb, ui);
        parameterValues.put(((InputParameter) ui.getParameter()).getData(), sb.toString());
      }
    }
  }

  private void updateSynchToolSelection(Composite parent) {
    // Existing children are disposed so the form is rebuilt from scratch.
    Control[] all = parent.getChildren();
    // clean composite
    for (int i = 0; i < all.length; i++) {
      all[i].dispose();
    }
    controls.clear();
    labels.clear();
    // read the parameters embedded in the nodes
    Vector<InputParameter> inputs = new Vector<InputParameter>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Element element = (Element) nodes.item(i);
      InputParameter ip = new InputParameter();
      // A node with zero or several Parameter descendants is skipped and gets no input.
      if (element.getElementsByTagName("Parameter").getLength() == 1) { //$NON-NLS-1$
        Element embeddedParam = (Element) element.getElementsByTagName("Parameter").item(0); //$NON-NLS-1$
        ip.load(embeddedParam);
        String val = settingsParams.get(ip.getData());
        if (val != null) {
          ip.setValue(val);
        }
        inputs.add(ip);
      }
    }
    // The factory appends the created widgets to controls and labels, which saveParams later
    // reads.
    ParameterUIFactory.createInputsGroup(parent, inputs.iterator(), AllRepositories.getInstance(), controls, labels);
    parent.layout();
  }

}

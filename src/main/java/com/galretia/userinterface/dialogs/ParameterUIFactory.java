package com.galretia.userinterface.dialogs;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.models.UIRepositories;
import com.galretia.userinterface.util.EnableEvent;
import com.galretia.userinterface.util.EnableListener;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.InformationEvent;
import com.galretia.userinterface.util.InformationListener;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Factory class for parameter input UI.
 */
public final class ParameterUIFactory {

	/** minimum width of input fields. */
	public static final int FIELDMINWIDTH = 300;

	/**
	 * avoid instantiating this object.
	 */
	private ParameterUIFactory() {
	}

	/**
	 * Create the widgets to get data from an iterator.
	 * @param panelToCreateOn
	 *            composite onto which the widgets should be created.
	 * @param inputsIterator
	 *            iterator of inputs parameters that should have a UI.
	 * @param allReposParam
	 *            repositories required for the input of some parameters.
	 * @param controlWidgets
	 *            vector containing references to the controller widgets created.
	 * @param labels
	 *            vector containing the labels for the parameters.
	 */
	public static void createInputsGroup(final Composite panelToCreateOn,
			final Iterator<? extends IInputParameter> inputsIterator,
			final AllRepositories allReposParam,
			final Vector<IParameterUI> controlWidgets,
			final Vector<Label> labels) {
		// Parameters without a group name share one default group created on first need; named
		// groups get a new widget each time the name differs from the previous parameter's.
		// Example: groups A, A, "", A produce widgets A, default, A.
		Composite parent = null;
		Composite group = parent;
		String previousGroup = null;

		while (inputsIterator.hasNext()) {
			final IInputParameter nextParam = inputsIterator.next();

			// Non-editable parameters get neither label nor control, so they never appear in
			// controlWidgets.
			if (nextParam.isEditable()) {

				// groups creation

				final String sGrpName = nextParam.getGroupName();
				if (sGrpName == null || sGrpName.length() == 0) {
					if (parent == null) {
						parent = createGroupWidget(panelToCreateOn,
								LocaleMessageManager.getInstance().getMessage("$ui.WFP_Inputs"));
						// Each group's listeners search the whole controlWidgets vector, so a link
						// or enable event can target a field in any group.
						parent.addListener(300, new InformationListener() {
							@Override
							public void informationReceived(final InformationEvent eventParam) {
								linkField(eventParam, controlWidgets);
							}
						});
						parent.addListener(301, new EnableListener() {
							@Override
							public void enableReceived(final EnableEvent eventParam) {
								enableField(eventParam, controlWidgets, labels);
							}
						});
					}
					group = parent;
					// Resetting this means a named group that follows an ungrouped parameter gets
					// a new widget.
					previousGroup = null;
				}
				else {
					if (!sGrpName.equals(previousGroup)) {
						group = createGroupWidget(panelToCreateOn,
								LocaleMessageManager.getInstance().getMessage(sGrpName));
						group.addListener(300, new InformationListener() {
							@Override
							public void informationReceived(final InformationEvent eventParam) {
								linkField(eventParam, controlWidgets);
							}
						});
						group.addListener(301, new EnableListener() {
							@Override
							public void enableReceived(final EnableEvent eventParam) {
								enableField(eventParam, controlWidgets, labels);
							}
						});
						previousGroup = sGrpName;
					}
				}

				// create label

				final String labelText = nextParam.getDisplayName(LocaleMessageManager
						.getInstance().getLocale());
				// Exactly one label is added per control kept, either here or as an empty filler
				// below, so labels and controlWidgets stay index-aligned; enableField depends on
				// this.
				if (labelText != null && labelText.length() > 0) {
					final Label cLabel = new Label(group, SWT.NONE);
					// customize the label
					Skinner.getInstance().skinThis(null, cLabel);

					cLabel.setText(labelText);
					cLabel.setLayoutData(new GridData(SWT.LEFT,
							GridData.CENTER, false, true, 1, 1));
					cLabel.setEnabled(nextParam.isEnabled());
					labels.add(cLabel);
				}

				// create control

				final IParameterUI uiControl = getParameterUIFromName(nextParam.getUIType(), group, allReposParam);

				if (uiControl == null) {
					MessageStack.getInstance().addText(
							"ParameterUIFactory.java:84 null param for type " + nextParam.getUIType());
					if (labelText != null && labelText.length() > 0) {
						// Drops the label just added for this parameter so no label is left
						// without its control.
						labels.remove(labels.size() - 1).dispose();
					}
					continue;
				}

				uiControl.setParameter(nextParam);

				// IParameterUI implementations must be SWT Controls; the cast throws
				// ClassCastException otherwise.
				final Control control = ((Control) uiControl);
				// create the new widget in a GridLayout friendly way
				Skinner.getInstance().skinThis(null, control);

				final GridData widgetLayoutData = new GridData(SWT.FILL, GridData.CENTER, false, true, 1, 1);
				// minimumWidth stops the grid from shrinking the field below 300 pixels; the size
				// set below only gives its width before the first layout.
				widgetLayoutData.minimumWidth = FIELDMINWIDTH;
				control.setLayoutData(widgetLayoutData);
				final Point controlSize = control.getSize();
				controlSize.x = FIELDMINWIDTH;
				control.setSize(controlSize);
				uiControl.setEnabled(nextParam.isEnabled());
				// add the widget to a vector, so that we can populate the values later on
				controlWidgets.add(uiControl);

				// fill lines with the right size if needed
				if (labelText == null || labelText.length() == 0) {
					labels.add(new Label(group, SWT.NONE));
				}

			}
		}
	}

	/**
	 * Link field behaviour.
	 * @param eventParam the event that was raised
	 * @param controlWidgets the list of <code>IInputParameter</code> which are linked
	 */
	private static void linkField(final InformationEvent eventParam, final Vector<IParameterUI> controlWidgets) {

		// Every widget whose parameter id matches is updated, not just the first.
		for (int i = 0; i < controlWidgets.size(); i++) {

			// find the link target
			if (controlWidgets.get(i).getParameter().getId().equals(eventParam.getIdDest())) {

				// test if the value is empty or if we are selecting the appropriate sql query
				if (controlWidgets.get(i).getText() == null || controlWidgets.get(i).getText().length() == 0
						|| controlWidgets.get(i).getText().equals(eventParam.getOldValue())) {
					// Overwrites only an empty field or one still showing the previous linked
					// value, so text the user typed is kept. Example: field "q1", old "q1", new
					// "q2" gives "q2"; field "x" stays "x".
					controlWidgets.get(i).setText(eventParam.getValue());
				}
			}
		}
	}

	/**
	 * enable\disable field behaviour.
	 * @param eventParam the field id and the enable state
	 * @param controlWidgets the list of <code>IInputParameter</code> which are enable\disable
	 * @param labels the list of <code>label</code> associated with <code> controlWidgets</code>
	 */
	private static void enableField(final EnableEvent eventParam,
			final Vector<IParameterUI> controlWidgets, final Vector<Label> labels) {

		for (int i = 0; i < controlWidgets.size(); i++) {

			// find the enable\disable target
			if (controlWidgets.get(i).getParameter().getId().equals(eventParam.getIdDest())) {

				// parameter
				controlWidgets.get(i).getParameter().setEnabled(eventParam.getValue());

				// widget
				controlWidgets.get(i).setEnabled(eventParam.getValue());

				// label
				labels.get(i).setEnabled(eventParam.getValue());
			}
		}
	}

	/**
	 * returns the UI class of the parameter UI from the full class name of the parameter UI.
	 * @param fullClassName the full class name of the parameter UI.
	 * @param parent the composite on which to create the component
	 * @param allRepositories repositories associated with the dialog
	 * @return the UI class of the parameter UI from the full class name of the parameter displayed.
	 */
	private static IParameterUI getParameterUIFromName(final String fullClassName,
			final Composite parent, final AllRepositories allRepositories) {

		// check the parameterUIRepository
		final Class<?> paramUIClass = UIRepositories.getInstance().getParameterUIRepository()
			.getParamUIClass(fullClassName);

		if (paramUIClass == null) {
			return null;
		}

		Constructor<?> constructor = null;
		try {
			// A UI class must have a public constructor taking (Composite, AllRepositories).
			constructor = paramUIClass.getConstructor(Composite.class, AllRepositories.class);
		}
		catch (final NoSuchMethodException e) {
			return null;
		}
		try {
			// Any reflection failure, including an exception thrown by the constructor, yields
			// null; the caller logs it and skips the parameter.
			return (IParameterUI) constructor.newInstance(parent, allRepositories);
		}
		catch (final IllegalAccessException e) {
			return null;
		}
		catch (final InstantiationException e) {
			return null;
		}
		catch (final InvocationTargetException e) {
			return null;
		}
	}

	/**
	 * Create a name and parent composite on which one may create components.
	 * @param parentWidget
	 *            composite in which the group should be added
	 * @param inGroupNameParam
	 *            name of the group
	 * @return created group's body
	 */
	private static Composite createGroupWidget(
			final Composite parentWidget,
			final String inGroupNameParam) {

		final GroupDD localgroup = new GroupDD(parentWidget, SWT.NONE, null);

		localgroup.setText(inGroupNameParam);

		// Sized for label/control pairs, as createInputsGroup adds them.
		final GridLayout layoutGridLayout = new GridLayout(2, false);
		layoutGridLayout.marginHeight = OkCancelDetailsDialog.MARGIN;
		layoutGridLayout.marginWidth = OkCancelDetailsDialog.MARGIN;

		localgroup.setLayout(layoutGridLayout);
		localgroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true, 1, 1));
		// Widgets are added to the composite GroupDD returns, not to the GroupDD itself.
		return localgroup.getGroup();
	}

	/**
	 * get the value of the parameter UI object passed in parameter.
	 * @param valueBuffer
	 *            the buffer where the value to set is written.
	 * @param uiObject
	 *            an IParameterUI object.
	 */
	public static void getValue(final StringBuilder valueBuffer, final IParameterUI uiObject) {
		// Appends without clearing, so the caller must pass an empty buffer to get only this
		// value.
		valueBuffer.append(uiObject.getText());
	}
}

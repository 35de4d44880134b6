/*
 * Holds the properties of one flow: its reference, the loaded data flow, input parameters, filters
 * and an item history built from an RSS feed. setFlowRef fills it by loading the data flow and
 * then the history. setFlowInstance instead copies everything from an existing instance. Loading
 * goes through updateHistory, which finds the feed URL, then refreshHistory, which merges the
 * current history with one that loadHistoryTemp reads from a cached file or the feed, and selects
 * the new items. The ready flag and the status record whether a usable URL and items were found.
 */
package com.galretia.userinterface.models;

import com.galretia.basetype.Filter;
import com.galretia.engine.DataFlow;
import com.galretia.engine.DataFlowLoader;
import com.galretia.engine.DataSourceUnit;
import com.galretia.engine.FlowInstance;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionFlowUnknow;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base pour les 'propriétés' de flux
 */
public final class FlowProperties extends BaseProperties
{

	private Vector<IInputParameter>	inputs			= new Vector<IInputParameter>();

	private FlowReference			flowRef;

	private Vector<Filter>			filterList		= new Vector<Filter>();

	/**
	 * Associé au flowRef
	 */
	private DataFlow				flow;

	private boolean					isDisabled		= false;

	/**
	 * Historique des flux / items
	 */
	private FlowPropertiesHistory	history;

	/**
	 * Indiquer si cette flow est actuellement prête ou non
	 */
	private boolean					ready			= true;

	public FlowProperties()
	{
		// Starts with an empty history, so getHistoryItems, getDate and saveToWalletXML work
		// before any loading.
		clearHistory();
	}

	private void refreshHistory(FlowPropertiesHistory pFlowHistory, boolean pForceTimeLimit)
		throws ExceptionCantLoadFlowHistory
	{
		// mettre à jour le flowhistory avec celui potentiellement nouveau
		FlowPropertiesHistory newHistory = FlowPropertiesHistory.mergeHistories(pFlowHistory,
			loadHistoryTemp(pForceTimeLimit));
		setHistory(newHistory);

		// mettre la sélection sur les nouveaux items
		List<FlowHistoryItemProperties> newItems = newHistory.getNewItemsOnly(pFlowHistory);
		FlowPropertiesHistory.sortItems(newItems);

		// An empty old history means a first load, and then only the first new item after sorting
		// is selected. For example, 5 new items on an empty history select just one, while 2 new
		// items added to a 3-item history are both selected.
		boolean isEmpty = pFlowHistory.isEmpty();
		for (int i = 0; i < newItems.size(); i++)
		{
			if (!isEmpty || i == 0)
			{
				// pour ceux qui ne sont pas visibles, les positionner comme
				// sélectionnés
				newItems.get(i).setSelected(true);
			}
		}

	}

	private String getHistoryRSSUrl()
	{
		// chercher dans parameters ou dans le RSSInput

		String rssUrl = null;
		// The first input's default value wins. The data sources are searched only when it is
		// null, not when it is an empty string.
		if (inputs.size() > 0)
			rssUrl = inputs.elementAt(0).getDefaultValue();

		if (rssUrl == null)
		{
			// chercher parmi les inputs

			Iterator<DataSourceUnit> dsunits = flow.getDataSourcesIterator();
			DataSourceUnit current = null;
			// Each pass overwrites the URL, so with several data sources the default of the last
			// one's input "1" is returned. This fallback needs flow to be loaded.
			while (dsunits.hasNext())
			{
				current = (DataSourceUnit) dsunits.next();
				rssUrl = current.getInput("1").getDefaultValue();
			}
		}
		return rssUrl;
	}

	/**
	 * @param pReloadAll
	 * @return
	 * @throws ExceptionCantLoadFlowHistory
	 */
	private FlowPropertiesHistory loadHistoryTemp(boolean pReloadAll) throws ExceptionCantLoadFlowHistory
	{
		// Charger l'historique...
		FlowPropertiesHistory historyTemp = new FlowPropertiesHistory(this);

		// si existe déjà un fichier de mémorisation, charger l'histotique à
		// partir de
		// ce fichier

		String historyFileName = SystemProperties.getInstance().getHistoryPath() + "index" + File.separatorChar
			+ getUniqueId();

		// The cached file at historyPath/index/uniqueId, written by saveHistory, is used only when
		// it exists and no full reload is asked for. Otherwise the feed URL is read, and with no
		// URL an empty history is returned.
		if (FileHelper.fileExist(historyFileName) && !pReloadAll)
		{
			// charger le rss depuis ce fichier
			historyTemp.loadRSS(historyFileName);
		}
		else
		{
			String rssUrl = getHistoryRSSUrl();
			if (rssUrl != null && rssUrl.length() > 0)
			{
				historyTemp.loadRSS(rssUrl);
			}
		}

		return historyTemp;
	}

	/**
	 * charger l'historique des items pour ce flux
	 * 
	 * @throws ExceptionCantLoadFlowHistory
	 * 
	 */
	public void loadHistory(boolean pForceTimeLimit) throws ExceptionCantLoadFlowHistory
	{
		try
		{
			// The non-short-circuit AND drops the forced reload once ready is false. The cached
			// file is then used when present, and nothing is saved.
			updateHistory(pForceTimeLimit & ready);
		}
		catch (ExceptionCantLoadFlowHistory e)
		{

			// il y a eu un problème de chargement... mettre quand même une
			// historique vide...
			setHistory(new FlowPropertiesHistory(this));

			StatusInfo s;
			MessageInfo message = e.getMessageInfo();
			// The status keeps the exception's message when it has one, else it is built from code
			// 2. The empty history set above stays in place after the rethrow.
			if (message != null)
				s = new StatusInfo(message, 256);
			else
				s = new StatusInfo(2, 256);
			this.setStatus(s);

			// propager l'exception
			throw e;
		}

	}

	public FlowReference getFlowRef()
	{
		return flowRef;
	}

	public void setFlowRef(AllRepositories pRepositories, FlowReference pFlowRef) throws ExceptionCantLoadFlowHistory
	{
		// When there is a root id, the root flow from the repository replaces the argument. If the
		// root is not found, the method returns with no data flow, inputs or history loaded.
		if (pFlowRef.getRootId() == null || pFlowRef.getRootId().length() <= 0)
		{
			this.flowRef = pFlowRef;
		}
		else
		{
			this.flowRef = pRepositories.getFlowRepository().getFlowById(pFlowRef.getRootId());
			if (flowRef == null) return;
		}

		// The data flow file always comes from the argument pFlowRef, even when flowRef was
		// replaced by its root.
		flow = DataFlowLoader.loadDataFlow(pRepositories, pFlowRef.getFilename());

		Iterator<? extends IInputParameter> inputParameters = flow.getInputSet().values().iterator();
		while (inputParameters.hasNext())
		{
			IInputParameter iInputParameter = inputParameters.next();
			// pour garder à jour la valeur par défaut des paramètres

			IInputParameter newParameter = iInputParameter.copy();

			// A non-empty creation parameter overwrites the text value of every input copy. The
			// copies are appended to any inputs already present.
			if (pFlowRef.getParameter() != null && pFlowRef.getParameter().length() > 0)
			{
				// mettre la valeur donnée lors de la création du flow
				newParameter.setTextValue(pFlowRef.getParameter());
			}

			inputs.add(newParameter);

		}
		loadHistory(true);

	}

	/**
	 * @param pFlowInstance
	 * @param pRepositories
	 * @throws ExceptionFlowUnknow
	 */
	public void setFlowInstance(AllRepositories pRepositories, FlowInstance pFlowInstance) throws ExceptionFlowUnknow
	{
		this.flowRef = pRepositories.getFlowRepository().getFlowById(pFlowInstance.getFlowRefId());
		// The reference is checked first, so an unknown flow throws before any field of this
		// object is changed.
		if (flowRef == null) throw new ExceptionFlowUnknow();

		this.isDisabled = pFlowInstance.isDisabled();

		this.flow = pFlowInstance.getDataFlow();

		// fixer l'ID
		setUniqueId(pFlowInstance.getUniqueId());

		// fixer le Nom
		setName(pFlowInstance.getName());

		// fixer les inputs
		Iterator<? extends IInputParameter> iInputParameters = pFlowInstance.getInputSet().getValueIterator();

		while (iInputParameters.hasNext())
		{
			IInputParameter iParam = (IInputParameter) iInputParameters.next();
			// The instance's own parameter objects are added directly, without copy(), unlike in
			// setFlowRef and copyFrom.
			inputs.add(iParam);
		}

		setScheduleList(pFlowInstance.getSchedules());

		setLastSyncDate(pFlowInstance.getLastSyncDate());

		setDuration(pFlowInstance.getDuration());

		setFilterList(pFlowInstance.getFilters());

		setHistory(new FlowPropertiesHistory(this, pFlowInstance.getHistory()));

	}

	public Vector<IInputParameter> getInputs()
	{
		return inputs;
	}

	public String getIcon32Name()
	{
		return flowRef.getIcon32Name();
	}

	public String getIcon16Name()
	{
		return flowRef.getIcon16Name();
	}

	public Vector<Filter> getFilterList()
	{
		return filterList;
	}

	public void setFilterList(Vector<Filter> pFilterList)
	{
		this.filterList = pFilterList;
	}

	public void saveToWalletXML(Document document, org.w3c.dom.Element sourceNode)
	{
		saveDurationSchedule(document, sourceNode);

		Filter filter;
		Element filterListTag;

		// FilterList is written only when there is at least one filter. The history is always
		// written last.
		if (filterList.size() > 0)
		{
			filterListTag = document.createElement("FilterList");

			for (int i = 0; i < filterList.size(); i++)
			{
				filter = (Filter) filterList.get(i);
				filter.save(document, filterListTag);

			}

			sourceNode.appendChild(filterListTag);
		}

		history.saveToWalletXML(document, sourceNode);

	}

	/**
	 * This overloads rather than overrides the base copyFrom, because the parameter type differs.
	 * The flow reference is shared, inputs and filters are copied, and the history is rebuilt
	 * around this object. flow, isDisabled and ready are not copied.
	 */
	public void copyFrom(FlowProperties pCopy)
	{
		super.copyFrom(pCopy);
		flowRef = pCopy.getFlowRef();

		inputs = new Vector<IInputParameter>();
		Vector<IInputParameter> copyInputs = pCopy.getInputs();
		for (int i = 0; i < copyInputs.size(); i++)
			this.inputs.add(((IInputParameter) copyInputs.get(i)).copy());

		filterList = new Vector<Filter>();
		Vector<Filter> copyFilterList = pCopy.getFilterList();
		for (int i = 0; i < copyFilterList.size(); i++)
			this.filterList.add(((Filter) copyFilterList.get(i)).copy());

		history = new FlowPropertiesHistory(this, pCopy.getHistory());

	}

	public List<FlowHistoryItemProperties> getHistoryItems()
	{
		return history.getHistoryItems();
	}

	@Override
	public Date getDate()
	{
		return history.getDate();
	}

	public boolean isDisabled()
	{
		return isDisabled;
	}

	public void setDisabled(boolean pIsDisabled)
	{
		isDisabled = pIsDisabled;
	}

	public void clearHistory()
	{
		history = new FlowPropertiesHistory(this);
	}

	public void saveHistory()
	{
		// créer le répertoire si besoin
		String historyFileName = SystemProperties.getInstance().getHistoryPath() + "index" + File.separatorChar;
		FileHelper.checkAndCreate(historyFileName);

		history.saveRSS(historyFileName + getUniqueId());
	}

	private void updateHistory(boolean pForceTimeLimit) throws ExceptionCantLoadFlowHistory
	{
		if (history == null)
			history = new FlowPropertiesHistory(this);

		String rssUrl = getHistoryRSSUrl();
		// A missing URL sets an error status and clears ready, but loading still goes on. No code
		// in this class sets ready back to true.
		if (rssUrl == null || rssUrl.length() == 0)
		{
			String detail = LocaleMessageManager.getInstance().getMessage("$err.RSSUndefinedURL");
			MessageInfo messageInfo = new MessageInfo(2, "ERR-DD-RSS001", "$err.RSSLoadingError",
				detail);
			setStatus(new StatusInfo(messageInfo, 256));
			ready = false;
		}

		// mettre à jour le flowhistory avec celui potentiellement nouveau
		refreshHistory(history, pForceTimeLimit);

		if (pForceTimeLimit)
		{
			// mettre le nouvel historique sur le disque
			saveHistory();
		}
		// When not ready, the URL error status set above is kept. Otherwise the status reports
		// either an empty feed, naming its URL, or code 0.
		if (ready)
		{
			if (history.getHistoryItems().isEmpty())
			{
				String detail = LocaleMessageManager.getInstance().getMessage("$err.RSSEmpty", new String[] { rssUrl });
				MessageInfo messageInfo = new MessageInfo(2, "ERR-DD-RSS001", "$err.RSSLoadingError",
					detail);
				// récupérer l'erreur
				setStatus(new StatusInfo(messageInfo, 256));

			}
			else
			{
				setStatus(new StatusInfo(0, 256));
			}

		}

	}

	public void updateHistory() throws ExceptionCantLoadFlowHistory
	{
		// This public form always forces a reload and a save, whatever the ready flag, unlike
		// loadHistory.
		updateHistory(true);
	}

	public FlowPropertiesHistory getHistory()
	{
		return history;
	}

	public void setHistory(FlowPropertiesHistory history)
	{
		this.history = history;
		// Links the history back to this object, so histories built elsewhere, such as the merged
		// one, point to their owner.
		if (this.history != null) this.history.setFlowProperties(this);
	}

	public boolean isReady()
	{
		// Computed from the current feed URL on each call, independent of the ready field.
		String rssUrl = getHistoryRSSUrl();
		if (rssUrl != null && rssUrl.length() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int countSelectedItems()
	{
		return history.countSelectedItems();

	}

}

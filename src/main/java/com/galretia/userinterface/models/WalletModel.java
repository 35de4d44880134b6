/*
 * Holds one wallet: wallet-wide settings in a WalletProperties object and an ordered map of flow
 * settings. Each map key is built from this wallet's id plus the flow's unique id, so walletId
 * must be set before any flow is added. Loading goes through DocumentLoader into a DDDocument.
 * Saving builds a DOM tree with root "Wallet" and writes it with XMLWriter. The changed flag on
 * WalletProperties is set by each mutation that finds something to change and is cleared after a
 * load or a full save that succeeds.
 */
package com.galretia.userinterface.models;

import com.galretia.basetype.CustomTags;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Schedule;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.engine.FlowInstance;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionFlowUnknow;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLWriter;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

/**
 * Wallet model implementation This class represents a complete set of settings
 * for working with flows
 * 
 */
public final class WalletModel {
	/**
	 * Key looked up in ApplicationProperties to fill the optional "author" attribute of the saved
	 * wallet element.
	 */
	private static final String USERNAME = "USERNAME";

	/**
	 * Default schedule frequency
	 */
	private static final int DEFAULTSCHEDFREQ = 0;

	/**
	 * Default hour is "20"
	 */
	private static final int DEFAULTSCHEDHOUR = 20;

	/**
	 * Default minute is "00"
	 */
	private static final int DEFAULTSCHEDMIN = 0;

	/**
	 * Wallet id (used for managing selecting or other properties depending of
	 * wallet)
	 */
	private ItemIdentifier walletId;

	/**
	 * This initial instance is replaced as soon as the constructor calls newWallet, so only the
	 * instance built there is ever used.
	 */
	private WalletProperties walletProperties = new WalletProperties();

	/**
	 * Map of flow settings
	 */
	private LinkedHashMap<ItemIdentifier, FlowProperties> mapFlowProp = new LinkedHashMap<ItemIdentifier, FlowProperties>();

	/**
	 * Constructor
	 */
	public WalletModel() {
		super();
		newWallet();

		// newWallet replaces walletProperties, so the id has to be read afterwards, from the new
		// properties' unique id.
		walletId = new ItemIdentifier(walletProperties.getUniqueId());
	}

	/**
	 * Full save: fills the document from every flow, saves each flow's history, then writes the
	 * file. Any exception is pushed onto the MessageStack, followed by an ERR-DD-XML002 message at
	 * level 2 with the path and the exception text, and false is returned.
	 */
	public boolean saveToPath(String filepath) {
		try {
			DOMImplementationRegistry reg = DOMImplementationRegistry
					.newInstance();
			if (reg == null) {
				// No registry means no DOM implementation, so the save fails quietly, with no
				// message added.
				return false;
			}
			DOMImplementation domImpl = reg.getDOMImplementation("XML 1.0");
			Document doc = domImpl.createDocument("", "Wallet", null);

			saveCurrentWalletXML(doc);

			for (Iterator<FlowProperties> iter = getFlowIterator(); iter
					.hasNext();) {
				FlowProperties flowProperties = (FlowProperties) iter.next();
				// Histories are saved on their own, before the XML is written, so they are stored
				// even if writeDoc later fails.
				flowProperties.saveHistory();
			}
			XMLWriter writer = new XMLWriter();
			writer.setDocument(doc);

			boolean result = writer.writeDoc(filepath);
			if (result) {
				// The changed flag is cleared only when the file was actually written, so a failed
				// write leaves the wallet marked as unsaved.
				walletProperties.setChanged(false);
			}
			return result;
		} catch (Exception exception) {
			MessageStack.getInstance().addException(exception);
			MessageInfo message = new MessageInfo(2,
					"ERR-DD-XML002", "$err.ProblemSavingXML", filepath);
			message.addDetail(exception.getMessage());
			MessageStack.getInstance().addMessage(message);
		}
		return false;
	}

	/**
	 * Partial export of the given items. Unlike the full save, it neither saves histories nor
	 * touches the changed flag. Errors are reported the same way.
	 */
	public boolean saveToPath(ItemIdentifier[] itemIds, String path,
			boolean saveWallet) {
		try {
			DOMImplementationRegistry reg = DOMImplementationRegistry
					.newInstance();
			if (reg == null) {
				return false;
			}
			DOMImplementation domImpl = reg.getDOMImplementation("XML 1.0");
			Document doc = domImpl.createDocument("", "Wallet", null);

			tempSaveCurrentWallet(itemIds, doc, saveWallet);

			XMLWriter writer = new XMLWriter();
			writer.setDocument(doc);

			return writer.writeDoc(path);
		} catch (Exception ex) {
			MessageStack.getInstance().addException(ex);
			MessageInfo message = new MessageInfo(2,
					"ERR-DD-XML002", "$err.ProblemSavingXML", path);
			message.addDetail(ex.getMessage());
			MessageStack.getInstance().addMessage(message);
		}
		return false;
	}

	/**
	 * Loads wallet settings from file
	 * 
	 * @param filename
	 * @return true if ok
	 */
	public boolean loadWallet(String filename) {
		// A null name returns false without touching the current model.
		if (filename == null) {
			return false;
		}
		DDDocument doc = DocumentLoader.loadDocument(
				AllRepositories.getInstance(), filename);
		// If the loader gives no document, the current flows and settings stay as they were.
		if (doc != null) {
			loadWallet(doc);
			// Reading the document calls addFlow, which sets the changed flag, so it is reset here
			// to mark the freshly loaded wallet as unchanged.
			walletProperties.setChanged(false);
			return true;
		}
		return false;
	}

	/**
	 * Private method to create an new wallet
	 */
	private void newWallet() {
		// Resets the model to an empty wallet with a single default schedule. That schedule has
		// frequency 0, a period count of 1, runs at 20:00 and starts today. Calendar.MONTH is
		// zero-based, so January is stored as 0.
		mapFlowProp = new LinkedHashMap<ItemIdentifier, FlowProperties>();
		walletProperties = new WalletProperties();
		// sets the current date
		GregorianCalendar caltoday = new GregorianCalendar();
		caltoday.setTime(new Date());

		Schedule defaultSchedule = new Schedule();
		defaultSchedule.setFrequency(DEFAULTSCHEDFREQ);
		defaultSchedule.setNumPeriod(1);
		defaultSchedule.setHour(DEFAULTSCHEDHOUR);
		defaultSchedule.setMinute(DEFAULTSCHEDMIN);
		defaultSchedule.setFromDay(caltoday.get(Calendar.DAY_OF_MONTH));
		defaultSchedule.setFromMonth(caltoday.get(Calendar.MONTH));
		defaultSchedule.setFromYear(caltoday.get(Calendar.YEAR));

		Vector<Schedule> scheduleList = new Vector<Schedule>();
		scheduleList.add(defaultSchedule);
		walletProperties.setScheduleList(scheduleList);

		walletProperties.setChanged(false);

		// A localized default name is applied only when the properties carry no name.
		if (walletProperties.getName() == null) {
			walletProperties.setName(LocaleMessageManager.getInstance()
					.getMessage("$ui.WalletDefault"));
		}
	}

	/**
	 * Private method for loading a document (fill up the model)
	 * 
	 * @param document
	 */
	private void loadWallet(DDDocument document) {
		// Clears all current flows first. updateProperties then overwrites the name, schedules,
		// last sync date, duration and unique id with the document's values.
		newWallet();
		walletProperties.updateProperties(document);

		// The id must be recomputed before the flows are added, because addFlow builds each key
		// from it.
		walletId = new ItemIdentifier(walletProperties.getUniqueId());

		// for each flow definitions
		Iterator<FlowInstance> iterFlow = document.getFlowIterator();
		while (iterFlow.hasNext()) {
			FlowInstance flowInstance = (FlowInstance) iterFlow.next();
			FlowProperties propFlow = new FlowProperties();
			try {
				// A flow that setFlowInstance rejects with ExceptionFlowUnknow is dropped with no
				// message. The flows that remain keep the document's order.
				propFlow.setFlowInstance(AllRepositories.getInstance(),
						flowInstance);
			} catch (ExceptionFlowUnknow ex) {
				// if we don't have settings for this flow we skip it.
				continue;
			}
			addFlow(propFlow);
		}
	}

	public Date getDate() {
		return walletProperties.getDate();
	}

	/**
	 * Writes only the wallet-level settings into the given element; no flows are written.
	 */
	public void save(Document doc, Element e) {
		walletProperties.saveToWalletXML(doc, e);

	}

	/**
	 * Set the changed flag
	 * 
	 * @param newChange
	 */
	public void setChanged(boolean newChange) {
		walletProperties.setChanged(newChange);
	}

	/**
	 * Has the wallet been changed ?
	 * 
	 * @return true if changed
	 */
	public boolean isChanged() {
		return walletProperties.isChanged();
	}

	private void saveCurrentWalletXML(Document doc) {
		saveFlowsAsWalletXML(mapFlowProp.values(), doc);
	}

	/**
	 * Sets root attributes uid, lastedit (milliseconds since the epoch at save time) and name,
	 * then the wallet settings and the author when USERNAME is set. Then writes one Flow element
	 * per entry, in the collection's order, with the flow's own settings and one Input child per
	 * input parameter, holding its id and its default value.
	 */
	private void saveFlowsAsWalletXML(Collection<FlowProperties> collFlow,
			Document doc) {
		Element wallet = doc.getDocumentElement();
		wallet.setAttribute("uid", walletProperties.getUniqueId());
		wallet.setAttribute("lastedit", String.valueOf(new Date().getTime()));
		wallet.setAttribute("name", walletProperties.getName());
		walletProperties.saveToWalletXML(doc, wallet);
		String author = ApplicationProperties.getInstance().getValue(USERNAME);
		if (author != null) {
			wallet.setAttribute("author", author);
		}

		// for each flow
		Iterator<FlowProperties> iterFlow = collFlow.iterator();
		while (iterFlow.hasNext()) {
			FlowProperties prop = (FlowProperties) iterFlow.next();

			Element ele = doc.createElement("Flow");
			// The disabled attribute is written only for disabled flows; enabled flows simply omit
			// it.
			if (prop.isDisabled()) {
				ele.setAttribute("disabled", "true");
			}
			ele.setAttribute("uid", prop.getUniqueId());
			ele.setAttribute("refid", prop.getFlowRef().getId());
			ele.setAttribute("name", prop.getName());
			ele.setAttribute("file", prop.getFlowRef().getFilename());
			wallet.appendChild(ele);

			prop.saveToWalletXML(doc, ele);
			// getInputs returns a raw Vector, so the cast to input parameters is unchecked.
			@SuppressWarnings("unchecked")
			Vector<IInputParameter> vInputs = prop.getInputs();
			for (int c = 0; c < vInputs.size(); c++) {
				Element eleInput = doc.createElement("Input");
				eleInput.setAttribute("id", vInputs.get(c).getId());
				eleInput.setAttribute("value", vInputs.get(c).getDefaultValue());
				ele.appendChild(eleInput);
			}

		}

	}

	/**
	 * Sorts each selected id into history item, flow, or anything else, which stands for the whole
	 * wallet. A null or empty array is treated as the wallet id, so every flow is exported. The
	 * temporary map is keyed by flow unique id, so selecting the same flow twice yields one Flow
	 * element, placed where it was first selected.
	 */
	private void tempSaveCurrentWallet(ItemIdentifier[] aItems, Document doc,
			boolean saveWallet) {
		ItemIdentifier items[] = aItems;
		LinkedHashMap<String, FlowProperties> tempMapFlowProp = new LinkedHashMap<String, FlowProperties>();
		if (items == null || items.length == 0) {
			items = new ItemIdentifier[] { walletId };
		}
		for (int i = 0; i < items.length; i++) {
			ItemIdentifier itemId = items[i];
			if (itemId.isHistoryItem()) {
				// History items count only when saveWallet is false; in wallet mode they are
				// skipped.
				if (!saveWallet) {
					// we copy a flow with only the selected item
					ItemIdentifier flowId = new ItemIdentifier(
							itemId.getWalletId(), itemId.getFlowId());
					// The owning flow's key is rebuilt from the item's wallet and flow ids. An
					// unknown flow or item is skipped.
					FlowProperties fproperties = mapFlowProp.get(flowId);
					if (fproperties == null) {
						continue;
					}
					FlowHistoryItemProperties propItem = fproperties
							.getHistory().getItem(itemId.getFlowHistoryItemId());
					if (propItem == null) {
						continue;
					}
					String uid = fproperties.getUniqueId();
					// The first item of a flow creates a copy with an empty selection and refresh
					// mode 0, and each item then adds its RSS item UID. For example, items a and b
					// of flow F give one F element with both UIDs selected.
					if (!tempMapFlowProp.containsKey(uid)) {
						FlowProperties copyFlow = new FlowProperties();
						copyFlow.setUniqueId(uid);
						copyFlow.copyFrom(fproperties);
						copyFlow.setName(fproperties.getName());
						copyFlow.getHistory().setSelectedItemUIDs(
								new Vector<String>());
						copyFlow.getHistory().setRefreshMode(0);
						tempMapFlowProp.put(uid, copyFlow);
					}
					tempMapFlowProp.get(uid).getHistory()
							.addSelectedItemUID(propItem.getRssItem().getUID());
				}
			} else if (itemId.isFlow()) {
				FlowProperties fproperties = mapFlowProp.get(itemId);
				// In wallet mode a copy with refresh mode 2 is written, so the live flow's history
				// is left unchanged. Otherwise the live object itself is written.
				if (saveWallet) {
					FlowProperties copyFlow = new FlowProperties();
					copyFlow.setUniqueId(fproperties.getUniqueId());
					copyFlow.copyFrom(fproperties);
					copyFlow.getHistory().setRefreshMode(2);
					tempMapFlowProp.put(fproperties.getUniqueId(), copyFlow);
				} else {
					tempMapFlowProp.put(fproperties.getUniqueId(), fproperties);
				}
			} else {
				// Any other id selects every flow in the wallet, in map order.
				Iterator<FlowProperties> iterFlow = getFlowIterator();
				while (iterFlow.hasNext()) {
					FlowProperties fproperties = iterFlow.next();
					if (saveWallet) {
						FlowProperties copyFlow = new FlowProperties();
						copyFlow.setUniqueId(fproperties.getUniqueId());
						copyFlow.copyFrom(fproperties);
						copyFlow.getHistory().setRefreshMode(2);
						tempMapFlowProp.put(fproperties.getUniqueId(),
								copyFlow);
					} else {
						tempMapFlowProp.put(fproperties.getUniqueId(),
								fproperties);
					}
				}
			}
		}
		saveFlowsAsWalletXML(tempMapFlowProp.values(), doc);
	}

	/**
	 * Adding under a key that already exists replaces the value but keeps its position, since
	 * LinkedHashMap keeps the first insertion order.
	 */
	public void addFlow(FlowProperties prop) {
		ItemIdentifier flowId = new ItemIdentifier(walletId.getWalletId(),
				prop.getUniqueId());
		mapFlowProp.put(flowId, prop);
		walletProperties.setChanged(true);
	}

	public void addFlow(FlowProperties prop, int index) {
		// A negative index, or one at or past the end, appends instead. For example, with 3 flows
		// both index 3 and index -1 append.
		if (index < 0 || index >= mapFlowProp.size()) {
			addFlow(prop);
		} else {
			// Rebuilds the map, putting the new entry just before the entry at the index. For
			// example, [A,B,C] with index 1 becomes [A,new,B,C].
			int f = 0;
			LinkedHashMap<ItemIdentifier, FlowProperties> newMapFlowProp = new LinkedHashMap<ItemIdentifier, FlowProperties>();
			for (Iterator<ItemIdentifier> iter = mapFlowProp.keySet()
					.iterator(); iter.hasNext();) {
				if (f == index) {
					newMapFlowProp.put(new ItemIdentifier(walletId
							.getWalletId(), prop.getUniqueId()), prop);
				}
				ItemIdentifier flowId = (ItemIdentifier) iter.next();
				newMapFlowProp.put(flowId, mapFlowProp.get(flowId));
				f++;
			}
			mapFlowProp = newMapFlowProp;
			walletProperties.setChanged(true);
		}
	}

	public FlowProperties deleteFlow(ItemIdentifier id) {
		// The changed flag is set only when an entry was actually removed. The removed settings,
		// or null, are returned.
		FlowProperties fproperties = mapFlowProp.remove(id);
		if (fproperties != null) {
			walletProperties.setChanged(true);
		}
		return fproperties;
	}

	public FlowProperties copyFlow(ItemIdentifier flowId) {
		// An unknown id yields a null lookup, which the overload turns into a null result.
		return copyFlow(mapFlowProp.get(flowId));
	}

	/**
	 * The copy is named with the localized "$ui.copymsg" text, given the original name as its
	 * parameter. It is stored under the unique id the copy holds after copyFrom.
	 */
	public FlowProperties copyFlow(FlowProperties flowProperties) {
		if (flowProperties == null) {
			return null;
		}
		FlowProperties copyFlow = new FlowProperties();
		copyFlow.copyFrom(flowProperties);

		String[] params = { flowProperties.getName() };
		copyFlow.setName(LocaleMessageManager.getInstance().getMessage(
				"$ui.copymsg", params));
		ItemIdentifier copyID = new ItemIdentifier(walletId.getWalletId(),
				copyFlow.getUniqueId());
		mapFlowProp.put(copyID, copyFlow);
		walletProperties.setChanged(true);
		return copyFlow;

	}

	public FlowProperties addNewFlow(String id)
			throws ExceptionCantLoadFlowHistory {
		FlowReference ref = AllRepositories.getInstance()
				.getFlowRepository().getFlowById(id);
		// Returns null when the flow repository has no reference with this id.
		if (ref == null) {
			return null;
		}
		return addNewFlow(ref);
	}

	public FlowProperties addNewFlow(FlowReference ref)
			throws ExceptionCantLoadFlowHistory {
		FlowProperties props = new FlowProperties();
		CustomTags custom = props.getHistory().getRssChannel().getCustomTags();
		// When the history channel has custom tags, they are filled from the reference: genre from
		// its category, artist and podcast name from its name, album from its date when that date
		// can be formatted.
		if (custom != null) {
			custom.setGenre(ref.getCategory());
			custom.setArtist(ref.getName());
			custom.setPodcastName(ref.getName());
			String date = LocaleMessageManager.getInstance().getUserDateTimeString(
					ref.getDate());
			if (date != null)
				custom.setAlbum(date);
		}
		props.setFlowRef(AllRepositories.getInstance(), ref);		
		props.setName(LocaleMessageManager.getInstance().getMessage(
				ref.getName()));
		ItemIdentifier flowId = new ItemIdentifier(walletId.getWalletId(),
				props.getUniqueId());
		// A flow that is not ready is returned to the caller but is neither stored in the map nor
		// counted as a change.
		if (!props.isReady()) {
			return props;
		}
		mapFlowProp.put(flowId, props);
		walletProperties.setChanged(true);
		return props;
	}

	/**
	 * Gets the wallet only properties
	 * 
	 * @return the wallet only properties
	 */
	public WalletProperties getWallet() {
		return walletProperties;
	}

	/**
	 * get flow settings object from id
	 * 
	 * @param id
	 *            id of settings
	 * @return flow settings object
	 */
	public FlowProperties getFlow(ItemIdentifier id) {
		// Ids that do not denote a flow, such as history items or the wallet itself, return null.
		if (id.isFlow()) {
			return mapFlowProp.get(id);
		}
		return null;
	}

	public FlowProperties getFlow(int index) {
		// Lookup by position walks the keys in map order, so the cost grows with the number of
		// flows.
		ItemIdentifier id = getFlowId(index);
		if (id != null) {
			return mapFlowProp.get(id);
		}
		return null;
	}

	public ItemIdentifier getFlowId(int index) {
		// Counts keys in insertion order. A negative or too-large index falls through to null.
		int f = 0;
		for (Iterator<ItemIdentifier> iter = mapFlowProp.keySet().iterator(); iter
				.hasNext();) {
			ItemIdentifier flowId = iter.next();
			if (f == index) {
				return flowId;
			}
			f++;
		}
		return null;
	}

	/**
	 * Get History Item properties object from id
	 * 
	 * @param id
	 *            id of settings
	 * @return flow history item properties object
	 */
	public FlowHistoryItemProperties getFlowHistoryItem(ItemIdentifier id) {
		if (id.isHistoryItem()) {
			// The owning flow's key is rebuilt from the item's wallet and flow ids, then the item
			// is fetched from that flow by its history item id.
			ItemIdentifier flowId = new ItemIdentifier(id.getWalletId(), id
					.getFlowId());
			FlowProperties prop = mapFlowProp.get(flowId);
			if (prop != null) {
				return prop.getHistoryItems().get(id.getFlowHistoryItemId());
			}
		}
		return null;
	}

	/**
	 * Reset status on device field
	 * 
	 * @param id
	 */
	public void resetStatusOnDevice(ItemIdentifier id) {
		// A history item id resets that one item; a flow id resets every item in the flow's
		// history. Any other id does nothing.
		if (id.isHistoryItem()) {
			// resets only history item
			FlowHistoryItemProperties itemprop = getFlowHistoryItem(id);
			if (itemprop != null) {
				itemprop.getStatus().resetOnDevice();
			}
		} else if (id.isFlow()) {
			// resets all history items belonging to the flow
			FlowProperties flow = getFlow(id);
			if (flow != null) {
				for (Iterator<FlowHistoryItemProperties> iter = flow
						.getHistoryItems().iterator(); iter.hasNext();) {
					FlowHistoryItemProperties item = iter.next();
					item.getStatus().resetOnDevice();
				}
			}
		}
	}

	public void setItemForSync(ItemIdentifier id, boolean select) {
		FlowHistoryItemProperties propItem = getFlowHistoryItem(id);
		if (propItem != null) {
			// The changed flag is raised only when the selection really flips. Ids that match no
			// item are ignored.
			if (propItem.isSelected() != select) {
				walletProperties.setChanged(true);
			}
			propItem.setSelected(select);
		}
	}

	/**
	 * Sets a new flow history (for flow reload) and recreate the
	 * FlowPropertiesHistory object
	 * 
	 * @param idFlow
	 * @param newHistory
	 */
	public void setNewFlowHistory(ItemIdentifier idFlow, IFlowHistory newHistory) {
		FlowProperties prop = mapFlowProp.get(idFlow);
		if (prop != null) {
			// The new history is wrapped in a new FlowPropertiesHistory bound to this flow.
			// Nothing happens when the id is not in the map.
			prop.setHistory(new FlowPropertiesHistory(prop, newHistory));
			walletProperties.setChanged(true);
		}
	}

	/**
	 * Get the index of the flow in the identifiers list
	 * 
	 * @param idFlow
	 * @return the index of the flow, or -1 if not found
	 */
	public int indexOfFlow(ItemIdentifier idFlow) {
		int idx = 0;
		for (Iterator<ItemIdentifier> iter = mapFlowProp.keySet().iterator(); iter
				.hasNext();) {
			ItemIdentifier flowId = iter.next();
			// Matching uses compareTo rather than equals. The result is the position in map order,
			// or -1 when the id is absent.
			if (flowId.compareTo(idFlow) == 0) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	public int getFlowCount() {
		return mapFlowProp.size();
	}

	public ItemIdentifier getWalletId() {
		return walletId;
	}

	public Iterator<FlowProperties> getFlowIterator() {
		// Iterates the live values in map order. addFlow with an index replaces the whole map, so
		// an iterator taken before that call keeps walking the old map.
		return mapFlowProp.values().iterator();
	}

}

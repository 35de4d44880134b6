/*
 * Wraps one RSS feed item as an entry of a flow history. It derives the entry's duration, icon
 * names and media reference from the item. The selection flag is set by the owning flow when new
 * items arrive. checkItemOnDevice caches the result of a device presence check in the inherited
 * status.
 */
package com.galretia.userinterface.models;

import com.galretia.basetype.Duration;
import com.galretia.basetype.RSSItem;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FlowHistoryItemProperties extends BaseProperties
{
	private RSSItem					rssItem;

	private boolean					selected	= false;

	private FlowPropertiesHistory	flowHistoryProperties;

	private boolean					onDisk		= false;

	public FlowHistoryItemProperties(FlowPropertiesHistory pHistoryProperties, RSSItem pRssItem)
	{
		this.flowHistoryProperties = pHistoryProperties;
		this.rssItem = pRssItem;
		// rssItem must be non-null here, because calcDuration reads its duration straight away.
		calcDuration();
	}

	@Override
	public Date getDate()
	{
		return rssItem.getDate();
	}

	private void calcDuration()
	{
		// The division constants treat the item duration as milliseconds. For 5,025,000 this gives
		// 1 hour, the remainder 1,425,000 gives 23 minutes, and the remainder 45,000 gives 45
		// seconds. A zero or negative value leaves a default Duration.
		int durationSecond = (int) rssItem.getDuration();
		Duration nduration = new Duration();
		if (durationSecond > 0)
		{
			nduration.setType(1);
			int dureeHour = durationSecond / (60 * 60 * 1000);
			nduration.setHour(+dureeHour);
			int dureeminute = (durationSecond - dureeHour * (60 * 60 * 1000)) / (60 * 1000);
			nduration.setMinute(dureeminute);
			int dureeSecondes = (durationSecond - (dureeHour * (60 * 60 * 1000)) - (dureeminute * (60 * 1000))) / (1000);
			nduration.setSecond(dureeSecondes);
		}

		setDuration(nduration);
	}

	@Override
	public String getIcon16Name()
	{
		return "16-" + rssItem.getIconBaseName();
		
	}

	@Override
	public String getIcon32Name()
	{
		return "32-" + rssItem.getIconBaseName();
	}

	@Override
	public void saveToWalletXML(Document document, Element sourceNode)
	{
		rssItem.save(document, sourceNode);

	}

	public RSSItem getRssItem()
	{
		return rssItem;
	}

	public void setRssItem(RSSItem rssItem)
	{
		this.rssItem = rssItem;
		// Replacing the item recomputes the duration, so it stays in step with the new item.
		calcDuration();
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public String getTitle()
	{
		return rssItem.getTitle();
	}

	public String getCustomTitle()
	{
		return rssItem.getCustomTitle();
	}

	public FlowPropertiesHistory getFlowHistoryProperties()
	{
		return flowHistoryProperties;
	}

	public void setFlowHistoryProperties(FlowPropertiesHistory pFlowHistoryProperties)
	{
		this.flowHistoryProperties = pFlowHistoryProperties;
	}

	public boolean isOnDisk()
	{
		return onDisk;
	}

	/**
	 * Construire une référence au media
	 * 
	 * @return
	 */
	public MediaReference getMediaReference()
	{
		String url = rssItem.getEnclosureURL();
		// Returns null when the item has no enclosure URL or an empty one. Otherwise the owning
		// history must be set, because its channel is read below.
		if (url != null && url.length() > 0)
		{
			MediaReferenceFactory mediaReferenceFactory = new MediaReferenceFactory();
			// init depuis l'url complete de l'enclosure
			MediaReference mediaRef = mediaReferenceFactory.newMediaReference(url);

			if (flowHistoryProperties.getRssChannel() != null)
			{
				// Channel-level tags are added to the reference built from the URL only when the
				// history has an RSS channel.
				flowHistoryProperties.getRssChannel().updateMediaRefTags(mediaRef, getRssItem());
			}

			return mediaRef;
		}

		return null;
	}

	/**
	 * Vérifier la présence de cette flow sur le device mentionné
	 * 
	 * @param deviceInstance
	 * @param forceRefresh
	 */
	public boolean checkItemOnDevice(DeviceInstance deviceInstance, boolean forceRefresh)
	{
		StatusInfo statusInfo = getStatus();
		if (deviceInstance == null)
		{
			statusInfo.setOnDevice(false);
			return false;
		}

		// The reference is built before the cache check, so it is computed even when the cached
		// answer is returned. It is null for an item without an enclosure.
		MediaReference mediaRef = getMediaReference(); // TODO : vérifier qu'il
														// ne serait pas
														// déjà initialisé ?

		if (statusInfo.isTestedOnDevice() && !forceRefresh)
		{
			// The cached answer is reused unless forceRefresh is set. Otherwise the device is
			// asked again and the status is updated.
			return statusInfo.isOnDevice();
		}
		else
		{
			boolean isValid = deviceInstance.hasItem(mediaRef);
			statusInfo.setOnDevice(isValid);
			return isValid;
		}
	}

	/**
	 * modifier le libellé de l'item
	 * 
	 * @param title
	 */
	public void setTitle(String title)
	{
		rssItem.setTitle(title);

	}
}

/*
 * Reports podcast add, delete and sync events to a statistics script on a remote server as
 * fire-and-forget HTTP requests. The constructor decides once whether reporting is on: only when
 * both statistics settings allow it and the configured server value is a valid URL does it build
 * the script URL and start the executor. The public add, remove and sync methods turn a reference
 * or an RSS URL into one value. The private logActionToServer then queues the request on a
 * one-thread executor, so requests go out one at a time in call order. While logScriptURL is null,
 * every call returns without doing anything.
 */
package com.galretia.persistentmodel;

import com.galretia.interfaces.IRunCancel;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PodcastLogger
{
	private static final String ACTION_ADD		= "add";
	private static final String ACTION_DEL		= "del";
	private static final String ACTION_SYNC		= "sync";
	private static final String ACTIONS_ALLOWED = ACTION_ADD + "," + ACTION_DEL + "," + ACTION_SYNC;

	/**
	 * One core and one maximum thread with an unbounded LinkedBlockingQueue, so requests run one
	 * after another and are never rejected for lack of room; DEFAULTWAITDELAY is passed as the
	 * keep-alive time in seconds.
	 */
	private static final int MAXTHREADPOOLSIZE = 1;
	private static final int INITTHREADPOOLSIZE = 1;
	private static final int DEFAULTWAITDELAY = 5;
	private ThreadPoolExecutor tpExec;

	/**
	 * Null means reporting is off; the logging path checks this before touching tpExec, which the
	 * constructor only creates when this is set.
	 */
	private String logScriptURL		= null;
	private PodcastDirectory podDir = null;

	public PodcastLogger(PodcastDirectory _podDir)
	{
		podDir = _podDir;
		if (SystemProperties.getInstance().hasFeatureAllowPodcastStat() && SystemProperties.getInstance().isAllowStats())
		{
			logScriptURL = UIProperties.getInstance().getValue("pddbServer");
			// The script name is appended to the configured value as is, so that value must supply
			// any trailing separator; an invalid or missing value turns reporting off.
			if (logScriptURL != null && HTTPUtils.isValidURL(logScriptURL))
				logScriptURL += "statpod.php";	// add script filename;
			else
				logScriptURL = null;
			if (logScriptURL != null)
				initThreadPool();
		}
	}

	private void logActionToServer(final String action, final String value)
	{
		// The request is dropped silently when reporting is off or the action is not found in
		// ACTIONS_ALLOWED. The value is URL-encoded, and only the response head is fetched, on the
		// executor thread, so callers never wait on the network.
		if (logScriptURL != null)
			if (ACTIONS_ALLOWED.indexOf(action) > -1)
				tpExec.execute(new Runnable() {
					@Override
					public void run()
					{
						DownloadFileFromURL.getHTTPResponseHead(logScriptURL + "?action=" + action + "&value=" + HTTPUtils.urlEncode(value));
					}
				});
	}

	private void logActionToServer(String action, PodcastReference podcastRef)
	{
		// Repo status 0 reports the podcast id and status 1 reports its RSS URL; for any other
		// status nothing is sent.
		if (podcastRef.getRepoStatus() == 0)
			logActionToServer(action, podcastRef.getId());
		else if (podcastRef.getRepoStatus() == 1)
			logActionToServer(action, podcastRef.getRssURL());
	}

	public void podcastAdded(PodcastReference podcastRef)
	{
		logActionToServer(ACTION_ADD, podcastRef);
	}

	public void podcastAdded(String rssURL)
	{
		// A URL known to the directory is reported through its reference and so follows the status
		// rule; an unknown URL is sent raw only when it is a valid URL, otherwise nothing is sent.
		PodcastReference podcastRef = podDir.getPodcastByURL(rssURL);
		if (podcastRef != null)
			logActionToServer(ACTION_ADD, podcastRef);
		else if (rssURL != null && HTTPUtils.isValidURL(rssURL))
			logActionToServer(ACTION_ADD, rssURL);
	}

	public void podcastRemoved(PodcastReference podcastRef)
	{
		logActionToServer(ACTION_DEL, podcastRef);
	}

	public void podcastRemoved(String rssURL)
	{
		// Same lookup-then-fallback as podcastAdded(String), with the delete action.
		PodcastReference podcastRef = podDir.getPodcastByURL(rssURL);
		if (podcastRef != null)
			logActionToServer(ACTION_DEL, podcastRef);
		else if (rssURL != null && HTTPUtils.isValidURL(rssURL))
			logActionToServer(ACTION_DEL, rssURL);
	}

	public void podcastSynched(PodcastReference podcastRef)
	{
		logActionToServer(ACTION_SYNC, podcastRef);
	}

	public void podcastSynched(String rssURL)
	{
		// Same lookup-then-fallback as podcastAdded(String), with the sync action.
		PodcastReference podcastRef = podDir.getPodcastByURL(rssURL);
		if (podcastRef != null)
			logActionToServer(ACTION_SYNC, podcastRef);
		else if (rssURL != null && HTTPUtils.isValidURL(rssURL))
			logActionToServer(ACTION_SYNC, rssURL);
	}

	/**
	 * Replaces the executor. An existing one is shut down, its queued tasks are drained, and any
	 * drained task implementing IRunCancel is cancelled before a fresh executor is built. Requests
	 * still queued at that point are never sent.
	 */
	public void initThreadPool()
	{
		if (tpExec != null)
		{
			tpExec.shutdown();
			tpExec.purge();
			List<Runnable> l = tpExec.shutdownNow();
			for (Iterator<Runnable> i = l.iterator(); i.hasNext();)
			{
				Runnable r = i.next();
				if (!(r instanceof IRunCancel))
					continue;
				IRunCancel cancel = (IRunCancel)r;
				tpExec.remove(cancel);
				cancel.cancel();
			}
		}
		tpExec = new ThreadPoolExecutor(INITTHREADPOOLSIZE, MAXTHREADPOOLSIZE, DEFAULTWAITDELAY, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
}

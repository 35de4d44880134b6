/*
 * Writes an RSS 2.0 feed with one enclosure item to a temporary file and hands its path to
 * PodCastQuery as the input string, through a proxy execution context. updateHistory fills a
 * FlowHistory kept under the temporary folder, which a proxy flow returns. The test then checks
 * that no exception was reported, the parsed item fields, the item's selection and what
 * prepareRefresh returns.
 */
package com.galretia.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galretia.basetype.RSSItem;
import com.galretia.engine.FlowHistory;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlow;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a podcast feed with one enclosure from a local file through PodCastQuery, as the flow
 * engine calls it for a podcast flow.
 */
public class PodCastQueryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		// The test sets the user home path of the SystemProperties singleton to a temporary
		// folder, so the singleton is cleaned up for the tests that follow.
		SystemProperties.getInstance().cleanUp();
	}

	@Test
	public void feedWithOneEnclosureGivesOneSelectedItem() throws Exception
	{
		SystemProperties.getInstance().setUserHomePath(tmp.newFolder("home").getPath() + File.separator);
		final File feed = tmp.newFile("feed.xml");
		Files.write(feed.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>Test podcast</title><link>http://localhost/</link><description>A test</description>"
				+ "<item><title>Episode 1</title><guid>episode-1</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
				+ "<enclosure url=\"http://localhost/episode1.mp3\" length=\"1234\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));

		// The history keeps its index in a file under the temporary root, so nothing outlives the
		// test.
		final FlowHistory history = new FlowHistory(tmp.getRoot() + File.separator + "index");
		final IFlow flow = (IFlow) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFlow.class },
				(proxy, method, args) -> method.getName().equals("getHistory") ? history : null);
		final Vector<Object> exceptions = new Vector<Object>();
		IExecutionContext context = (IExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IExecutionContext.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getInputStringValue":
						return feed.getPath();
					case "getFlowInstance":
						return flow;
					case "addException":
						exceptions.add(args[args.length - 1]);
						return null;
					default:
						// Only boolean gets a non-null default, because null for a primitive
						// return type throws NullPointerException; so no other primitive-returning
						// method may be reached.
						return method.getReturnType() == boolean.class ? (Object) false : null;
					}
				});

		PodCastQuery query = new PodCastQuery();
		query.updateHistory("DataSource1", context);

		assertTrue(exceptions.isEmpty());
		List<RSSItem> items = history.getRssChannel().getSortedRssItems();
		assertEquals(1, items.size());
		assertEquals("Episode 1", items.get(0).getTitle());
		assertEquals("http://localhost/episode1.mp3", items.get(0).getEnclosureURL());
		assertEquals("audio/mpeg", items.get(0).getEnclosureTypeString());
		// the new item of an empty history is selected, so the next refresh downloads it
		assertTrue(history.isSelectedItem(items.get(0).getUID()));
		// prepareRefresh lists the indexes of the items to download; [0] is the index of the
		// single selected item.
		assertEquals(Arrays.asList(0), query.prepareRefresh("DataSource1", context));
	}
}

/*
 * Tests the chat service on a LocalNode whose store file is seeded before each test with one
 * record, ann;bob;hello, under Chatapp_data. Each test starts the service, polls its UI until
 * booting ends, then checks the page and the records the store file holds afterwards.
 */
package eu.velbelio.scp.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import eu.velbelio.scp.node.core.LocalNode;

public class ChatServiceImplTest {

	private File store;
	private ChatServiceImpl service = new ChatServiceImpl();

	@Before
	public void saveList() throws Exception {
		// Only an unused path is wanted: deleting the new file makes LocalNode start from an empty
		// map, since it deserializes the store only when the file exists.
		store = File.createTempFile("chat", ".store");
		store.delete();
		new LocalNode("saver", store).saveContent("Chatapp_data", new ArrayList<>(Arrays.asList("ann;bob;hello")));
	}

	private String page(LocalNode node, String... parameters) throws InterruptedException {
		Map<String, String[]> properties = new HashMap<>();
		// Parameters come as name, value pairs, each value wrapped in a one-element array; an odd
		// count throws on the last name. Up to 50 tries 100 ms apart, about five seconds, are made
		// before failing.
		for (int i = 0; i < parameters.length; i += 2) {
			properties.put(parameters[i], new String[] { parameters[i + 1] });
		}
		for (int tries = 0; tries < 50; tries++) {
			String page = service.handleUI(node, "/Chatapp/", properties);
			if (!page.contains("still booting")) {
				return page;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("still booting");
	}

	private List<?> saved() throws Exception {
		// A fresh LocalNode rereads the file, so this shows what reached disk.
		return (List<?>) new LocalNode("reader", store).getContent("Chatapp_data", 0);
	}

	@Test
	public void bootLoadsAndSavesTheList() throws Exception {
		LocalNode node = new LocalNode("node", store);
		assertTrue(service.handleUI(node, "/Chatapp/", new HashMap<>()).contains("ChatApp Service is still booting."));
		service.start(node);
		assertTrue(page(node).contains("<h3> Sent messages </h3>\n<p>ann to bob: hello</p>"));
		assertEquals(Arrays.asList("ann;bob;hello"), saved());
	}

	@Test
	public void postIsAddedSavedAndEscaped() throws Exception {
		LocalNode node = new LocalNode("node", store);
		service.start(node);
		// The text holds markup and the ; separator: the page escapes the angle brackets yet shows
		// a;b whole, and the record is stored unescaped.
		String page = page(node, "from", "cy", "to", "dee", "text", "<b>a;b</b>");
		assertTrue(page.contains("<p>ann to bob: hello</p>\n<p>cy to dee: &lt;b&gt;a;b&lt;/b&gt;</p>"));
		assertEquals(Arrays.asList("ann;bob;hello", "cy;dee;<b>a;b</b>"), saved());
	}

	@Test
	public void requestWithoutTextAddsNothing() throws Exception {
		LocalNode node = new LocalNode("node", store);
		service.start(node);
		String page = page(node, "from", "cy", "to", "dee");
		// Without text nothing is added, but the form posting back to /Chatapp/ is still shown.
		assertTrue(page.contains("<form id=\"message\" action=\"/Chatapp/\" method=\"POST\">"));
		assertFalse(page.contains("cy to dee"));
		assertEquals(Arrays.asList("ann;bob;hello"), saved());
	}

	@Test
	public void stopEndsTheBootLoop() throws Exception {
		LocalNode node = new LocalNode("node", store);
		service.stop();
		service.start(node);
		assertFalse(page(node).contains("ann to bob"));
	}
}

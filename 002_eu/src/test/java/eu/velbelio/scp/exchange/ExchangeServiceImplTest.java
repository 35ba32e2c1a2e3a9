/*
 * Tests the exchange service's boot loop by counting getContent calls on its node. The loop is
 * expected to poll Exchange_data until it is found: once when data is already saved, twelve times
 * when it never appears, and not at all after stop; only then does the page stop reporting
 * booting.
 */
package eu.velbelio.scp.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import eu.velbelio.scp.node.core.LocalNode;

public class ExchangeServiceImplTest {

	private ExchangeServiceImpl service = new ExchangeServiceImpl();
	private LocalNode node;
	private int polls;

	@Before
	public void createNode() throws Exception {
		File store = File.createTempFile("exchange", ".store");
		store.delete();
		// Overriding getContent counts each poll while the stored map still answers.
		node = new LocalNode("node", store) {
			@Override
			public synchronized Object getContent(String key, int timeoutMillis) {
				polls++;
				return super.getContent(key, timeoutMillis);
			}
		};
	}

	/**
	 * Retries up to 50 times with 100 ms pauses, about five seconds, until the page no longer
	 * reports booting.
	 */
	private String bootedPage() throws InterruptedException {
		for (int tries = 0; tries < 50; tries++) {
			String page = service.handleUI(node, "/", new HashMap<>());
			if (!page.contains("still booting")) {
				return page;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("still booting");
	}

	@Test
	public void bootEndsWhenDataIsFoundThenShowsThePage() throws Exception {
		node.saveContent("Exchange_data", new ArrayList<>());
		assertTrue(service.handleUI(node, "/", new HashMap<>()).contains("Exchange Service is still booting."));
		service.start(node);
		assertTrue(bootedPage().contains("</h2>\n<a href=\"/\" title=\"Back to SCP control page\"> Home </a>\n\nExchange App Dummy\n"));
		assertEquals(1, polls);
	}

	@Test
	public void bootPollsTwelveTimesWithoutData() throws Exception {
		service.start(node);
		bootedPage();
		assertEquals(12, polls);
	}

	@Test
	public void stopEndsTheBootLoop() throws Exception {
		service.stop();
		service.start(node);
		bootedPage();
		assertEquals(0, polls);
	}
}

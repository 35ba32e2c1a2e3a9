package eu.velbelio.scp.node.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for a node of the node host, which this project does not hold. The content of
 * the network is one map, kept in a store file with Java serialization, so a restarted node finds
 * what was saved. There is no other node to wait for, so getContent answers at once.
 */
public class LocalNode implements ISCPNode {

	private final String id;
	private final File store;
	private final Map<String, Object> contents;
	private volatile boolean alive = true;

	@SuppressWarnings("unchecked")
	public LocalNode(String id, File store) throws IOException, ClassNotFoundException {
		this.id = id;
		this.store = store;
		if (store.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
				contents = (Map<String, Object>) in.readObject();
			}
		} else {
			contents = new HashMap<>();
		}
	}

	public String getId() {
		return id;
	}

	public boolean isAlive() {
		return alive;
	}

	public synchronized Object getContent(String key, int timeoutMillis) {
		return contents.get(key);
	}

	public synchronized void saveContent(String key, Object value) {
		contents.put(key, value);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
			out.writeObject(contents);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void shutdown() {
		alive = false;
	}
}

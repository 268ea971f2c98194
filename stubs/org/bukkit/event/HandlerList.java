// Stand-in for the Bukkit API: the registered listeners.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;

public class HandlerList {
	public static final List<Listener> listeners = new ArrayList<>();

	public static void unregisterAll(Listener listener) {
		listeners.remove(listener);
	}
}

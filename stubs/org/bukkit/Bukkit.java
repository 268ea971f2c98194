// Stand-in for the Bukkit API: static access to the running server.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
	static Server server;

	public static Server getScheduler() {
		return server;
	}

	public static Server getConsoleSender() {
		return server;
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}
}

// Stand-in for the Bukkit API: an online player, whose messages the console prints under its name.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		Bukkit.getConsoleSender().sendMessage("[" + name + "] " + message);
	}
}

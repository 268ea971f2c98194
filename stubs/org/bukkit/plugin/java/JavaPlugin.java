// Stand-in for the Bukkit API: the base of a plug-in, with its commands and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
	private Server server;
	private String name;
	private File configFile;
	private final Map<String, Command> commands = new HashMap<>();
	private FileConfiguration config;

	public void init(Server server, Map<String, Object> description, File pluginsFolder) {
		this.server = server;
		name = (String) description.get("name");
		configFile = new File(new File(pluginsFolder, name), "config.yml");
		for (String command : ((Map<String, ?>) description.get("commands")).keySet()) {
			commands.put(command, new Command(command));
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		try {
			// A malformed file sends an unchecked SnakeYAML error out of here, whereas Bukkit's
			// reloadConfig logs it.
			config = new FileConfiguration(configFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void saveDefaultConfig() {
		try {
			if (!configFile.exists()) {
				configFile.getParentFile().mkdirs();
				// An IOException, such as when the plugins path is a file, is rethrown, whereas
				// Bukkit's saveResource logs it.
				Files.copy(getClass().getResourceAsStream("/config.yml"), configFile.toPath());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * A Bukkit plugin that serves the /xaero command. Each subcommand either broadcasts one of several
 * fixed strings of § formatting codes to every player through a console tellraw, or changes two
 * "auto" flags. Those flags are kept both in fields and under auto-settings in config.yml. The
 * flags are read from config when the plugin enables and on reload, and are written back each time
 * they are toggled or reset. On each player join, the plugin broadcasts again according to
 * whichever flags are on.
 */
package org.garsanix.fairXaero;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The main plugin class also registers itself as the event listener and the tab completer, so one
 * instance handles commands, completions and joins.
 */
public class FairXaero extends JavaPlugin implements Listener, TabCompleter {
	/**
	 * Mirrors auto-settings.auto-disable. It is written by loadConfiguration, handleReset and
	 * toggleAutoDisable, and read on every player join.
	 */
	private volatile boolean autoDisableEnabled = false;
	private volatile boolean autoFairEnabled = false;
	private volatile boolean debugEnabled = false;
	private Logger logger;
	/**
	 * Set only while handleReload runs; the finally block clears it, so a failed reload does not
	 * block later ones.
	 */
	private volatile boolean isReloading = false;

	@Override
	public void onEnable() {
		logger = getLogger();
		try {
			// Writes the bundled config.yml only when none exists yet, so loadConfiguration always
			// finds a file to read.
			saveDefaultConfig();
			loadConfiguration();

			if (debugEnabled) {
				logger.info("Debugging is enabled");
			}

			registerCommands();
			// Without this registration onPlayerJoin would never fire and the auto modes would
			// have no effect.
			getServer().getPluginManager().registerEvents(this, this);

			logger.info("FairXaero has been enabled successfully!");
		} catch (Exception e) {
			logger.severe("Failed to enable FairXaero: " + e.getMessage());
			e.printStackTrace();
			// Any exception during startup turns the plugin off instead of leaving it
			// half-initialised.
			getServer().getPluginManager().disablePlugin(this);
		}
	}

	@Override
	public void onDisable() {
		try {
			HandlerList.unregisterAll(this);
			// Persists the in-memory config, including any toggles made since the last save.
			saveConfig();
			logger.info("FairXaero has been disabled successfully!");
		} catch (Exception e) {
			logger.severe("Error during plugin disable: " + e.getMessage());
		}
	}

	private void loadConfiguration() {
		FileConfiguration config = getConfig();
		// Missing keys fall back to false, so a config without auto-settings starts with both
		// modes off.
		autoDisableEnabled = config.getBoolean("auto-settings.auto-disable", false);
		autoFairEnabled = config.getBoolean("auto-settings.auto-fair", false);
		debugEnabled = config.getBoolean("debug", false);
	}

	private void registerCommands() {
		// getCommand returns null when "xaero" is not declared in plugin.yml; the null check logs
		// that case instead of throwing.
		if (getCommand("xaero") != null) {
			getCommand("xaero").setTabCompleter(this);
		} else {
			logger.severe("Failed to register 'xaero' command!");
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!cmd.getName().equalsIgnoreCase("xaero")) {
			return false;
		}

		if (args.length == 0) {
			sendCommandPreview(sender);
			return true;
		}

		if (debugEnabled) {
			logger.info("Command received: " + String.join(" ", args));
		}

		try {
			// Lowercasing makes subcommands case-insensitive, so "/xaero FAIR" takes the "fair"
			// branch.
			switch (args[0].toLowerCase()) {
			case "disable":
				// The same string is also sent by toggleAutoDisable and onPlayerJoin, so all three
				// copies must stay identical.
				sendTellrawAsync("§n§o§m§i§n§i§m§a§p");
				return true;

			case "fair":
				sendTellrawAsync("§f§a§i§r§x§a§e§r§o");
				return true;

			case "reset":
				handleReset(sender);
				return true;

			case "reload":
				handleReload(sender);
				return true;
			case "fairnether":
				sendTellrawAsync("§x§a§e§r§o§w§m§n§e§t§h§e§r§i§s§f§a§i§r");
				return true;
			case "autodisable":
				toggleAutoDisable(sender);
				return true;
			case "autofair":
				toggleAutoFair(sender);
				return true;

			default:
				sender.sendMessage("§cUnknown command. Use /xaero for help.");
				return true;
			}
		} catch (Exception e) {
			logger.severe("Error executing command: " + e.getMessage());
			sender.sendMessage("§cAn error occurred while executing the command.");
			return true;
		}
	}

	// Broadcasts the message to all players via a console tellraw, run on the main thread
	private void sendTellrawAsync(String message) {
		// The async hop only schedules runTask back onto the main thread, because dispatchCommand
		// must run there. As a result, the broadcast happens on a later tick rather than inside
		// the caller.
		CompletableFuture.runAsync(() -> {
			Bukkit.getScheduler().runTask(this, () -> {
				// The message is wrapped in double quotes so that tellraw reads it as a JSON
				// string. The fixed strings passed in contain no quotes or backslashes.
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw @a \"" + message + "\"");
			});
		});
	}

	private void handleReset(CommandSender sender) {
		autoDisableEnabled = false;
		autoFairEnabled = false;

		// Clears the stored values as well as the fields, so the reset survives a restart or
		// reload.
		FileConfiguration config = getConfig();
		config.set("auto-settings.auto-disable", false);
		config.set("auto-settings.auto-fair", false);
		saveConfig();

		sendTellrawAsync("§r§e§s§e§t§x§a§e§r§o");
		sender.sendMessage("§aAuto modes have been disabled");
	}

	private synchronized void handleReload(CommandSender sender) {
		if (isReloading) {
			sender.sendMessage("§cPlugin is already reloading!");
			return;
		}

		try {
			isReloading = true;
			// Rereads config.yml from disk, dropping unsaved in-memory changes, and
			// loadConfiguration then refreshes the three flags from it.
			reloadConfig();
			loadConfiguration();
			sender.sendMessage("§aConfiguration reloaded successfully!");

			if (debugEnabled) {
				logger.info("Configuration reloaded");
			}

		} catch (Exception e) {
			logger.severe("Error reloading configuration: " + e.getMessage());
			sender.sendMessage("§cError reloading configuration!");
		} finally {
			isReloading = false;
		}
	}

	private void toggleAutoDisable(CommandSender sender) {
		autoDisableEnabled = !autoDisableEnabled;
		// Flips the flag and saves it at once. For example, going from false to true writes true
		// and broadcasts immediately, so players already online receive it without rejoining.
		updateConfig("auto-settings.auto-disable", autoDisableEnabled);
		sender.sendMessage(
				"§aAuto Disable: " + (autoDisableEnabled ? "§2Enabled" : "§cDisabled"));

		if (debugEnabled) {
			logger.info("Auto Disable toggled: " + autoDisableEnabled);
		}

		// Switching the mode off sends no broadcast.
		if (autoDisableEnabled) {
			sendTellrawAsync("§n§o§m§i§n§i§m§a§p");
		}
	}

	private void toggleAutoFair(CommandSender sender) {
		autoFairEnabled = !autoFairEnabled;
		updateConfig("auto-settings.auto-fair", autoFairEnabled);
		sender.sendMessage("§aAuto Fair: " + (autoFairEnabled ? "§2Enabled" : "§cDisabled"));

		if (debugEnabled) {
			logger.info("Auto Fair toggled: " + autoFairEnabled);
		}

		if (autoFairEnabled) {
			sendTellrawAsync("§f§a§i§r§x§a§e§r§o");
		}
	}

	/**
	 * Synchronized so that the set and save pairs from different callers do not interleave.
	 */
	private synchronized void updateConfig(String path, boolean value) {
		FileConfiguration config = getConfig();
		config.set(path, value);
		saveConfig();
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		try {
			// The two checks are independent: with both flags on, a join triggers two broadcasts,
			// and each goes to all players (@a), not just the one joining.
			if (autoDisableEnabled) {
				sendTellrawAsync("§n§o§m§i§n§i§m§a§p");
			}

			if (autoFairEnabled) {
				sendTellrawAsync("§f§a§i§r§x§a§e§r§o");
			}

			if (debugEnabled) {
				logger.info("Player joined: " + event.getPlayer().getName());
			}
		} catch (Exception e) {
			logger.severe("Error handling player join event: " + e.getMessage());
		}
	}

	private void sendCommandPreview(CommandSender sender) {
		sender.sendMessage("§6XaeroUtils Commands:");
		sender.sendMessage("§e/xaero disable §7- Broadcasts disable message");
		sender.sendMessage("§e/xaero fair §7- Broadcasts fair message");
		sender.sendMessage("§e/xaero reset §7- Broadcasts reset message");
		sender.sendMessage("§e/xaero fairnether §7- Broadcasts fairnether message");
		sender.sendMessage("§e/xaero autodisable §7- Toggles auto disable on join");
		sender.sendMessage("§e/xaero autofair §7- Toggles auto fair on join");
		sender.sendMessage("§e/xaero reload §7- Reloads the configuration");
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
		List<String> suggestions = new ArrayList<>();

		// Suggestions are given only for the first argument, returning the full list whatever has
		// been typed; any other position gets an empty list.
		if (cmd.getName().equalsIgnoreCase("xaero") && args.length == 1) {
			suggestions.add("disable");
			suggestions.add("fair");
			suggestions.add("reset");
			suggestions.add("fairnether");
			suggestions.add("autodisable");
			suggestions.add("autofair");
			suggestions.add("reload");
		}

		return suggestions;
	}
}

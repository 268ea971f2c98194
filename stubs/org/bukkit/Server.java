// Stand-in for the Bukkit server: loads the plug-in from plugin.yml, runs console lines and tasks.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements CommandSender {
	public final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final PrintStream out;
	private final List<Player> players = new ArrayList<>();
	private JavaPlugin plugin;
	private boolean running = true;

	public Server(PrintStream out) {
		this.out = out;
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		server.load(new File("plugins"));
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				String line = in.nextLine();
				server.tasks.add(() -> server.dispatchCommand(server, line));
			}
			server.tasks.add(() -> server.dispatchCommand(server, "stop"));
		});
		reader.setDaemon(true);
		reader.start();
		while (server.running) {
			server.tasks.take().run();
		}
	}

	public void load(File pluginsFolder) throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, description, pluginsFolder);
		plugin.onEnable();
	}

	public Server getPluginManager() {
		return this;
	}

	/**
	 * The plugin argument is ignored and the listener goes into one static list; Bukkit records
	 * the plugin so its listeners can be unregistered with it.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		HandlerList.listeners.add(listener);
	}

	public void disablePlugin(JavaPlugin plugin) {
		plugin.onDisable();
	}

	/**
	 * Returns nothing and only queues the task for whoever drains it, whereas Bukkit returns a
	 * BukkitTask and runs it on a later server tick.
	 */
	public void runTask(JavaPlugin plugin, Runnable task) {
		tasks.add(task);
	}

	@Override
	public void sendMessage(String message) {
		out.println(message);
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		Command command = plugin.getCommand(words[0]);
		if (command != null) {
			return plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		} else if (words[0].equals("join")) {
			Player player = new Player(words[1]);
			players.add(player);
			for (Listener listener : HandlerList.listeners) {
				for (Method method : listener.getClass().getMethods()) {
					if (method.isAnnotationPresent(EventHandler.class)
							&& method.getParameterTypes()[0] == PlayerJoinEvent.class) {
						try {
							method.invoke(listener, new PlayerJoinEvent(player));
						} catch (ReflectiveOperationException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		} else if (words[0].equals("tab")) {
			command = plugin.getCommand(words[1]);
			out.println(command.getTabCompleter().onTabComplete(sender, command, words[1],
					Arrays.copyOfRange(words, 2, words.length)));
		} else if (commandLine.startsWith("tellraw @a \"")) {
			for (Player player : players) {
				player.sendMessage(commandLine.substring(12, commandLine.length() - 1));
			}
		} else if (commandLine.equals("stop")) {
			disablePlugin(plugin);
			running = false;
		} else {
			out.println("Unknown command: " + commandLine);
			return false;
		}
		return true;
	}
}

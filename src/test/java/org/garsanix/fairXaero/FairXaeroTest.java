/*
 * Drives the plug-in end to end through the stub server, with the temporary folder's root as its
 * plugins folder. Before each test `start` loads the plug-in, and after it `stop` disables it. In
 * between, `expect` sends console lines and drains the tasks they queue. Everything the console
 * and players print goes into one shared `output` buffer, and the saved `config.yml` is checked on
 * disk.
 */
package org.garsanix.fairXaero;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FairXaeroTest {
	/**
	 * Exact texts the plug-in is expected to broadcast for the modes of the same names, so they
	 * are compared character for character.
	 */
	private static final String DISABLE = "§n§o§m§i§n§i§m§a§p";
	private static final String FAIR = "§f§a§i§r§x§a§e§r§o";
	private static final String NETHER = "§x§a§e§r§o§w§m§n§e§t§h§e§r§i§s§f§a§i§r";

	/**
	 * Each test gets an empty root folder, deleted afterwards, so a config saved by one test never
	 * reaches another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Player messages land here too, as "[name] text", because the stub player prints through the
	 * console sender.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;
	private Path config;

	@Before
	public void start() throws Exception {
		start(folder.getRoot());
	}

	private void start(File plugins) throws Exception {
		// The folder name must match the plug-in name in plugin.yml, since the stub plug-in keeps
		// its config under the plugins folder plus that name.
		config = plugins.toPath().resolve("FairXaero/config.yml");
		server = new Server(new PrintStream(output, true, UTF_8));
		server.load(plugins);
	}

	@After
	public void stop() {
		server.dispatchCommand(server, "stop");
	}

	// Runs a console line and the broadcasts it schedules, and compares the output without order.
	private void expect(String line, String... lines) throws InterruptedException {
		// Only this line's output is compared, so earlier joins or broadcasts never leak into it.
		output.reset();
		server.dispatchCommand(server, line);
		// The loop ends only once no task arrives for 300 ms, so tasks queued by running tasks are
		// drained as well.
		for (Runnable task; (task = server.tasks.poll(300, TimeUnit.MILLISECONDS)) != null;) {
			task.run();
		}
		// Both sides are sorted because the order of broadcasts to several players is not fixed;
		// with no lines given, any output at all fails.
		Arrays.sort(lines);
		assertArrayEquals(lines, output.toString(UTF_8).lines().sorted().toArray());
	}

	private String defaults() throws IOException {
		// Read relative to the working directory, so the tests must run from the project root.
		return Files.readString(Path.of("src/main/resources/config.yml"));
	}

	@Test
	public void enableWritesTheDefaultsOrKeepsTheSavedConfig() throws Exception {
		assertEquals(defaults(), Files.readString(config));
		stop();
		Files.writeString(config, "auto-settings:\n  auto-fair: true\n");
		start();
		expect("join Alex", "[Alex] " + FAIR);
		stop();
		// A failed enable is caught and logged, not thrown.
		start(folder.newFile("plugins"));
	}

	@Test
	public void xaeroAloneListsTheCommands() throws Exception {
		server.dispatchCommand(server, "xaero");
		assertTrue(output.toString(UTF_8).startsWith("§6XaeroUtils Commands:\n§e/xaero disable"));
		assertEquals(8, output.toString(UTF_8).lines().count());
	}

	@Test
	public void broadcastsReachEveryPlayer() throws Exception {
		expect("join Alex");
		expect("join Sam");
		expect("xaero disable", "[Alex] " + DISABLE, "[Sam] " + DISABLE);
		expect("xaero fair", "[Alex] " + FAIR, "[Sam] " + FAIR);
		expect("xaero fairnether", "[Alex] " + NETHER, "[Sam] " + NETHER);
	}

	@Test
	public void autoModesAreSavedAndBroadcastOnEachJoinWhileOn() throws Exception {
		expect("join Alex");
		expect("xaero autofair", "§aAuto Fair: §2Enabled", "[Alex] " + FAIR);
		assertTrue(Files.readString(config).contains("  auto-fair: true"));
		expect("xaero autodisable", "§aAuto Disable: §2Enabled", "[Alex] " + DISABLE);
		// With both modes on, a join sends both broadcasts to every online player, including Alex,
		// who is already there.
		expect("join Sam", "[Alex] " + FAIR, "[Sam] " + FAIR, "[Alex] " + DISABLE, "[Sam] " + DISABLE);
		expect("xaero autofair", "§aAuto Fair: §cDisabled");
		expect("xaero autodisable", "§aAuto Disable: §cDisabled");
		// Turning both modes off again must write back text identical to the bundled defaults.
		assertEquals(defaults(), Files.readString(config));
		expect("join Kim");
	}

	@Test
	public void resetTurnsBothModesOff() throws Exception {
		expect("join Alex");
		expect("xaero autofair", "§aAuto Fair: §2Enabled", "[Alex] " + FAIR);
		expect("xaero autodisable", "§aAuto Disable: §2Enabled", "[Alex] " + DISABLE);
		expect("xaero reset", "[Alex] §r§e§s§e§t§x§a§e§r§o", "§aAuto modes have been disabled");
		assertEquals(defaults(), Files.readString(config));
		expect("join Sam");
	}

	@Test
	public void reloadRereadsTheConfig() throws Exception {
		Files.writeString(config, "auto-settings:\n  auto-disable: true\n");
		expect("xaero reload", "§aConfiguration reloaded successfully!");
		expect("join Alex", "[Alex] " + DISABLE);
		// Unclosed YAML makes parsing fail, which must be answered rather than thrown.
		Files.writeString(config, "auto-settings: [");
		expect("xaero reload", "§cError reloading configuration!");
		Files.writeString(config, "debug: false\n");
		expect("xaero reload", "§aConfiguration reloaded successfully!");
		expect("join Sam");
	}

	@Test
	public void tabCompletesTheSubcommands() throws Exception {
		// The trailing space leaves an empty last argument, because the stub splits with a limit
		// of -1.
		expect("tab xaero ", "[disable, fair, reset, fairnether, autodisable, autofair, reload]");
	}

	@Test
	public void unknownSubcommandIsAnswered() throws Exception {
		expect("xaero foo", "§cUnknown command. Use /xaero for help.");
	}
}

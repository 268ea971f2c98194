// Stand-in for the Bukkit API: settings on dotted paths, read from and written to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> root;

	public FileConfiguration(File file) throws IOException {
		// Malformed YAML makes SnakeYAML throw from this constructor, whereas Bukkit's
		// YamlConfiguration.loadConfiguration logs it and returns an empty config.
		Map<String, Object> loaded = file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null;
		root = loaded == null ? new LinkedHashMap<>() : loaded;
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public void set(String path, Object value) {
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		}
		section.put(keys[keys.length - 1], value);
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), new Yaml(options).dump(root));
	}
}

// Stand-in for NeoForge's ModConfigSpec, on NightConfig's TOML: a missing file is written with every
// default and comment, an existing one is read and its wrong or out-of-range values are corrected.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a spec whose values read their paths from a TOML file that load reads once, on the
 * calling thread. NeoForge instead opens the file through its own config tracker and reloads it
 * when the file changes, so edits made while this stub runs are never seen.
 */
public final class ModConfigSpec {
    private final ConfigSpec spec = new ConfigSpec(Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport()));
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedConfig config;

    private ModConfigSpec() {
    }

    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
            CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
            loaded.load();
            if (!spec.isCorrect(loaded)) {
                spec.correct(loaded);
                comments.forEach(loaded::setComment);
                loaded.save();
            }
            config = loaded;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load config " + file, e);
        }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec owner;
        private final List<String> path;

        ConfigValue(ModConfigSpec owner, List<String> path) {
            this.owner = owner;
            this.path = path;
        }

        public T get() {
            if (owner.config == null) throw new IllegalStateException("Config value " + path + " read before its config was loaded");
            return owner.config.get(path);
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec owner, List<String> path) {
            super(owner, path);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec owner, List<String> path) {
            super(owner, path);
        }
    }

    public static final class Builder {
        private final ModConfigSpec built = new ModConfigSpec();
        private final List<String> section = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> path = path(name);
            built.spec.define(path, defaultValue, Boolean.class::isInstance);
            return new BooleanValue(built, path);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> path = path(name);
            built.spec.defineInRange(path, defaultValue, min, max);
            return new IntValue(built, path);
        }

        public ModConfigSpec build() {
            return built;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            built.comments.put(path, " " + String.join("\n ", comment));
            comment = new String[0];
            return path;
        }
    }
}

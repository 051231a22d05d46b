// Stand-in for Forge's ForgeConfigSpec (as shipped by Forge Config API Port): a tree of typed values with
// defaults, comments and ranges, loaded from a TOML file. It holds only what Railways Untold calls (Builder
// comment/push/pop/define/defineInRange/build, ConfigValue get/getDefault, isLoaded) plus a small TOML
// reader and writer for the value kinds the spec uses (booleans, integers, floats, strings, [sections]).
// A missing file is written with the defaults; a value that is missing, of the wrong kind or out of range
// is corrected to its default and the file is rewritten.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, List<String>> sectionComments;
    private volatile boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, List<String>> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void load(Path file) {
        try {
            boolean exists = Files.exists(file);
            Map<String, Object> read = exists
                    ? Toml.read(Files.readString(file, StandardCharsets.UTF_8), file)
                    : Map.of();
            boolean corrected = !exists;
            for (ConfigValue<?> value : values) {
                corrected |= !value.accept(read.get(String.join(".", value.path)));
            }
            if (corrected) {
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                Files.writeString(file, Toml.write(this), StandardCharsets.UTF_8);
            }
            loaded = true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config " + file, e);
        }
    }

    /** Builds a spec: comments and pushed sections apply to the values defined after them. */
    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, List<String>> sectionComments = new HashMap<>();

        public Builder comment(String... lines) {
            comment.addAll(Arrays.asList(lines));
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (!comment.isEmpty()) {
                sectionComments.put(List.copyOf(path), List.copyOf(comment));
                comment.clear();
            }
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(fullPath(name), defaultValue, takeComment(), null, null));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(fullPath(name), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(name), defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(name), defaultValue, takeComment(), min, max));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Unbalanced push(): " + path);
            }
            return new ForgeConfigSpec(values, Map.copyOf(sectionComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("Config value defined twice: " + value.getPath());
                }
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String name) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(full);
        }

        private List<String> takeComment() {
            List<String> taken = List.copyOf(comment);
            comment.clear();
            return taken;
        }
    }

    /** One value of the spec; {@link #get()} answers the value loaded from the file. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final List<String> comment;
        private final Comparable<?> min;
        private final Comparable<?> max;
        private ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, List<String> comment, Comparable<?> min, Comparable<?> max) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: "
                        + String.join(".", path));
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** Takes the value read from the file; false (and the default kept) when it had to be corrected. */
        boolean accept(Object raw) {
            T converted = convert(raw);
            value = converted != null ? converted : defaultValue;
            return converted != null;
        }

        /** The read value in this value's type, or null if it is missing, of another kind or out of range. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        String rangeComment() {
            return min == null ? null : "Range: " + min + " ~ " + max;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, List<String> comment) {
            super(path, defaultValue, comment, null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, List<String> comment, int min, int max) {
            super(path, defaultValue, comment, min, max);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            // A whole number outside min..max is replaced by the default here, as DoubleValue does
            // too, whereas Forge's range correction clamps an out-of-range number to the nearer
            // bound.
            if (raw instanceof Long l && l >= min && l <= max) {
                return l.intValue();
            }
            return null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, List<String> comment, double min, double max) {
            super(path, defaultValue, comment, min, max);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            if (raw instanceof Number n && !(raw instanceof Float)) {
                double d = n.doubleValue();
                return d >= min && d <= max ? d : null;
            }
            return null;
        }
    }

    /** The TOML subset the spec writes: [dotted.sections], key = boolean | integer | float | "string". */
    static final class Toml {
        private Toml() {}

        static Map<String, Object> read(String text, Path file) {
            Map<String, Object> out = new LinkedHashMap<>();
            String section = "";
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = stripComment(lines[i]).trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("[")) {
                    if (!line.endsWith("]") || line.startsWith("[[")) {
                        throw error(file, i, "bad table header");
                    }
                    section = line.substring(1, line.length() - 1).trim() + ".";
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    throw error(file, i, "expected key = value");
                }
                String key = unquoteKey(line.substring(0, eq).trim());
                // A key repeated in the file silently replaces the earlier value here, while TOML
                // treats a redefined key as an error.
                out.put(section + key, parseValue(line.substring(eq + 1).trim(), file, i));
            }
            return out;
        }

        static String write(ForgeConfigSpec spec) {
            StringBuilder sb = new StringBuilder();
            List<String> section = List.of();
            for (ConfigValue<?> value : spec.values) {
                List<String> valueSection = value.path.subList(0, value.path.size() - 1);
                if (!valueSection.equals(section)) {
                    section = valueSection;
                    for (String line : spec.sectionComments.getOrDefault(section, List.of())) {
                        sb.append('#').append(line).append('\n');
                    }
                    sb.append('[').append(String.join(".", section)).append("]\n");
                }
                String indent = "\t".repeat(Math.min(1, section.size()));
                for (String line : value.comment) {
                    sb.append(indent).append('#').append(line).append('\n');
                }
                if (value.rangeComment() != null) {
                    sb.append(indent).append('#').append(value.rangeComment()).append('\n');
                }
                sb.append(indent).append(value.path.get(value.path.size() - 1)).append(" = ")
                        .append(format(value.value)).append("\n\n");
            }
            return sb.toString().stripLeading();
        }

        private static String format(Object value) {
            if (value instanceof String s) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : s.toCharArray()) {
                    switch (c) {
                        case '"' -> sb.append("\\\"");
                        case '\\' -> sb.append("\\\\");
                        case '\n' -> sb.append("\\n");
                        case '\t' -> sb.append("\\t");
                        default -> sb.append(c);
                    }
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }

        /**
         * Arrays, inline tables and dates, all valid TOML, end in the unsupported-value error
         * here, and multi-line strings are not read the way TOML reads them.
         */
        private static Object parseValue(String raw, Path file, int line) {
            if (raw.equals("true") || raw.equals("false")) {
                return Boolean.parseBoolean(raw);
            }
            if (raw.startsWith("'")) {
                if (raw.length() < 2 || !raw.endsWith("'")) {
                    throw error(file, line, "unterminated string");
                }
                return raw.substring(1, raw.length() - 1);
            }
            if (raw.startsWith("\"")) {
                return parseBasicString(raw, file, line);
            }
            // Only plain decimal integers become Long here: TOML's hex, octal and binary integers
            // and its inf and nan fail, while Java-only forms such as Infinity, NaN or 1f are
            // accepted as doubles, unlike a full TOML reader.
            String number = raw.replace("_", "");
            try {
                if (number.matches("[+-]?\\d+")) {
                    return Long.parseLong(number);
                }
                return Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw error(file, line, "unsupported value '" + raw + "'");
            }
        }

        private static String parseBasicString(String raw, Path file, int line) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '"') {
                    if (i != raw.length() - 1) {
                        throw error(file, line, "text after string");
                    }
                    return sb.toString();
                }
                if (c == '\\' && i + 1 < raw.length()) {
                    char e = raw.charAt(++i);
                    // An escape not listed here just keeps its letter, so \b and \f give b and f
                    // and \U is not read as an eight-digit escape, whereas TOML decodes those and
                    // rejects unknown escapes.
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'u' -> {
                            if (i + 4 >= raw.length()) {
                                throw error(file, line, "bad \\u escape");
                            }
                            sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        default -> sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error(file, line, "unterminated string");
        }

        private static String stripComment(String line) {
            boolean inString = false;
            char quote = 0;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (inString) {
                    if (c == '\\' && quote == '"') {
                        i++;
                    } else if (c == quote) {
                        inString = false;
                    }
                } else if (c == '"' || c == '\'') {
                    inString = true;
                    quote = c;
                } else if (c == '#') {
                    return line.substring(0, i);
                }
            }
            return line;
        }

        private static String unquoteKey(String key) {
            if (key.length() >= 2 && (key.startsWith("\"") && key.endsWith("\"")
                    || key.startsWith("'") && key.endsWith("'"))) {
                return key.substring(1, key.length() - 1);
            }
            return key;
        }

        private static IllegalStateException error(Path file, int line, String message) {
            return new IllegalStateException("Config " + file + " line " + (line + 1) + ": " + message);
        }
    }
}

// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The in-memory contents of one realm file, shared by every Realm open on that path in this
 * process, and the file format:
 * {"format":"realm-standin-1","tables":{"Table":[{"field":value,...},...],...}} in UTF-8, padded
 * with spaces to a multiple of 4096 bytes. A table holds raw rows (maps) until a configuration
 * naming its class opens the file; from then on it holds the model objects themselves.
 */
final class RealmStore {

    private static final String FORMAT = "realm-standin-1";
    private static final int PAGE_SIZE = 4096;

    /** Stores with at least one open Realm, by path. Also guards every store's refs. */
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, Field[]> FIELDS = new HashMap<>();

    private final String path;
    private final Map<String, List<Object>> tables;
    private final Set<String> bound = new HashSet<>();
    private int refs;

    private Realm writer;
    private Thread writerThread;
    private Map<String, List<Object>> savedTables;
    private Map<Object, Map<String, Object>> savedValues;

    private RealmStore(String path, Map<String, List<Object>> tables) {
        this.path = path;
        this.tables = tables;
    }

    /** Returns the shared store for the configuration's path, reading or creating the file. */
    static RealmStore open(RealmConfiguration configuration) {
        synchronized (OPEN) {
            String path = configuration.getPath();
            RealmStore store = OPEN.get(path);
            File file = new File(path);
            boolean create = store == null && !file.exists();
            if (store == null) {
                store = new RealmStore(path, create ? new LinkedHashMap<>() : read(file));
            }
            store.bind(configuration.getClasses());
            if (create) {
                write(file, store.tables);
            }
            OPEN.put(path, store);
            store.refs++;
            return store;
        }
    }

    /** Called once by each Realm's close; the last one drops the in-memory contents. */
    void release() {
        synchronized (OPEN) {
            if (--refs == 0) {
                OPEN.remove(path);
            }
        }
    }

    /** Reads and rewrites the file; false if there is no file. */
    static boolean compact(String path) {
        synchronized (OPEN) {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            // Compaction runs even while Realms on this path are open, rereading the file under
            // the store's lock; Realm's compactRealm returns false unless the file is closed.
            RealmStore store = OPEN.get(path);
            synchronized (store != null ? store : OPEN) {
                write(file, read(file));
            }
            return true;
        }
    }

    /** Turns the raw rows of each class's table into objects of that class. */
    private synchronized void bind(Collection<Class<?>> classes) {
        for (Class<?> type : classes) {
            String table = tableName(type);
            if (bound.contains(table)) {
                continue;
            }
            List<Object> objects = new ArrayList<>();
            for (Object row : tables.getOrDefault(table, new ArrayList<>())) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) row;
                objects.add(fill(newInstance(type), values));
            }
            tables.put(table, objects);
            bound.add(table);
        }
    }

    /**
     * There is no thread check, so any thread can read a store's rows; Realm throws
     * IllegalStateException when an instance or its objects are used off the thread that opened
     * it.
     */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> find(String table, Predicate<Object> matcher) {
        List<E> found = new ArrayList<>();
        for (Object row : tables.get(table)) {
            if (matcher.test(row)) {
                found.add((E) row);
            }
        }
        return found;
    }

    synchronized void insert(Realm realm, String table, Object object) {
        if (writer != realm) {
            throw new IllegalStateException("Objects can only be inserted inside a write transaction");
        }
        // The object passed in becomes the stored row itself, so later setter calls on it change
        // the store and the next commit writes them; Realm's insert copies the values and leaves
        // the passed object unmanaged.
        tables.get(table).add(object);
    }

    /** Waits while a Realm on another thread is in a write transaction, then starts one. */
    synchronized void begin(Realm realm) {
        if (writer == realm) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        if (writer != null && writerThread == Thread.currentThread()) {
            throw new IllegalStateException("Another Realm of this thread is in a write transaction on " + path);
        }
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a write transaction", e);
            }
        }
        writer = realm;
        writerThread = Thread.currentThread();
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (String table : bound) {
            List<Object> rows = tables.get(table);
            savedTables.put(table, new ArrayList<>(rows));
            for (Object row : rows) {
                savedValues.put(row, values(row));
            }
        }
    }

    /** Writes the file; if that fails, the transaction is cancelled and the error rethrown. */
    synchronized void commit(Realm realm) {
        checkWriter(realm);
        boolean written = false;
        try {
            write(new File(path), tables);
            written = true;
        } finally {
            endTransaction(written);
        }
    }

    synchronized void cancel(Realm realm) {
        checkWriter(realm);
        endTransaction(false);
    }

    synchronized boolean isWriter(Realm realm) {
        return writer == realm;
    }

    private void checkWriter(Realm realm) {
        if (writer != realm) {
            throw new IllegalStateException("The Realm is not in a write transaction");
        }
    }

    private void endTransaction(boolean keep) {
        if (!keep) {
            tables.putAll(savedTables);
            savedValues.forEach(RealmStore::fill);
        }
        writer = null;
        writerThread = null;
        savedTables = null;
        savedValues = null;
        notifyAll();
    }

    // ---- model classes through reflection

    /** The @RealmClass name if given, else the simple class name. */
    static String tableName(Class<?> type) {
        RealmClass annotation = type.getAnnotation(RealmClass.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : type.getSimpleName();
    }

    /** The stored fields: declared, non-static, non-transient, non-synthetic. */
    static Field[] fields(Class<?> type) {
        synchronized (FIELDS) {
            Field[] fields = FIELDS.get(type);
            if (fields == null) {
                List<Field> list = new ArrayList<>();
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
                fields = list.toArray(new Field[0]);
                FIELDS.put(type, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name '" + name + "' in class " + tableName(type));
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Map<String, Object> values(Object object) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : fields(object.getClass())) {
            values.put(field.getName(), get(field, object));
        }
        return values;
    }

    /** Sets each stored field from values; a missing or null value gives the type's default. */
    private static Object fill(Object object, Map<String, Object> values) {
        // File columns with no matching field are dropped at the next write, because bound rows
        // are written from their fields, and fields absent from the file get defaults; Realm
        // instead treats such a schema change as needing a migration, which
        // deleteRealmIfMigrationNeeded answers by deleting the file.
        for (Field field : fields(object.getClass())) {
            try {
                field.set(object, convert(values.get(field.getName()), field));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return object;
    }

    private static Object convert(Object value, Field field) {
        Class<?> type = field.getType();
        if (value == null) {
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        if (type == String.class && value instanceof String
                || (type == boolean.class || type == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        throw new RealmFileException("Value " + value + " does not fit field "
                + field.getDeclaringClass().getSimpleName() + "." + field.getName());
    }

    // ---- file

    private static Map<String, List<Object>> read(File file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RealmFileException("Could not read " + file, e);
        }
        try {
            Parser parser = new Parser(text);
            Object root = parser.value();
            parser.end();
            if (!(root instanceof Map) || !FORMAT.equals(((Map<?, ?>) root).get("format"))) {
                throw new IllegalArgumentException("format is not " + FORMAT);
            }
            Map<?, ?> tableMap = (Map<?, ?>) ((Map<?, ?>) root).get("tables");
            Map<String, List<Object>> tables = new LinkedHashMap<>();
            for (Map.Entry<?, ?> table : tableMap.entrySet()) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (List<?>) table.getValue()) {
                    for (Object value : ((Map<?, ?>) row).values()) {
                        if (value instanceof Map || value instanceof List) {
                            throw new IllegalArgumentException("nested value in table " + table.getKey());
                        }
                    }
                    rows.add(row);
                }
                tables.put((String) table.getKey(), rows);
            }
            return tables;
        } catch (RuntimeException e) {
            // Parse errors, and ClassCastException or NullPointerException for a wrong structure.
            throw new RealmFileException("Realm file " + file + " can't be parsed: " + e, e);
        }
    }

    /** Writes a temporary file in the same folder, then renames it over the target. */
    private static void write(File file, Map<String, List<Object>> tables) {
        // Realm's own file is a binary database; this stub rewrites the whole store as JSON text
        // on each create, commit and compaction.
        StringBuilder json = new StringBuilder("{\"format\":\"" + FORMAT + "\",\"tables\":{");
        String tableSeparator = "";
        for (Map.Entry<String, List<Object>> table : tables.entrySet()) {
            json.append(tableSeparator);
            tableSeparator = ",";
            quote(json, table.getKey());
            json.append(":[");
            String rowSeparator = "";
            for (Object row : table.getValue()) {
                json.append(rowSeparator).append('{');
                rowSeparator = ",";
                @SuppressWarnings("unchecked")
                Map<String, Object> values = row instanceof Map ? (Map<String, Object>) row : values(row);
                String valueSeparator = "";
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    json.append(valueSeparator);
                    valueSeparator = ",";
                    quote(json, value.getKey());
                    json.append(':');
                    writeValue(json, value.getValue());
                }
                json.append('}');
            }
            json.append(']');
        }
        json.append("}}");
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        byte[] padding = new byte[(PAGE_SIZE - data.length % PAGE_SIZE) % PAGE_SIZE];
        Arrays.fill(padding, (byte) ' ');

        File directory = file.getAbsoluteFile().getParentFile();
        File temporary = null;
        try {
            directory.mkdirs();
            temporary = File.createTempFile(file.getName(), ".tmp", directory);
            try (OutputStream out = new FileOutputStream(temporary)) {
                out.write(data);
                out.write(padding);
            }
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            if (temporary != null) {
                temporary.delete();
            }
            throw new RealmFileException("Could not write " + file, e);
        }
    }

    private static void writeValue(StringBuilder json, Object value) {
        if (value instanceof String) {
            quote(json, (String) value);
        } else if (value instanceof Double || value instanceof Float) {
            // NaN and infinities are written as null, so they read back as 0 in a primitive field
            // or null in a boxed one; Realm stores such float and double values as they are.
            json.append(Double.isFinite(((Number) value).doubleValue()) ? value : null);
        } else if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            json.append(value);
        } else {
            throw new IllegalStateException("Unsupported field value type " + value.getClass().getName());
        }
    }

    private static void quote(StringBuilder json, String text) {
        json.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c == '\n') {
                json.append("\\n");
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }

    /** JSON reader; values become LinkedHashMap, ArrayList, String, Long, Double, Boolean or null. */
    private static final class Parser {

        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                skipSpace();
                if (!take('}')) {
                    do {
                        skipSpace();
                        if (peek() != '"') {
                            throw error("expected a key");
                        }
                        String key = string();
                        skipSpace();
                        expect(':');
                        map.put(key, value());
                        skipSpace();
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                if (!take(']')) {
                    do {
                        list.add(value());
                        skipSpace();
                    } while (take(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw error("unexpected character");
            }
            // NumberFormatException is an IllegalArgumentException, reported by read.
            boolean integer = number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0;
            return integer ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escape = peek();
                pos++;
                switch (escape) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("bad \\u escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    case '"': case '\\': case '/': out.append(escape); break;
                    default: throw error("bad escape");
                }
            }
        }

        /** Only whitespace (the page padding) may follow the top-level value. */
        void end() {
            skipSpace();
            if (pos != text.length()) {
                throw error("trailing characters");
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            return text.charAt(pos);
        }

        private boolean take(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private void skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + pos);
        }
    }
}

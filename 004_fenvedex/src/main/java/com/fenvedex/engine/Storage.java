package com.fenvedex.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A database file: for each entity class name, the records of its objects by primary key, and
 * the last generated id. Every factory of one process that opens the same file shares one
 * Storage; a commit rewrites the file, and a change made by another process is read again
 * before the next access.
 */
public final class Storage {

    private static final String MAGIC = "fenvedex database 1";
    private static final Map<String, Storage> OPEN = new HashMap<String, Storage>();

    /** The stored objects of one entity class. */
    static final class TypeData implements Serializable {
        private static final long serialVersionUID = 1L;
        long lastId;
        final LinkedHashMap<Object, HashMap<String, Object>> records = new LinkedHashMap<Object, HashMap<String, Object>>();
    }

    private final File file;
    private final String key;
    private int users;
    private long stamp = -1;
    private long length = -1;
    private LinkedHashMap<String, TypeData> types = new LinkedHashMap<String, TypeData>();

    private Storage(File file, String key) {
        this.file = file;
        this.key = key;
    }

    /** Opens the database file at a path, creating an empty one when it is missing. */
    public static Storage open(String path) {
        File f = new File(SystemInfo.resolveHomePath(path)).getAbsoluteFile();
        String key;
        try {
            key = f.getCanonicalPath();
        } catch (IOException e) {
            throw ErrorMessages.DATABASE_IO.create(e, path, e.getMessage());
        }
        synchronized (OPEN) {
            Storage s = OPEN.get(key);
            if (s == null) {
                s = new Storage(f, key);
                synchronized (s) {
                    if (f.exists()) s.refresh();
                    else s.save();
                }
                OPEN.put(key, s);
            }
            s.users++;
            return s;
        }
    }

    public void close() {
        synchronized (OPEN) {
            if (--users == 0) OPEN.remove(key);
        }
    }

    public String getPath() {
        return file.getPath();
    }

    /** Reads the file again when someone else has written it since it was read or written here. */
    private void refresh() {
        if (file.lastModified() == stamp && file.length() == length) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            LinkedHashMap<String, TypeData> read = new LinkedHashMap<String, TypeData>();
            if (file.length() > 0) {
                if (!MAGIC.equals(in.readUTF())) throw ErrorMessages.INVALID_DATABASE.create(file.getPath());
                read = (LinkedHashMap<String, TypeData>)new ObjectInputStream(in).readObject();
            }
            for (Map.Entry<String, TypeData> e : types.entrySet()) {
                TypeData t = read.get(e.getKey());
                if (t != null) t.lastId = Math.max(t.lastId, e.getValue().lastId);
            }
            types = read;
            stamp = file.lastModified();
            length = file.length();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw ErrorMessages.INVALID_DATABASE.create(e, file.getPath());
        }
    }

    /** Writes the whole database to a new file that then replaces the old one. */
    private void save() {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeUTF(MAGIC);
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(types);
                oos.flush();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            stamp = file.lastModified();
            length = file.length();
        } catch (IOException e) {
            throw ErrorMessages.DATABASE_IO.create(e, file.getPath(), e.getMessage());
        }
    }

    private TypeData data(String type) {
        TypeData t = types.get(type);
        if (t == null) {
            t = new TypeData();
            types.put(type, t);
        }
        return t;
    }

    public synchronized Set<String> getTypeNames() {
        refresh();
        return new java.util.LinkedHashSet<String>(types.keySet());
    }

    /** The next generated id of an entity class; ids start at 1. */
    public synchronized long nextId(String type) {
        refresh();
        return ++data(type).lastId;
    }

    /** A copy of the record of one object, or null. */
    public synchronized HashMap<String, Object> get(String type, Object id) {
        refresh();
        TypeData t = types.get(type);
        HashMap<String, Object> r = t == null ? null : t.records.get(id);
        return r == null ? null : new HashMap<String, Object>(r);
    }

    /** Copies of all records of an entity class, as [id, record] pairs in storing order. */
    public synchronized List<Object[]> scan(String type) {
        refresh();
        List<Object[]> list = new ArrayList<Object[]>();
        TypeData t = types.get(type);
        if (t != null) {
            for (Map.Entry<Object, HashMap<String, Object>> e : t.records.entrySet()) {
                list.add(new Object[] { e.getKey(), new HashMap<String, Object>(e.getValue()) });
            }
        }
        return list;
    }

    /**
     * Writes one transaction: the records to store (class name, id, record) and the objects to
     * delete (class name, id).
     */
    public synchronized void commit(List<Object[]> puts, List<Object[]> deletes) {
        refresh();
        for (Object[] p : puts) {
            TypeData t = data((String)p[0]);
            t.records.put(p[1], new HashMap<String, Object>((Map<String, Object>)p[2]));
            if (p[1] instanceof Number) t.lastId = Math.max(t.lastId, ((Number)p[1]).longValue());
        }
        for (Object[] d : deletes) {
            TypeData t = types.get((String)d[0]);
            if (t != null) t.records.remove(d[1]);
        }
        save();
    }
}

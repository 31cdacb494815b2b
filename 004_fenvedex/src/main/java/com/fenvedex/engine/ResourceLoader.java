/*
 * Wraps a class loader to find every copy of a named resource and to resolve type names to
 * classes. getResources chooses a reader by URL protocol: local file, jar entry or generic stream.
 * Each reader builds a ClassResource with its bytes, a location and a modification time. loadClass
 * handles array suffixes and primitive names before asking the loader, then retries a simple name
 * in the context class's package and in java.lang.
 */
package com.fenvedex.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * Loads classes and resources through a class loader.
 * 
 */
public final class ResourceLoader {
    
    private static final Logger LOG = Config.getInstance(null).getLogger("type.loader");

    private ClassLoader loader;

    public ResourceLoader(ClassLoader custom) {
        loader = custom;
    }

    public ClassLoader getLoader() {
        return loader;
    }
    
    public ClassResource[] getResources(String name) {
        final ActiveList list = new ActiveList(4);
        try {
            final Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                final URL url = urls.nextElement();
                /* Read the data (from file or jar) */
                final String protocol = url.getProtocol();
                final ClassResource resource;
                if ("file".equals(protocol)) {
                    resource = readFile(new File(url.toURI()), name);
                }
                else if ("jar".equals(protocol)) {
                    resource = readJar(url);
                }
                else {
                    /* Any other protocol is read as a generic URL */
                    resource = readUrl(url);
                }
                resource.setUrl(url);
                list.add(resource);
            }
        }
        catch (final Exception ex) {
            LOG.error(ex);
        }
        // Exceptions are logged, not thrown, and they stop the loop. Resources read before a
        // failure are still returned, and an empty result returns the shared EMPTY array.
        if (list.isEmpty()) return ClassResource.EMPTY;
        final ClassResource[] resources = new ClassResource[list.size()];
        list.toArray(resources);
        return resources;
    }

    public static ClassResource readFile(File file, String name) throws IOException {
        final String path = file.getPath();
        final int len = (int)file.length();
        String dir = path;
        // Strips the resource name from the end of the path to get the root directory, comparing
        // with / separators. For example, path /app/classes/a/B.class with name a/B.class leaves
        // /app/classes/.
        if (dir.replace('\\', '/').endsWith(name.replace('\\', '/'))) {
        	dir = dir.substring(0, dir.length() - name.length());
        }
        // The file length only sizes the first buffer; readAll still reads up to the end of the
        // stream.
        final byte[] data = readAll(new FileInputStream(file), len);
        return new ClassResource(file.getPath(), new ClassFileWriter(dir), getModifiedTime(new ClassFileWriter(file.getPath())), data);
    }
    
    private static ClassResource readJar(URL url) throws IOException {
        final JarURLConnection connection = (JarURLConnection)url.openConnection();
        final ZipFile zip = connection.getJarFile();
        final String jar = zip.getName(); 
        final ZipEntry entry = connection.getJarEntry();
        // The entry size from ZipEntry is -1 when unknown, which readAll treats as the 4096-byte
        // default. The location joins the jar path and the entry name with '#'.
        final byte[] data = readAll(zip.getInputStream(entry), (int)entry.getSize());
        return new ClassResource(jar + '#' + entry.getName(), new ClassFileWriter(jar), entry.getTime(), data);
    }

    public static ClassResource readUrl(URL url) throws IOException {
        final byte[] data = readAll(url.openStream(), -1);
        // Plain URLs get no directory writer and take the current time as their modification time.
        return new ClassResource(url.toString(), null, SystemInfo.currentTimeMillis(), data);
    }

    public static byte[] readAll(final InputStream input, final int size) throws IOException {
        try {
            // Reads until read returns -1, whatever size says, and closes the stream on success
            // and on failure.
            final ByteBuilder bb = new ByteBuilder(size < 0 ? 4096 : size);
            final byte[] buffer = new byte[4096];
            for (;;) {
                final int count = input.read(buffer);
                if (count == -1) break;
                bb.write(buffer, 0, count);
            }
            return bb.toByteArray();
        }
        finally {
            input.close();
        }
    }

    private static long getModifiedTime(ClassFileWriter file) {
        return file.lastModified();
    }
    
    public Class loadClass(String typeName, Class contextClass) {
		if (typeName.endsWith("[]")) {
    		// Recurses on the name with "[]" removed, then builds a zero-length array only to take
    		// its class. For example, "int[][]" resolves int[] first and then int[][].
    		Class componentClass = loadClass(StringHelper.substringTo(typeName, typeName.length() - 2), contextClass);
    		return Array.newInstance(componentClass, 0).getClass();
    	}
    	Class primitiveType = TypeHelper.getPrimitiveClass(typeName);
    	if (primitiveType != null) {
    		return primitiveType;
    	}
    	// Lookup order: the name as given, then the context class's package for a simple name, then
    	// java.lang. The final error wraps the first exception.
    	try {
    		return loader.loadClass(typeName);
    	}
    	catch (ClassNotFoundException ex) {
    		/* try other relevant names */
    		
    		LOG.debug(ex);
    		/* for a simple name, try the package of the given class */
    		if (typeName.indexOf('.') < 0 && contextClass != null) {
    			try {
    				final String packageName = StringHelper.getPackageName(contextClass.getName());
    				return loader.loadClass(packageName + '.' + typeName);
    			}
    			catch (final ClassNotFoundException ex2) {
    				LOG.debug(ex2);
    			}
    		}
    		try {
    			return loader.loadClass("java.lang." + typeName);
    		}
    		catch (final ClassNotFoundException ex2) {
    			LOG.debug(ex2);
    			throw MSG.wrap(typeName, ex);
    		}
    	}
    }

}

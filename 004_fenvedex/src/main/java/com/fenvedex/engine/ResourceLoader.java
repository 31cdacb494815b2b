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
            // Any failure is logged and ends the scan; resources collected before it are still
            // returned.
            final Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                final URL url = urls.nextElement();
                /* Read the data (from file or jar) */
                final String protocol = url.getProtocol();
                final ClassResource rsc;
                // The "file" and "jar" protocols are read directly, with their location and
                // modification time.
                if ("file".equals(protocol)) {
                    rsc = readFile(new File(url.toURI()), name);
                }
                else if ("jar".equals(protocol)) {
                    rsc = readJar(url);
                }
                else {
                    /* Any other protocol is read as a generic URL */
                    rsc = readUrl(url);
                }
                rsc.setUrl(url);
                list.add(rsc);
            }
        }
        catch (final Exception ex) {
            LOG.error(ex);
        }
        // No resources returns the shared EMPTY array.
        if (list.isEmpty()) return ClassResource.EMPTY;
        final ClassResource[] a = new ClassResource[list.size()];
        list.toArray(a);
        return a;
    }

    public static ClassResource readFile(File file, String name) throws IOException {
        final String path = file.getPath();
        // The file length is cast to int and serves only as the initial buffer capacity.
        final int len = (int)file.length();
        String dir = path;
        // Separators are normalized only for the comparison; char-for-char replacement keeps
        // lengths equal. For example, "/a/b/x/Y.class" with name "x/Y.class" gives "/a/b/".
        if (dir.replace('\\', '/').endsWith(name.replace('\\', '/'))) {
        	dir = dir.substring(0, dir.length() - name.length());
        }
        final byte[] bb = readAll(new FileInputStream(file), len);
        return new ClassResource(file.getPath(), new ClassFileWriter(dir), getModifiedTime(new ClassFileWriter(file.getPath())), bb);
    }
    
    private static ClassResource readJar(URL url) throws IOException {
        final JarURLConnection juc = (JarURLConnection)url.openConnection();
        final ZipFile zip = juc.getJarFile();
        final String jar = zip.getName(); 
        final ZipEntry ze = juc.getJarEntry();
        // getSize() is -1 when unknown, and readAll then uses its default capacity.
        final byte[] bb = readAll(zip.getInputStream(ze), (int)ze.getSize());
        // The resource path is the jar name, '#', then the entry name.
        return new ClassResource(jar + '#' + ze.getName(), new ClassFileWriter(jar), ze.getTime(), bb);
    }

    public static ClassResource readUrl(URL url) throws IOException {
        final byte[] bb = readAll(url.openStream(), -1);
        // A generic URL has no directory writer, and the current time serves as its timestamp.
        return new ClassResource(url.toString(), null, SystemInfo.currentTimeMillis(), bb);
    }

    public static byte[] readAll(final InputStream input, final int size) throws IOException {
        try {
            // size is only an initial capacity; reading always continues to end of stream.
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
            // The stream is closed even when reading fails.
            input.close();
        }
    }

    private static long getModifiedTime(ClassFileWriter catFile) {
        return catFile.lastModified();
    }
    
    public Class loadClass(String expectedResultClassTypeName, Class baseExpectedResultClass) {
		// Array names are resolved recursively, e.g. "int[][]" becomes int[], then int.
		if (expectedResultClassTypeName.endsWith("[]")) {
    		Class baseClass = loadClass(StringHelper.substringTo(expectedResultClassTypeName, expectedResultClassTypeName.length() - 2), baseExpectedResultClass);
    		// A zero-length instance is created only to obtain the array class.
    		return Array.newInstance(baseClass, 0).getClass();
    	}
    	Class primitiveType = TypeHelper.getPrimitiveClass(expectedResultClassTypeName);
    	if (primitiveType != null) {
    		return primitiveType;
    	}
    	// Lookup order: the name as given, then the base class's package for a simple name, then
    	// java.lang. The final error wraps the first exception.
    	try {
    		return loader.loadClass(expectedResultClassTypeName);
    	}
    	catch (ClassNotFoundException ex) {
    		/* try other relevant names */
    		
    		LOG.debug(ex);
    		/* for a simple name, try the package of the given class */
    		if (expectedResultClassTypeName.indexOf('.') < 0 && baseExpectedResultClass != null) {
    			try {
    				final String sameDir = StringHelper.getPackageName(baseExpectedResultClass.getName());
    				return loader.loadClass(sameDir + '.' + expectedResultClassTypeName);
    			}
    			catch (final ClassNotFoundException ex2) {
    				LOG.debug(ex2);
    			}
    		}
    		try {
    			return loader.loadClass("java.lang." + expectedResultClassTypeName);
    		}
    		catch (final ClassNotFoundException ex2) {
    			LOG.debug(ex2);
    			throw MSG.wrap(expectedResultClassTypeName, ex);
    		}
    	}
    }

}

/*
 * Loads and defines runtime-generated classes and keeps each class it defines in classCache by
 * name. loadClass tries the cache, then builds array types from their component class, then the
 * outside loaders, then this class's own loader, and finally findClass. defineAndCache turns class
 * bytes into a resolved class, optionally writing the bytes to a file first.
 */
package com.fenvedex.engine;

import java.lang.reflect.Array;

/**
 * Class loader for generated types. Names under com.fenvedex.spi. skip the parent and context
 * loaders and resolve through this class's own loader.
 */
public abstract class TypeClassLoader extends ClassLoader {

	// /////////////////////////////////////////////////////////
	// / static info/
	// /////////////////////////////////////////////////////////
	// /

	protected static final Logger log = Config.getInstance(
			null).getLogger("type.loader");

	/**
	 * Read once from a system property when the class is initialized; being static, it applies to
	 * every loader instance.
	 */
	public static String outputDirectory = System
			.getProperty("objectdb.code.output");

	// /////////////////////////////////////////////////////////
	// / instance info/
	// /////////////////////////////////////////////////////////
	// /

	protected final ResourceLoader parentContext;
	/**
	 * Holds only classes defined through defineAndCache; array classes and classes found by
	 * delegation are not cached.
	 */
	protected final HashMapping classCache = new HashMapping(19, 0.5f);

	// /////////////////////////////////////////////////////////
	// / constructor/
	// /////////////////////////////////////////////////////////
	// /

	public TypeClassLoader(ResourceLoader parentContext) {
		super(parentContext.getLoader());
		this.parentContext = parentContext;
	}

	// /////////////////////////////////////////////////////////
	// / overrides/
	// /////////////////////////////////////////////////////////
	// /

	public Class loadClass(String className, boolean resolve)
			throws ClassNotFoundException {

		// check cache //
		Class result = (Class) this.classCache.get(className);
		if (result != null)
			return result;

		// array types //
		if (className.endsWith("[]")) {
			// Strips one [] and recurses, so a.B[][] loads a.B[] and then a.B; the array class
			// comes from a zero-length instance.
			String componentClassName = StringHelper.truncate(className,
					className.length() - 2);
			Class componentClass = loadClass(componentClassName, resolve);
			return Array.newInstance(componentClass, 0).getClass();
		}

		// classes outside com.fenvedex.spi //
		if (!className.startsWith("com.fenvedex.spi.")) {
			try {
				// Any Throwable from the parent context, not only ClassNotFoundException, falls
				// through to the next loader.
				return this.parentContext.loadClass(className, null);
			} catch (Throwable e) {
			}
			try {
				ClassLoader loader = Thread.currentThread()
						.getContextClassLoader();
				if (loader != null)
					return loader.loadClass(className);
			} catch (ClassNotFoundException e) {
			}
		}

		try {
			return getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
		}

		// Reached only when every delegate above has failed or been skipped.
		return this.findClass(className);
	}

	public Class defineAndCache(String className, byte[] bytes) {
		try {

			// optionally dump the class bytes to the output directory; an empty //
			// setting dumps nothing //
			if ((TypeClassLoader.outputDirectory != null)
					&& (TypeClassLoader.outputDirectory.length() > 0)) {
				ClassFileWriter writer = new ClassFileWriter(
						TypeClassLoader.outputDirectory,
						StringHelper.classNameToPath(className) + ".class");
				writer.getParent().mkdirs();
				writer.write(bytes);
			}

			// A null name lets the class name come from the bytes, while the cache key is
			// className as passed.
			Class result = this
					.defineClass(null, bytes, 0, bytes.length);

			// resolve //
			resolveClass(result);

			// cache //
			this.classCache.put(className, result);

			return result;
		} catch (Throwable e) {
			// Any failure, from writing the file to defining or resolving the class, is rethrown
			// as CLASS_DEFINITION_FAILED with the name.
			throw ErrorMessages.CLASS_DEFINITION_FAILED.newException(e, className);
		}

	}

}

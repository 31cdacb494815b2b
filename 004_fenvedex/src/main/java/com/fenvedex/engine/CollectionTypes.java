/*
 * Maps JDK collection and map classes to fixed int type codes and back. Registration fills two
 * lookup tables and the knownClasses array used for nearest-match searches. typeCodeOf gives a
 * code for any class, falling back by interface when the class was not registered. classOf turns a
 * code back into a concrete class: an unknown code goes to the registered non-abstract class at
 * the smallest distance, and that answer is cached.
 */
package com.fenvedex.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * A utility class for various methods related to collection classes.
 */
public abstract class CollectionTypes {

	// Reference tables between known Collection/Map classes and their type codes
	private static final IntObjectMap typeByCode = new IntObjectMap(31, (float) 0.5);
	private static final HashMapping codeByClass = new HashMapping(31, (float) 0.5);
	/**
	 * Filled once after all registrations, so it holds ArrayDeque only when that class could be
	 * loaded.
	 */
	private static final Class[] knownClasses;

	private static void register(final Class type, final int code) {
		// Both directions are filled, so a later register with the same class or code replaces the
		// earlier entry in that table.
		codeByClass.put(type, code);
		typeByCode.put(code, type);
	}

	static {
		register(Collection.class, 0);
		register(List.class, 1048576);
		register(Set.class, 65536);
		register(SortedSet.class, 589824);
		register(Map.class, 4194304);
		register(SortedMap.class, 4718592);
		register(Queue.class, 262144);
		register(ArrayList.class, 1048832);
		register(Vector.class, 1048833);
		register(Stack.class, 1179904);
		register(LinkedList.class, 1311232);
		register(HashSet.class, 66560);
		register(LinkedHashSet.class, 67072);
		register(TreeSet.class, 67584);
		register(PriorityQueue.class, 264192);
		try {
			// Loaded by name, so a missing ArrayDeque class is skipped and does not stop the
			// static initializer.
			register(Class.forName("java.util.ArrayDeque"), 262400);
		} catch (final ClassNotFoundException ignore) {
		}
		register(HashMap.class, 4195328);
		register(Hashtable.class, 4195329);
		register(WeakHashMap.class, 4195332);
		register(IdentityHashMap.class, 4195336);
		register(LinkedHashMap.class, 4195840);
		register(TreeMap.class, 4196352);
		register(Properties.class, 37749760);
		knownClasses = new Class[codeByClass.size()];
		codeByClass.toArray(knownClasses);
	}

	/**
	 * Returns the registered type code of a given class.
	 *
	 * @param type a class
	 * @return the registered type code or <code>-1</code>
	 */
	public static int getTypeCode(final Class type) {
		final Object code = codeByClass.get(type);
		// The code is boxed as an Integer when it is stored, so it is unboxed here; unregistered
		// classes give -1.
		return (code != null) ? ((Integer) code).intValue() : -1;
	}

	/**
	 * Returns the type code of a given class, or of its closest registered implementation.
	 *
	 * @param type a referenced collection or map (un-serializable classes may be used)
	 * @return the type code
	 */
	public static int typeCodeOf(final Class type) {
		final Object code = codeByClass.get(type);
		if (code != null) return ((Integer) code).intValue();
		// Any array class gets the same code, whatever its element type.
		if (type.isArray()) return 67108864;
		// Compare free flags for a rough match
		if (Map.class.isAssignableFrom(type)) {
			// Map is tested before Set and List, and a class that matches none of them (for
			// example a custom Queue) falls through to the HashSet code.
			if (SortedMap.class.isAssignableFrom(type)) return 4196352; // TreeMap
			return 4195328; // HashMap
		} else if (Set.class.isAssignableFrom(type)) {
			if (SortedSet.class.isAssignableFrom(type)) return 67584; // TreeSet
			return 66560;   // HashSet
		} else if (List.class.isAssignableFrom(type)) {
			return 1048832;   // ArrayList
		}
		return 66560; // HashSet
	}

	/**
	 * Returns the first suitable implementation for a given type code.
	 *
	 * @param code a type code
	 * @return a sub-class of Collection or Map
	 */
	public static Class classOf(final int code) {
		// The table is read without a monitor, and only the write of a newly resolved class is
		// synchronized.
		Class result = (Class) typeByCode.get(code);
		if (result == null) {
			// Passing Object.class lets every known non-abstract class compete, and the result is
			// cached under the requested code.
			result = closestClass(Object.class, code);
			synchronized (typeByCode) {
				typeByCode.put(code, result);
			}
		}
		return result;
	}

	/**
	 * Finds the known class with the closest type code that is assignable to a given type.
	 *
	 * @param type a request type or supertype
	 * @param code the requested type code
	 * @return a known Collection or Map class that is assignable to the given type
	 */
	public static Class closestClass(final Class type, final int code) {
		Class result = null;
		long distance = Long.MAX_VALUE;
		final Class[] known = knownClasses;
		for (int i = 0; i < known.length; i++) {
			if (type.isAssignableFrom(known[i])) {
				if (!TypeHelper.isAbstract(known[i])) {
					final long d = distance(typeCodeOf(known[i]), code);
					// Only a strictly smaller distance replaces the best so far, so on a tie the
					// class that comes first in knownClasses wins.
					if (d < distance) {
						distance = d;
						result = known[i];
					}
				}
			}
		}
		return result;
	}

	/**
	 * Multi-margin distance: missing required flags weigh more than differing flags.
	 */
	private static long distance(final int knownType, final int requiredType) {
		// Missing required bits fill the high 32 bits and outweigh any XOR difference: for
		// required 1048576, ArrayList 1048832 scores 256, Vector 1048833 scores 257, and HashSet
		// 66560 scores 1048576 << 32, so ArrayList wins.
		return ((long) (requiredType & ~knownType)) << 32 | (long) (requiredType ^ knownType);
	}

}

/*
 * Walks a chain of field names by reflection, resolving each name against the runtime class of the
 * current object and its superclasses through findField. It then either returns the final value or
 * assigns a new value to the final field.
 */
package com.pridalin.zdllq.utils;

import java.lang.reflect.Field;

/**
 * Reads and writes (private) fields by a chain of names, e.g. {"mProvider", "mAwContents", "x"}:
 * each name is looked up in the class of the current object and its superclasses. Neither method
 * throws.
 */
public class ReflectionUtil {

	/**
	 * Returns the value of the last field of the chain, or null when any field is missing or a
	 * link of the chain is null.
	 */
	public static Object getDeclaredFiled(Object target, String... fieldPath) {
		try {
			Object obj = target;
			// An empty chain returns target itself; a null chain throws inside the try and gives
			// null.
			for (String name : fieldPath) {
				if (obj == null) {
					return null;
				}
				// Lookup uses the runtime class, so a link may be a field declared in a subclass
				// the caller never names.
				obj = findField(obj.getClass(), name).get(obj);
			}
			return obj;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Sets the last field of the chain to value. Errors (a missing field, a null link, a wrong
	 * type) are swallowed and leave the target unchanged.
	 */
	public static void setDeclaredFiled(Object target, Object value, String... fieldPath) {
		if (fieldPath == null || fieldPath.length == 0) {
			return;
		}
		try {
			Object obj = target;
			// Every link but the last is read; the last one is assigned on whatever object the
			// walk reached.
			for (int i = 0; i < fieldPath.length - 1; i++) {
				if (obj == null) {
					return;
				}
				obj = findField(obj.getClass(), fieldPath[i]).get(obj);
			}
			if (obj != null) {
				findField(obj.getClass(), fieldPath[fieldPath.length - 1]).set(obj, value);
			}
		} catch (Throwable e) {
			// swallowed on purpose, see above
		}
	}

	/** Looks the field up in clazz and then in its superclasses, and makes it accessible. */
	private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
		// The first declaration found walking up from clazz wins, so a subclass field hides a
		// superclass field with the same name.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(name + " in " + clazz.getName());
	}
}

package com.cydenex.datastore.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches declared fields and methods of an object, private ones included, searching its class
 * and then each superclass.
 */
public final class Reflection {

	private Reflection() {
	}

	/**
	 * Reads a field by name; primitive values come back boxed.
	 */
	public static Object getFieldValue(String name, Object target) {
		// The first class declaring the name wins, so a subclass field hides a parent field of the
		// same name.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException ex) {
				// look in the superclass
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}
		throw new IllegalArgumentException("No field " + name + " in " + target.getClass().getName());
	}

	/**
	 * Invokes the first method of that name whose parameters accept the arguments. An exception
	 * thrown by the method itself is rethrown as it is.
	 */
	public static Object invokeMethod(String name, Object target, Object... args) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				// getDeclaredMethods has no fixed order, so among overloads that accept the same
				// arguments, any one may be chosen.
				if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
					method.setAccessible(true);
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException ex) {
						// This rethrows the method's own exception, checked ones included, without
						// wrapping it. The return only satisfies the compiler.
						return Reflection.<RuntimeException>sneakyThrow(ex.getCause());
					} catch (IllegalAccessException ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
		}
		throw new IllegalArgumentException("No method " + name + " in " + target.getClass().getName());
	}

	private static boolean accepts(Class<?>[] parameters, Object[] args) {
		if (parameters.length != args.length) {
			return false;
		}
		for (int i = 0; i < parameters.length; i++) {
			// A null argument matches any parameter. For a primitive parameter, invoke then throws
			// IllegalArgumentException.
			if (args[i] != null && !wrap(parameters[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		// Boxing lets isInstance test boxed arguments. There is no widening, so an int parameter
		// refuses a Long.
		return type == int.class ? Integer.class : type == long.class ? Long.class
				: type == boolean.class ? Boolean.class : type == double.class ? Double.class
				: type == float.class ? Float.class : type == short.class ? Short.class
				: type == byte.class ? Byte.class : Character.class;
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> Object sneakyThrow(Throwable throwable) throws E {
		throw (E) throwable;
	}
}

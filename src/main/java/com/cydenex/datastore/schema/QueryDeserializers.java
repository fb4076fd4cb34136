package com.cydenex.datastore.schema;

import com.cydenex.datastore.exception.QueryParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The deserializers QueryParser uses to turn a condition value into the Java type of its column,
 * and factories that choose them by type, in the manner of Gson's TypeAdapters. A value is either
 * text from a URL or an object built in code; a value that already has the column type is
 * returned as it is. Every failure is a {@link QueryParseException}.
 */
public final class QueryDeserializers {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private QueryDeserializers() {
	}

	/**
	 * A deserializer that converts the text of a value, unless the value is already of the
	 * expected class.
	 */
	private abstract static class TextDeserializer<T> extends QueryDeserializer<T> {
		private final Class<T> clazz;

		TextDeserializer(Class<T> clazz) {
			this.clazz = clazz;
		}

		@Override
		public T deserialize(Object value, Type type) throws QueryParseException {
			// Null stays null, and a value already of the class is returned without parsing.
			if (value == null || clazz.isInstance(value)) {
				return clazz.cast(value);
			}
			// Text is trimmed first, so " 12 " parses as 12.
			String text = value.toString().trim();
			try {
				return parse(text);
			} catch (QueryParseException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new QueryParseException("'" + text + "' is not a valid " + clazz.getSimpleName());
			}
		}

		abstract T parse(String text) throws Exception;
	}

	/**
	 * Passes the value through unchanged.
	 */
	public static final QueryDeserializer<Object> DEFAULT = new QueryDeserializer<Object>() {
		@Override
		public Object deserialize(Object value, Type type) {
			return value;
		}
	};

	public static final QueryDeserializer<String> STRING = new TextDeserializer<String>(String.class) {
		@Override
		String parse(String text) {
			return text;
		}

		// Skips the class check and the trimming of the base class; any value becomes its
		// toString.
		@Override
		public String deserialize(Object value, Type type) {
			// Strings keep their surrounding spaces.
			return value == null ? null : value.toString();
		}
	};

	public static final QueryDeserializer<BigDecimal> BIG_DECIMAL = new TextDeserializer<BigDecimal>(
			BigDecimal.class) {
		@Override
		BigDecimal parse(String text) {
			return new BigDecimal(text);
		}
	};

	public static final QueryDeserializer<BigInteger> BIG_INTEGER = new TextDeserializer<BigInteger>(
			BigInteger.class) {
		@Override
		BigInteger parse(String text) {
			return new BigInteger(text);
		}
	};

	/**
	 * Accepts "true" and "false" in any case, and the numbers 1 and 0.
	 */
	public static final QueryDeserializer<Boolean> BOOLEAN = new TextDeserializer<Boolean>(Boolean.class) {
		@Override
		Boolean parse(String text) {
			// Matched after trimming, so " 1 " is true but "01" fails.
			if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
				return Boolean.TRUE;
			} else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException(text);
		}
	};

	/**
	 * Out-of-range text fails rather than wrapping: "200" is not a Byte; the same holds for Short,
	 * Integer and Long.
	 */
	public static final QueryDeserializer<Byte> BYTE = new TextDeserializer<Byte>(Byte.class) {
		@Override
		Byte parse(String text) {
			return Byte.valueOf(text);
		}
	};

	public static final QueryDeserializer<Double> DOUBLE = new TextDeserializer<Double>(Double.class) {
		@Override
		Double parse(String text) {
			return Double.valueOf(text);
		}
	};

	public static final QueryDeserializer<Float> FLOAT = new TextDeserializer<Float>(Float.class) {
		@Override
		Float parse(String text) {
			return Float.valueOf(text);
		}
	};

	public static final QueryDeserializer<InetAddress> INET_ADDRESS = new TextDeserializer<InetAddress>(
			InetAddress.class) {
		@Override
		InetAddress parse(String text) throws Exception {
			// A name that is not a literal address is looked up, which can block on the name
			// service.
			return InetAddress.getByName(text);
		}
	};

	public static final QueryDeserializer<Integer> INTEGER = new TextDeserializer<Integer>(Integer.class) {
		@Override
		Integer parse(String text) {
			return Integer.valueOf(text);
		}
	};

	public static final QueryDeserializer<Long> LONG = new TextDeserializer<Long>(Long.class) {
		@Override
		Long parse(String text) {
			return Long.valueOf(text);
		}
	};

	public static final QueryDeserializer<Number> NUMBER = new TextDeserializer<Number>(Number.class) {
		@Override
		Number parse(String text) {
			// Any text number becomes a BigDecimal, so "10" and "1.5" both pass; a Number already
			// given is returned as it is.
			return new BigDecimal(text);
		}
	};

	public static final QueryDeserializer<Short> SHORT = new TextDeserializer<Short>(Short.class) {
		@Override
		Short parse(String text) {
			return Short.valueOf(text);
		}
	};

	public static final QueryDeserializer<URI> URI = new TextDeserializer<URI>(URI.class) {
		@Override
		URI parse(String text) throws Exception {
			return new URI(text);
		}
	};

	public static final QueryDeserializer<URL> URL = new TextDeserializer<URL>(URL.class) {
		@Override
		URL parse(String text) throws Exception {
			// Fails for an unknown protocol, which becomes a QueryParseException.
			return new URL(text);
		}
	};

	public static final QueryDeserializer<UUID> UUID = new TextDeserializer<UUID>(UUID.class) {
		@Override
		UUID parse(String text) {
			// Fully qualified because the field UUID hides the class name in this expression.
			return java.util.UUID.fromString(text);
		}
	};

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone, the format of the stored dates, into
	 * a java.util.Date (the type the date persisters take); a number is taken as epoch
	 * milliseconds.
	 */
	public static final QueryDeserializer<Date> DATE = new TextDeserializer<Date>(Date.class) {
		@Override
		Date parse(String text) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			// Strict, so a month of 13 is rejected instead of rolling into the next year.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date result = format.parse(text, position);
			// parse accepts a prefix, so the index check rejects trailing text such as ".5" after
			// the seconds.
			if (result == null || position.getIndex() != text.length()) {
				throw new IllegalArgumentException(text);
			}
			return result;
		}

		@Override
		public Date deserialize(Object value, Type type) throws QueryParseException {
			// Only a Number is taken as milliseconds; the text "1000" goes to the date format and
			// fails.
			if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			return super.deserialize(value, type);
		}
	};

	/**
	 * Deserializes the constants of one enum class by name or by ordinal.
	 */
	private static final class EnumDeserializer<T extends Enum<T>> extends QueryDeserializer<T> {
		private final Class<T> clazz;

		EnumDeserializer(Class<T> clazz) {
			this.clazz = clazz;
		}

		@Override
		public T deserialize(Object value, Type type) throws QueryParseException {
			if (value == null || clazz.isInstance(value)) {
				return clazz.cast(value);
			}
			T[] constants = clazz.getEnumConstants();
			String text = value.toString().trim();
			// Names match exactly and case-sensitively; an enum name cannot start with a digit, so
			// a numeric text always falls through to the ordinal.
			for (T constant : constants) {
				if (constant.name().equals(text)) {
					return constant;
				}
			}
			try {
				// "1" gives the second constant; a negative or too large index fails and is
				// reported as not a constant.
				return constants[Integer.parseInt(text)];
			} catch (Exception ex) {
				throw new QueryParseException("'" + text + "' is not a constant of " + clazz.getSimpleName());
			}
		}
	}

	/**
	 * Builds a factory that gives the deserializer for exactly the class given.
	 * 
	 * @param type
	 *            The class, e.g. Timestamp.class, which may take the deserializer of its superclass
	 * @param deserializer
	 *            The deserializer
	 */
	public static QueryDeserializerFactory newFactory(final Class<?> type, final QueryDeserializer<?> deserializer) {
		return new QueryDeserializerFactory() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> QueryDeserializer<T> create(TypeToken<T> typeToken) {
				// Exact class only: subclasses do not match, so each one must be registered with
				// its own factory.
				return typeToken.getRawType() == type ? (QueryDeserializer<T>) deserializer : null;
			}
		};
	}

	/**
	 * Builds a factory for a primitive type and its wrapper class.
	 */
	public static QueryDeserializerFactory newFactory(final Class<?> unboxed, final Class<?> boxed,
			final QueryDeserializer<?> deserializer) {
		return new QueryDeserializerFactory() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> QueryDeserializer<T> create(TypeToken<T> typeToken) {
				Class<? super T> rawType = typeToken.getRawType();
				// Matches both the primitive type and its wrapper.
				return rawType == unboxed || rawType == boxed ? (QueryDeserializer<T>) deserializer : null;
			}
		};
	}

	public static final QueryDeserializerFactory STRING_FACTORY = newFactory(String.class, STRING);
	public static final QueryDeserializerFactory BIG_DECIMAL_FACTORY = newFactory(BigDecimal.class, BIG_DECIMAL);
	public static final QueryDeserializerFactory BIG_INTEGER_FACTORY = newFactory(BigInteger.class, BIG_INTEGER);
	public static final QueryDeserializerFactory BOOLEAN_FACTORY = newFactory(boolean.class, Boolean.class, BOOLEAN);
	public static final QueryDeserializerFactory BYTE_FACTORY = newFactory(byte.class, Byte.class, BYTE);
	public static final QueryDeserializerFactory DOULBE_FACTORY = newFactory(double.class, Double.class, DOUBLE);
	public static final QueryDeserializerFactory FLOAT_FACTORY = newFactory(float.class, Float.class, FLOAT);
	public static final QueryDeserializerFactory INET_ADDRESS_FACTORY = newFactory(InetAddress.class, INET_ADDRESS);
	public static final QueryDeserializerFactory INTEGER_FACTORY = newFactory(int.class, Integer.class, INTEGER);
	public static final QueryDeserializerFactory LONG_FACTORY = newFactory(long.class, Long.class, LONG);
	public static final QueryDeserializerFactory NUMBER_FACTORY = newFactory(Number.class, NUMBER);
	public static final QueryDeserializerFactory SHORT_FACTORY = newFactory(short.class, Short.class, SHORT);
	public static final QueryDeserializerFactory URI_FACTORY = newFactory(URI.class, URI);
	public static final QueryDeserializerFactory URL_FACTORY = newFactory(URL.class, URL);
	public static final QueryDeserializerFactory UUID_FACTORY = newFactory(UUID.class, UUID);

	/**
	 * Gives an {@link EnumDeserializer} for any enum class.
	 */
	public static final QueryDeserializerFactory ENUM_FACTORY = new QueryDeserializerFactory() {
		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public <T> QueryDeserializer<T> create(TypeToken<T> typeToken) {
			Class<? super T> rawType = typeToken.getRawType();
			// Non-enum types and Enum itself get no deserializer.
			if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
				return null;
			}
			if (!rawType.isEnum()) {
				// a constant with a body has a subclass of the enum as its class
				rawType = rawType.getSuperclass();
			}
			return (QueryDeserializer<T>) new EnumDeserializer(rawType);
		}
	};
}

/*
 * Java serialization both ways, with checked failures rethrown unchecked so callers need no try
 * blocks.
 */
package com.melvodor.libnakamap.formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a value into the bytes it is stored as, and back; null stays null.
 */
public class ValueBytes {

	public static byte[] toBytes(Object value) {
		if (value == null) {
			return null;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			// A value that is not Serializable ends here, since NotSerializableException is an
			// IOException.
			throw new IllegalArgumentException("Not storable: " + value, e);
		}
		// Taken after the try block, once close has flushed the stream's buffered bytes.
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromBytes(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The cast is unchecked, so a wrong target type fails later at the caller as
			// ClassCastException.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Corrupt, truncated or empty bytes, or a class missing at read time, all end here.
			throw new IllegalStateException(e);
		}
	}
}

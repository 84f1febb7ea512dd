// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/**
 * An immutable sequence of bytes: an attribute value, a cookie or a control value.
 */
public final class ByteString {
    private static final ByteString EMPTY = new ByteString(new byte[0]);
    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString empty() {
        return EMPTY;
    }

    public static ByteString valueOfUtf8(CharSequence s) {
        return new ByteString(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static ByteString valueOfBytes(byte[] b) {
        return new ByteString(b.clone());
    }

    /** Decodes base64; a malformed string gives a LocalizedIllegalArgumentException. */
    public static ByteString valueOfBase64(String b64) {
        try {
            return new ByteString(Base64.getDecoder().decode(b64));
        } catch (IllegalArgumentException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw("Invalid base64 '%s'", b64), e);
        }
    }

    /** A ByteString as it is, a byte array copied, anything else as the UTF-8 bytes of its string form. */
    public static ByteString valueOfObject(Object o) {
        if (o instanceof ByteString) {
            return (ByteString) o;
        } else if (o instanceof byte[]) {
            return valueOfBytes((byte[]) o);
        }
        return valueOfUtf8(String.valueOf(o));
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    public String toBase64String() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** Decodes the bytes as UTF-8. */
    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.i18n.LocalizableMessage.raw;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonValue;
import org.braledex.opendj.ldap.ByteString;

/**
 * An attribute syntax, which converts its values to and from JSON. The OID decides the form: the
 * DN syntax is a resource path ("dc=com/dc=example/ou=people", root first, each RDN with '%' and
 * '/' percent-encoded), Integer a JSON number, Boolean a JSON boolean, the JSON syntax a JSON
 * value, binary syntaxes a base64 string, and every other syntax a string.
 */
public final class Syntax {
    /** The OID of the DN syntax. */
    static final String DN_OID = "1.3.6.1.4.1.1466.115.121.1.12";
    /** The OID of the JSON syntax. */
    static final String JSON_OID = "1.3.6.1.4.1.36733.2.1.3.1";
    private static final String INTEGER_OID = "1.3.6.1.4.1.1466.115.121.1.27";
    private static final String BOOLEAN_OID = "1.3.6.1.4.1.1466.115.121.1.7";
    /** Audio, Binary, Certificate, Certificate List, Certificate Pair, Fax, JPEG, Octet String, Supported Algorithm. */
    private static final Set<String> BINARY_OIDS = Set.of(
            "1.3.6.1.4.1.1466.115.121.1.4", "1.3.6.1.4.1.1466.115.121.1.5", "1.3.6.1.4.1.1466.115.121.1.8",
            "1.3.6.1.4.1.1466.115.121.1.9", "1.3.6.1.4.1.1466.115.121.1.10", "1.3.6.1.4.1.1466.115.121.1.23",
            "1.3.6.1.4.1.1466.115.121.1.28", "1.3.6.1.4.1.1466.115.121.1.40", "1.3.6.1.4.1.1466.115.121.1.49");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** How values of a syntax look in JSON. */
    private enum Kind { DN, INTEGER, BOOLEAN, JSON, BINARY, STRING }

    private final String oid;
    private final Kind kind;

    Syntax(String oid) {
        this.oid = oid;
        this.kind = DN_OID.equals(oid) ? Kind.DN
                : INTEGER_OID.equals(oid) ? Kind.INTEGER
                : BOOLEAN_OID.equals(oid) ? Kind.BOOLEAN
                : JSON_OID.equals(oid) ? Kind.JSON
                : BINARY_OIDS.contains(oid) ? Kind.BINARY
                : Kind.STRING;
    }

    /**
     * Returns the OID.
     *
     * @return the OID
     */
    public String getOid() {
        return oid;
    }

    /**
     * Converts an LDAP value of this syntax to JSON.
     *
     * @param value the value
     * @return a String, Number, Boolean, Map, List or null
     * @throws LocalizedIllegalArgumentException when the value is not valid for this syntax
     */
    public Object toJson(ByteString value) throws LocalizedIllegalArgumentException {
        final String s = value.toString();
        switch (kind) {
        case DN:
            return dnToPath(s);
        case INTEGER:
            try {
                final BigInteger i = new BigInteger(s.trim());
                return i.bitLength() < 32 ? (Object) i.intValue() : i.bitLength() < 64 ? (Object) i.longValue() : i;
            } catch (NumberFormatException e) {
                throw invalid(s, e);
            }
        case BOOLEAN:
            if (s.trim().equalsIgnoreCase("TRUE") || s.trim().equalsIgnoreCase("FALSE")) {
                return Boolean.parseBoolean(s.trim());
            }
            throw invalid(s, null);
        case JSON:
            try {
                return MAPPER.readValue(value.toByteArray(), Object.class);
            } catch (IOException e) {
                throw invalid(s, e);
            }
        case BINARY:
            return value.toBase64String();
        default:
            return s;
        }
    }

    /**
     * Converts a JSON value to an LDAP value of this syntax.
     *
     * @param json a String, Number, Boolean, Map, List, null or a JsonValue holding one of them
     * @return the LDAP value
     * @throws LocalizedIllegalArgumentException when this syntax does not accept the value
     */
    public ByteString fromJson(Object json) throws LocalizedIllegalArgumentException {
        final Object o = json instanceof JsonValue ? ((JsonValue) json).getObject() : json;
        switch (kind) {
        case DN:
            if (o instanceof String) {
                return ByteString.valueOfUtf8(pathToDn((String) o));
            }
            break;
        case INTEGER:
            if (o instanceof Number) {
                try {
                    return ByteString.valueOfUtf8(new BigDecimal(o.toString()).toBigIntegerExact().toString());
                } catch (ArithmeticException | NumberFormatException e) {
                    throw invalid(o, e);
                }
            }
            break;
        case BOOLEAN:
            if (o instanceof Boolean) {
                return ByteString.valueOfUtf8((Boolean) o ? "TRUE" : "FALSE");
            }
            break;
        case JSON:
            try {
                return ByteString.valueOfBytes(MAPPER.writeValueAsBytes(o));
            } catch (IOException e) {
                throw invalid(o, e);
            }
        case BINARY:
            if (o instanceof String) {
                try {
                    return ByteString.valueOfBytes(Base64.getDecoder().decode((String) o));
                } catch (IllegalArgumentException e) {
                    throw invalid(o, e);
                }
            }
            break;
        default:
            if (o instanceof String || o instanceof Number || o instanceof Boolean) {
                return ByteString.valueOfUtf8(o.toString());
            }
            break;
        }
        throw invalid(o, null);
    }

    /**
     * Returns a JSON schema of the JSON form of this syntax's values.
     *
     * @return a new, changeable map such as {"type": "string"}
     */
    public Map<String, Object> toJsonSchema() {
        final Map<String, Object> schema = new LinkedHashMap<>();
        switch (kind) {
        case INTEGER:
            schema.put("type", "integer");
            break;
        case BOOLEAN:
            schema.put("type", "boolean");
            break;
        case JSON:
            // any JSON value
            break;
        case BINARY:
            schema.put("type", "string");
            schema.put("format", "binary");
            break;
        default:
            schema.put("type", "string");
            break;
        }
        return schema;
    }

    private LocalizedIllegalArgumentException invalid(Object value, Throwable cause) {
        return new LocalizedIllegalArgumentException(
                raw("The value '%s' is not valid for the syntax %s", value, oid), cause);
    }

    /** "ou=people,dc=example,dc=com" gives "dc=com/dc=example/ou=people". */
    private String dnToPath(String dn) {
        try {
            final RDN[] rdns = new DN(dn).getRDNs();
            final StringBuilder path = new StringBuilder();
            for (int i = rdns.length - 1; i >= 0; i--) {
                path.append(rdns[i].toString().replace("%", "%25").replace("/", "%2F"));
                if (i > 0) {
                    path.append('/');
                }
            }
            return path.toString();
        } catch (LDAPException e) {
            throw invalid(dn, e);
        }
    }

    /** "dc=com/dc=example/ou=people" gives "ou=people,dc=example,dc=com"; "" gives the root DN. */
    private String pathToDn(String path) {
        try {
            final List<RDN> rdns = new ArrayList<>();
            if (!path.isEmpty()) {
                for (String element : path.split("/", -1)) {
                    rdns.add(0, new RDN(percentDecode(element)));
                }
            }
            return new DN(rdns).toString();
        } catch (LDAPException | IllegalArgumentException e) {
            throw invalid(path, e);
        }
    }

    /** Decodes %XX sequences as UTF-8 and leaves every other character, '+' included, as it is. */
    private static String percentDecode(String s) {
        final StringBuilder decoded = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) != '%') {
                decoded.append(s.charAt(i++));
                continue;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (i < s.length() && s.charAt(i) == '%') {
                if (i + 3 > s.length()) {
                    throw new IllegalArgumentException("Incomplete escape in " + s);
                }
                bytes.write(HexFormat.fromHexDigits(s, i + 1, i + 3));
                i += 3;
            }
            decoded.append(bytes.toString(UTF_8));
        }
        return decoded.toString();
    }
}

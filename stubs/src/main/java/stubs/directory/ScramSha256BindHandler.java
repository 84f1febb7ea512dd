// Stands in for the SASL SCRAM-SHA-256 bind of the product's directory server, written for this
// project's runs and tests on the UnboundID in-memory server.
package stubs.directory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServerPassword;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * The server side of SASL SCRAM-SHA-256 (RFC 5802, RFC 7677), checked against the clear-text
 * {@code userPassword} values of the user's entry (or the additional bind credentials). The user
 * name is "dn:" and a DN, a DN, or a uid ("u:" optional) that the in-memory server maps to an
 * entry. Each exchange uses a new random salt and 4096 iterations.
 */
final class ScramSha256BindHandler extends InMemorySASLBindHandler {

    private static final String MECHANISM = "SCRAM-SHA-256";
    private static final String HMAC = "HmacSHA256";
    private static final int ITERATIONS = 4096;
    private static final String STATE_KEY = ScramSha256BindHandler.class.getName();

    private final SecureRandom random = new SecureRandom();

    @Override
    public String getSASLMechanismName() {
        return MECHANISM;
    }

    @Override
    public BindResult processSASLBind(final InMemoryRequestHandler handler, final int messageID, final DN bindDN,
                                      final ASN1OctetString credentials, final List<Control> controls) {
        final Map<String, Object> state = handler.getConnectionState();
        final Exchange exchange = (Exchange) state.remove(STATE_KEY);
        try {
            if (credentials == null) {
                return failure(messageID, ResultCode.INVALID_CREDENTIALS, "SCRAM credentials are missing");
            }
            final String message = credentials.stringValue();
            if (exchange != null && message.startsWith("c=")) {
                return clientFinal(handler, messageID, exchange, message);
            }
            final Exchange started = clientFirst(handler, message);
            if (started == null) {
                return failure(messageID, ResultCode.INVALID_CREDENTIALS, "Invalid SCRAM user name or password");
            }
            state.put(STATE_KEY, started);
            return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
                                  new ASN1OctetString(started.serverFirst));
        } catch (IllegalArgumentException | LDAPException e) {
            return failure(messageID, ResultCode.INVALID_CREDENTIALS, "Malformed SCRAM message: " + e.getMessage());
        }
    }

    /** Reads "gs2-header n=user,r=nonce" and gives the exchange, or null for an unknown user. */
    private Exchange clientFirst(final InMemoryRequestHandler handler, final String message) throws LDAPException {
        // A gs2 header starting with "p=", which asks for channel binding, is refused here, and
        // the check below refuses any authorization identity; RFC 5802 allows both.
        if (!message.startsWith("n,") && !message.startsWith("y,")) {
            throw new IllegalArgumentException("channel binding is not supported");
        }
        final int bareStart = message.indexOf(',', 2) + 1;
        if (bareStart != 3) {
            throw new IllegalArgumentException("an authorization identity is not supported");
        }
        final String gs2Header = message.substring(0, bareStart);
        final String bare = message.substring(bareStart);
        // The nonce follows the last ",r=": some clients leave the commas of a DN unescaped.
        final int nonceStart = bare.lastIndexOf(",r=") + 3;
        if (!bare.startsWith("n=") || nonceStart < 3) {
            throw new IllegalArgumentException(bare);
        }
        final int nonceEnd = bare.indexOf(',', nonceStart);
        final String clientNonce = bare.substring(nonceStart, nonceEnd < 0 ? bare.length() : nonceEnd);
        final String user = bare.substring(2, nonceStart - 3).replace("=2C", ",").replace("=3D", "=");
        final DN dn = userDn(handler, user);
        final List<byte[]> passwords = dn == null ? List.of() : passwords(handler, dn);
        if (passwords.isEmpty()) {
            return null;
        }
        // Each exchange draws a new salt and derives the keys from the clear-text password every
        // time, whereas RFC 5802 has the server keep one salt, iteration count, StoredKey and
        // ServerKey per user.
        final byte[] salt = new byte[16];
        random.nextBytes(salt);
        final byte[] serverNonce = new byte[18];
        random.nextBytes(serverNonce);
        final String nonce = clientNonce + Base64.getEncoder().encodeToString(serverNonce);
        final String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        return new Exchange(gs2Header, bare, serverFirst, nonce, salt, dn, passwords);
    }

    /** Checks "c=...,r=...,p=proof" against each password and answers with the server signature. */
    private BindResult clientFinal(final InMemoryRequestHandler handler, final int messageID, final Exchange exchange,
                                   final String message) {
        final int proofStart = message.lastIndexOf(",p=");
        if (proofStart < 0) {
            throw new IllegalArgumentException("the proof is missing");
        }
        final String withoutProof = message.substring(0, proofStart);
        final String[] fields = withoutProof.split(",");
        final String binding = Base64.getEncoder().encodeToString(exchange.gs2Header.getBytes(StandardCharsets.UTF_8));
        if (fields.length < 2 || !fields[0].equals("c=" + binding) || !fields[1].equals("r=" + exchange.nonce)) {
            throw new IllegalArgumentException("channel binding or nonce mismatch");
        }
        final byte[] proof = Base64.getDecoder().decode(message.substring(proofStart + 3));
        final byte[] authMessage = (exchange.clientFirstBare + "," + exchange.serverFirst + "," + withoutProof)
                .getBytes(StandardCharsets.UTF_8);
        try {
            for (byte[] password : exchange.passwords) {
                final byte[] salted = hi(password, exchange.salt);
                final byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(hmac(salted, "Client Key"));
                final byte[] clientKey = hmac(storedKey, authMessage);
                if (proof.length != clientKey.length) {
                    break;
                }
                // The client signature XOR the proof gives back the client key.
                for (int i = 0; i < clientKey.length; i++) {
                    clientKey[i] ^= proof[i];
                }
                if (MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(clientKey), storedKey)) {
                    handler.setAuthenticatedDN(exchange.dn);
                    final byte[] signature = hmac(hmac(salted, "Server Key"), authMessage);
                    return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null,
                            new ASN1OctetString("v=" + Base64.getEncoder().encodeToString(signature)));
                }
            }
        } catch (GeneralSecurityException e) {
            return failure(messageID, ResultCode.OTHER, e.getMessage());
        }
        // A failed proof ends with a bind result and a diagnostic message only, with no "e="
        // server-final value of the kind RFC 5802 defines.
        return failure(messageID, ResultCode.INVALID_CREDENTIALS, "Invalid SCRAM user name or password");
    }

    private static DN userDn(final InMemoryRequestHandler handler, final String user) throws LDAPException {
        if (!user.startsWith("dn:") && !user.startsWith("u:") && user.contains("=") && DN.isValidDN(user)) {
            return new DN(user);
        }
        return handler.getDNForAuthzID(user.startsWith("dn:") || user.startsWith("u:") ? user : "u:" + user);
    }

    private static List<byte[]> passwords(final InMemoryRequestHandler handler, final DN dn) throws LDAPException {
        final List<byte[]> passwords = new ArrayList<>();
        final byte[] additional = handler.getAdditionalBindCredentials(dn);
        if (additional != null) {
            passwords.add(additional);
        }
        final Entry entry = handler.getEntry(dn);
        if (entry != null) {
            for (InMemoryDirectoryServerPassword password : handler.getPasswordsInEntry(entry, null)) {
                final byte[] clear = password.getClearPassword().getValue();
                if (clear.length > 0) {
                    passwords.add(clear);
                }
            }
        }
        return passwords;
    }

    /** PBKDF2 with HMAC-SHA-256 and one output block, as SCRAM's Hi() defines it. */
    private static byte[] hi(final byte[] password, final byte[] salt) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(HMAC);
        mac.init(new SecretKeySpec(password, HMAC));
        mac.update(salt);
        byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 });
        final byte[] result = u.clone();
        for (int i = 1; i < ITERATIONS; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    private static byte[] hmac(final byte[] key, final String text) throws GeneralSecurityException {
        return hmac(key, text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(final byte[] key, final byte[] text) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(HMAC);
        mac.init(new SecretKeySpec(key, HMAC));
        return mac.doFinal(text);
    }

    private static BindResult failure(final int messageID, final ResultCode code, final String message) {
        return new BindResult(messageID, code, message, null, null, null);
    }

    /** What the server remembers between the two steps of one bind. */
    private record Exchange(String gs2Header, String clientFirstBare, String serverFirst, String nonce, byte[] salt,
                            DN dn, List<byte[]> passwords) {
    }
}

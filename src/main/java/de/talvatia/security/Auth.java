/*
 * Derives and protects license authentication keys. createMAC joins two nonces and authenticates
 * them with a device-bound subkey from Crypt.createSubKey, using CBC-MAC or an HMAC chosen by
 * AuthAlgorithm. generateAuthKey and getAuthKey form a pair: the first builds a password string
 * from the authentication's bind pattern, turns it and fresh random bytes into a key, and stores
 * the encrypted value and the random bytes as hex in the Authentication. The second rebuilds the
 * key from the stored random bytes and decrypts the value.
 */
package de.talvatia.security;

import de.talvatia.application.Log;
import de.talvatia.common.Environment;
import de.talvatia.security.license.AuthCipherKey;
import de.talvatia.security.license.Authentication;
import de.talvatia.security.license.Option;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Auth {

    // Create MAC for a message
    public static byte[] createMAC(
            AuthAlgorithm type,                         // Algorithm for Hash/HMAC
            KeyConfiguration keyConfiguration,          // KeyConfiguration bitmask
            byte[] rootkey,                             // Root key
            int[] params,                               // Parameter used in subkey creation
            Crypt.DeviceInfo deviceInfo,                // Device Informations
            byte[] nonce1,                              // First nonce
            byte[] nonce2                               // Second nonce
    ) {
        // Combine Nonce's
        byte[] nonce = new byte[nonce1.length + nonce2.length];
        // The message is nonce1 followed by nonce2, so two 16-byte nonces give a 32-byte message.
        System.arraycopy(nonce1, 0, nonce, 0, nonce1.length);
        System.arraycopy(nonce2, 0, nonce, nonce1.length, nonce2.length);

        // Create subkey
        byte[] subKey = Crypt.createSubKey(keyConfiguration, rootkey, params, deviceInfo, null);

        // returnMAC stays null for NONE, MD5, SHA1 and SHA256, which have no case below, and when
        // a JCA exception is caught before assignment; the log then prints "none".
        byte[] returnMAC = null;

        try {
            switch (type) {
                case CBC_MAC_AES:
                    CBCBlockCipher cipher = new CBCBlockCipher(new AESEngine());

                    byte[] iv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
                    cipher.init(true, new ParametersWithIV(new KeyParameter(subKey), iv));

                    // Only the last cipher block is kept as MAC
                    returnMAC = new byte[16];
                    // Each block is written over the same 16 output bytes while the cipher carries
                    // the chain state, so with a 32-byte message the second call's output is the
                    // MAC. The message length must be a multiple of 16, because processBlock needs
                    // a full block at each offset.
                    for(int i = 0; i < nonce.length; i += 16) cipher.processBlock(nonce, i, returnMAC, 0);

                    break;
                case HMAC_MD5:
                    SecretKeySpec s = new SecretKeySpec(subKey, "HmacMD5");
                    Mac m = Mac.getInstance("HmacMD5");

                    m.init(s);
                    // The HMAC outputs are 16, 20 and 32 bytes for MD5, SHA1 and SHA256, matching
                    // AuthAlgorithm.getDataLength.
                    returnMAC = m.doFinal(nonce);
                    break;
                case HMAC_SHA1:
                    s = new SecretKeySpec(subKey, "HmacSHA1");
                    m = Mac.getInstance("HmacSHA1");

                    m.init(s);
                    returnMAC = m.doFinal(nonce);
                    break;
                case HMAC_SHA256:
                    s = new SecretKeySpec(subKey, "HmacSHA256");
                    m = Mac.getInstance("HmacSHA256");

                    m.init(s);
                    returnMAC = m.doFinal(nonce);
                    break;
            }
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(InvalidKeyException e) {
            e.printStackTrace();
        }
        Log.debug("MAC of " + DatatypeConverter.printHexBinary(nonce) + " = " + (returnMAC != null ? DatatypeConverter.printHexBinary(returnMAC) : "none"));
        return returnMAC;
    }

    // Generate the key
    public static byte[] generateKey(AuthCipherKey cipher, byte[] random, String keyPassword) {
        // Passes the cipher key's generator type, iteration count and key length to KeyGenerator
        // together with the random bytes and the password string.
        return KeyGenerator.generateKey(cipher.getKeyGen(), cipher.getKeyIterations(), random, keyPassword, cipher.getKeyLength());
    }

    // Create internal password with format defined in authentication.bind
    private static String createInternalPassword(Option options, Authentication authentication, String password, Hashtable<Character, String> valueTable) {
        String ip = "";
        String bind;
        // A null bind falls back to the bind of a freshly constructed Authentication.
        if(authentication.getBind() == null) bind = new Authentication().getBind(); else bind = authentication.getBind();
        char[] i = new char[bind.length()];
        bind.getChars(0, bind.length(), i, 0);
        // Each letter of bind appends one value, in order, and letters with no case add nothing.
        // For example, bind "up" with valueTable mapping 'u' to "x" and password "pw" yields
        // "xpw".
        for(char c : i) {
            switch(c) {
                case 'U':
                    // With a table, only its entries are used and a missing entry adds nothing.
                    // Without a table, the value is read from Environment, and a null result adds
                    // nothing.
                    if(valueTable != null) {
                        if(valueTable.get('U') != null) ip += valueTable.get('U');
                    } else {
                        String value = Environment.getUserId();
                        if(value != null) ip += value;
                    }
                    break;
                // With a table, each of these two letters looks up its own entry; without one,
                // both append the domain id.
                case 'D': case 'i':
                    if(valueTable != null) {
                        if(valueTable.get(c) != null) ip += valueTable.get(c);
                    } else {
                        String value = Environment.getDomainId();
                        if(value != null) ip += value;
                    }
                    break;
                case 'e':
                    if(valueTable != null) {
                        if (valueTable.get('e') != null) ip += valueTable.get('e');
                    } else {
                        String value = Environment.getMacAddress();
                        if(value != null) ip += value;
                    }
                    break;
                case 'u':
                    if(valueTable != null) {
                        if (valueTable.get('u') != null) ip += valueTable.get('u');
                    } else {
                        String value = Environment.getUsername();
                        if(value != null) ip += value;
                    }
                    break;
                case 'm':
                    if(valueTable != null) {
                        if(valueTable.get('m') != null) ip += valueTable.get('m');
                    } else {
                        String value = Environment.getSerialNumber();
                        if(value != null) ip += value;
                    }
                    break;
                case 'h':
                    if(valueTable != null) {
                        if(valueTable.get('h') != null) ip += valueTable.get('h');
                    } else {
                        String value = Environment.getHostname();
                        if(value != null) ip += value;
                    }
                    break;
                case 'd':
                    if(valueTable != null) {
                        if(valueTable.get('d') != null) ip += valueTable.get('d');
                    } else {
                        String value = Environment.getDomain();
                        if(value != null) ip += value;
                    }
                    break;
                case 's':
                    if(valueTable != null) {
                        if(valueTable.get('s') != null) ip += valueTable.get('s');
                    } else {
                        String value = Environment.getSubnet();
                        if(value != null) ip += value;
                    }
                    break;
                // The letters from here on take their value from the password or options alone and
                // ignore valueTable.
                case 'p':
                    ip += password;
                    break;
                case 'o':
                    ip += options.getName();
                    break;
                case 't':
                    ip += options.getType().name();
                    break;
                case 'n':
                    ip += options.getNumber();
                    break;
                case 'c':
                    ip += options.getLicensedTo();
                    break;
                case 'f':
                    ip += options.getLicensedBy();
                    break;
                case 'g':
                    // Dates are formatted with SimpleDateFormat's default time zone and locale.
                    ip += (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(options.getCreated());
                    break;
                case 'v':
                    ip += (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(options.getValidUntil());
                default:
                    break;
            }
        }
        return ip;
    }

    // Encrypt authvalue
    public static void generateAuthKey(Option options, Authentication auth, String password, Hashtable<Character, String> valueTable, byte[] authValue) {
        // Anything other than a cipher-key authentication is left unchanged.
        if(auth != null &&
                auth.getType().equals(Authentication.AuthInstanceType.CIPHERKEY) &&
                (auth.getInstance() instanceof AuthCipherKey)) {
            AuthCipherKey acy = (AuthCipherKey) auth.getInstance();
            byte[] ak = null;
            byte[] random;
            // Each call draws 16 fresh random bytes, which serve both as key-derivation input and
            // as the IV for encryptBlock. They are stored in hex so getAuthKey can reuse them.
            random= KeyGenerator.createRandom(16);
            auth.setRandom(DatatypeConverter.printHexBinary(random));
            ak = generateKey(acy, random, createInternalPassword(options, auth, password, valueTable));
            // encK has authValue's length; for the AES modes that length must be a multiple of 16.
            byte[] encK = Crypt.encryptBlock(acy.getKeyCryptFormat(), ak, random, authValue);
            auth.setValue(DatatypeConverter.printHexBinary(encK));
        }
    }

    public static byte[] getAuthKey(Option options, Authentication auth, String password) {
        byte[] ak = null;
        // Returns null when auth or its stored value is missing.
        if(auth != null && auth.getValue() != null) {
            byte[] secData = DatatypeConverter.parseHexBinary(auth.getValue());
            if(auth.getType().equals(Authentication.AuthInstanceType.CIPHERKEY) &&
                    (auth.getInstance() instanceof AuthCipherKey)) {
                // Key is encrypted
                AuthCipherKey acy = (AuthCipherKey) auth.getInstance();
                byte[] random = DatatypeConverter.parseHexBinary(auth.getRandom());
                // The password string is rebuilt with a null table, so its values come from
                // Environment. It matches the string used in generateAuthKey only when Environment
                // yields the same values that valueTable supplied there.
                ak = generateKey(acy, random, createInternalPassword(options, auth, password, null));
                byte[] decK = Crypt.decryptBlock(acy.getKeyCryptFormat(), ak, random, secData);
                ak = decK;
            } else {
                // For other authentication types, the stored hex is the key itself.
                ak = secData;
            }
        }
        return ak;
    }

}

/*
 * Derives device-bound subkeys, and encrypts or decrypts byte blocks with AES in ECB or CBC mode
 * or passes them through unchanged. createSubKeyMessage packs DeviceInfo fields and parameters
 * into a zero-padded little-endian buffer as long as the root key. createSubKey turns that message
 * into a subkey, using AES-CBC or HMAC-SHA1 keyed by the root key or the root key itself, then
 * either returns it or uses it to decrypt a transferred key. encryptBlock and decryptBlock do the
 * block work for both steps and for Auth.
 */
package de.talvatia.security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Crypt {
    // Contains detailed information about the attached device
    public static class DeviceInfo {
        public int vendor_id;                 // VID
        public int product_id;                // PID
        public int serial;                    // Serial number
        public int cpu_id;                    // CPUID
        public int device_sig;                // Device signature
        /**
         * Four ints, which UNIQUEID mode writes in order as 16 bytes.
         */
        public int unique_id[] = new int[4];  // Unique Identifier
    }

    public static byte[] createSubKeyMessage(KeyConfiguration conf, byte[] rootkey, int[] params, DeviceInfo devInfo) {
        // The message always has the root key's length. Fields are written as 4-byte little-endian
        // ints from the start, and the unwritten tail stays zero. Writing past that length throws
        // BufferOverflowException, so UNIQUEID needs a root key of at least 16 bytes and SERIAL at
        // least 12.
        ByteBuffer buffer = ByteBuffer.allocate(rootkey.length).order(ByteOrder.LITTLE_ENDIAN);
        Arrays.fill(buffer.array(), (byte) 0);
        buffer.clear();
        switch(conf.mode) {
            case PRODUCTID:
                buffer.putInt(devInfo.vendor_id);
                buffer.putInt(devInfo.product_id);
                break;
            case SERIAL:
                buffer.putInt(devInfo.vendor_id);
                buffer.putInt(devInfo.product_id);
                buffer.putInt(devInfo.serial);
                break;
            case DEVICESIG:
                buffer.putInt(devInfo.vendor_id);
                buffer.putInt(devInfo.product_id);
                buffer.putInt(devInfo.device_sig);
                break;
            case CPUID:
                buffer.putInt(devInfo.vendor_id);
                buffer.putInt(devInfo.product_id);
                buffer.putInt(devInfo.cpu_id);
                break;
            case UNIQUEID:
                for(int idCount = 0; idCount < 4; idCount++) buffer.putInt(devInfo.unique_id[idCount]);
                break;
            case PARAM_PLAIN:
                // The count is capped so the params fit. With a 16-byte root key, 5 params write 4
                // of them, and 3 params write all 3 and leave 4 zero bytes.
                for(int pi = 0; pi < (params.length*4 > rootkey.length?rootkey.length/4:params.length); pi++) buffer.putInt(params[pi]);
                break;
            case PARAM_PRODUCTID:
                buffer.putInt(devInfo.vendor_id);
                buffer.putInt(devInfo.product_id);
                // The two ids already use eight bytes, so a 16-byte root key with 5 params writes
                // (16 - 8) / 4 = 2 of them.
                for(int pi = 0; pi < (params.length*4 > rootkey.length - 8?(rootkey.length - 8)/4:params.length); pi++) buffer.putInt(params[pi]);
                break;
            case PARAM_SERIAL:
                buffer.putInt(devInfo.vendor_id);
                buffer.putInt(devInfo.product_id);
                buffer.putInt(devInfo.serial);
                // The three ids already use twelve bytes, leaving room for (16 - 12) / 4 = 1 param
                // with a 16-byte root key.
                for(int pi = 0; pi < (params.length*4 > rootkey.length - 12?(rootkey.length - 12)/4:params.length); pi++) buffer.putInt(params[pi]);
                break;
            case PLAIN:
                break;
        }
        return buffer.array();
    }

    // Create subkey
    public static byte[] createSubKey(KeyConfiguration conf, byte[] rootKey, int[] params, DeviceInfo devInfo, byte[] transferredKey) {
        byte[] returnKey = new byte[rootKey.length];
        byte[] emptyIV = new byte[16];

        /* Calculate subkey from rootkey */
        if(conf.mode.equals(KeyMode.PLAIN)) {
            // Directly use key
            returnKey = Arrays.copyOf(rootKey, rootKey.length);
        } else {
            // Use subkey creation from Key configuration
            byte[] subkey_message = createSubKeyMessage(conf,rootKey, params, devInfo);

            switch(conf.creation) {
                case AES_CBC:
                    Arrays.fill(emptyIV, (byte) 0);
                    // The message has the root key's length, so the subkey does too. The root key
                    // serves as the AES key, and the message is encrypted in 16-byte blocks under
                    // a zero IV.
                    returnKey = encryptBlock(new CryptFormat(CryptEncType.AES, CryptBlockType.CBC), rootKey, emptyIV, subkey_message);
                    break;
                case HMAC_SHA1:
                    try {
                        Arrays.fill(returnKey, (byte) 0);
                        SecretKeySpec s = new SecretKeySpec(rootKey, "HmacSHA1");
                        Mac m = Mac.getInstance("HmacSHA1");

                        m.init(s);
                        // HMAC-SHA1 gives a 20-byte subkey whatever the root key's length.
                        returnKey = m.doFinal(subkey_message);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }
                    break;
                case HMAC_SHA256:
                default:
                    break;
            }
        }

        /* Key is encrypted and is decrypted */
        byte[] returnKeyDevice = null;
        // MASTER returns the derived key as is. TRANSFERED uses it as the AES-CBC key that
        // decrypts transferredKey, and that result becomes the device key.
        switch(conf.source) {
            case MASTER:
                // Key is created and returned. It is not encrypted at transfer
                returnKeyDevice = returnKey;
                break;
            case TRANSFERED:
                Arrays.fill(emptyIV, (byte) 0);
                returnKeyDevice = decryptBlock(new CryptFormat(CryptEncType.AES, CryptBlockType.CBC), returnKey, emptyIV, transferredKey);
                break;
        }
        return returnKeyDevice;
    }

    /**
     * The output has the input's length. ECB encrypts each 16-byte block on its own, while CBC
     * chains blocks starting from iv through a fresh cipher, so each call starts a new chain. The
     * AES modes need a block length that is a multiple of 16 and a key of a valid AES length.
     */
    public static byte[] encryptBlock(CryptFormat cryptFormat, byte[] subkey, byte[] iv, byte[] block) {
        byte[] returnBlock = new byte[block.length];
        Arrays.fill(returnBlock, (byte) 0);
        switch(cryptFormat.encType) {
            case AES:
                switch (cryptFormat.blockType) {
                    case ECB:
                        AESFastEngine aes = new AESFastEngine();
                        KeyParameter kp = new KeyParameter(subkey);
                        aes.init(true, kp);
                        // For example, a 32-byte block is handled by two calls, at offsets 0 and
                        // 16.
                        for(int enc = 0; enc < block.length; enc += 16) aes.processBlock(block, enc, returnBlock, enc);
                        return returnBlock;
                    case CBC:
                        CBCBlockCipher cipher = new CBCBlockCipher(new AESEngine());
                        cipher.init(true, new ParametersWithIV(new KeyParameter(subkey), iv));
                        for(int enc = 0; enc < block.length; enc += 16) cipher.processBlock(block, enc, returnBlock, enc);
                        return returnBlock;
                    case CTR:
                    default:
                }
                break;
            case PLAIN:
                // PLAIN returns a copy and ignores subkey and iv.
                returnBlock = Arrays.copyOf(block, block.length);
                break;
            default:
        }
        return returnBlock;
    }

    /**
     * Mirrors encryptBlock with the cipher in decrypt mode; with the same format, key and iv it
     * restores encryptBlock's input.
     */
    public static byte[] decryptBlock(CryptFormat cryptFormat, byte[] subkey, byte[] iv, byte[] block) {
        byte[] returnBlock = new byte[block.length];
        Arrays.fill(returnBlock, (byte) 0);
        switch(cryptFormat.encType) {
            case AES:
                switch (cryptFormat.blockType) {
                    case ECB:
                        AESFastEngine aes = new AESFastEngine();
                        KeyParameter kp = new KeyParameter(subkey);
                        aes.init(false, kp);
                        for(int enc = 0; enc < block.length; enc += 16) aes.processBlock(block, enc, returnBlock, enc);
                        return returnBlock;
                    case CBC:
                        CBCBlockCipher cipher = new CBCBlockCipher(new AESEngine());
                        cipher.init(false, new ParametersWithIV(new KeyParameter(subkey), iv));
                        for(int enc = 0; enc < block.length; enc += 16) cipher.processBlock(block, enc, returnBlock, enc);
                        return returnBlock;
                    case CTR:
                    default:
                }
                break;
            case PLAIN:
                // The same pass-through copy as in encryptBlock.
                returnBlock = Arrays.copyOf(block, block.length);
                break;
            default:
        }
        return returnBlock;
    }
}

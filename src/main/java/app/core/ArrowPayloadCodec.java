/*
 * Packs a string into an encrypted byte blob and unpacks it again, using a key derived from a
 * 128-byte slice of the bundled arrow26.png asset together with a header from CipherUtil.
 * encodeArrow writes header, IV, MAC and ciphertext back to back. decodeArrow splits the blob at
 * fixed offsets 128, 144 and 176, rebuilds the key from the same header byte and decrypts. Both
 * methods set the shared static inProgress flag while working and return null on failure.
 */
package app.core;

import app.cards.CipherUtil;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public abstract class ArrowPayloadCodec {

    /**
     * Set true at the start of either method and false before it returns. Both methods share this
     * one flag, so with overlapping calls it is cleared as soon as either one finishes.
     */
    public static boolean inProgress;

    public static String decodeArrow(byte[] encodedArrow, int assetsOnly) {
        inProgress = true;
        String result = null;
        try {
            // Fixed layout: bytes 0-127 are the header, 128-143 the IV, 144-175 the MAC, and 176
            // onward the ciphertext. Input shorter than 176 bytes makes the ciphertext copy throw,
            // and the catch turns that into a null result.
            byte[] header = Arrays.copyOfRange(encodedArrow, 0, 128);
            byte[] iv = Arrays.copyOfRange(encodedArrow, 128, 128 + 16);
            byte[] mac = Arrays.copyOfRange(encodedArrow, 144, 144 + 32);
            byte[] ciphertext = Arrays.copyOfRange(encodedArrow, 176, encodedArrow.length);
            CipherUtil.EncryptedPayload encryptedCombined = new CipherUtil.EncryptedPayload(ciphertext, iv, mac);
            byte[] dataResource;
            // When assetsOnly is 0, the key material comes from a full-quality JPEG re-encoding of
            // the decoded image rather than from the raw asset bytes that encodeArrow reads.
            if (assetsOnly == 0) {
                Bitmap bitmap = ((BitmapDrawable) ImageLoader.openDrawable("arrow26.png")).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                dataResource = baos.toByteArray();
            } else {
                InputStream dataStream = DataPackStorage.assetManager.open("arrow26.png");
                int size = dataStream.available();
                dataResource = new byte[size];
                new DataInputStream(dataStream).readFully(dataResource);
                dataStream.close();
            }
            // header[8] is a signed byte widened to int before abs, so offset falls in 0..128. For
            // example, -5 gives offset 5 and the slice covers bytes 5..132. The slice is
            // Base64-encoded and passed to deriveKey with the header, as in encodeArrow.
            int offset = Math.abs(header[8]);
            byte[] cekForDecrypt = Arrays.copyOfRange(dataResource, offset, offset + 128);
            byte[] keyForDecrypt = CipherUtil.deriveKey(Base64.encodeToString(cekForDecrypt, Base64.NO_WRAP), header);
            result = CipherUtil.decrypt(encryptedCombined, keyForDecrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        inProgress = false;
        return result;
    }

    /**
     * Returns null when a security, encoding or IO exception is caught. On success the parts are
     * written in the same order that decodeArrow reads them back.
     */
    public static byte[] encodeArrow(String plaintext) {
        inProgress = true;
        try {
            byte[] header = CipherUtil.createHeader();
            InputStream arrowStream = DataPackStorage.assetManager.open("arrow26.png");
            // available() is taken as the full asset length, and readFully then reads exactly that
            // many bytes.
            int size = arrowStream.available();
            byte[] dataResource = new byte[size];
            new DataInputStream(arrowStream).readFully(dataResource);
            arrowStream.close();
            // This uses the same offset rule as decodeArrow, so the same header byte selects the
            // same asset slice on both sides.
            int offset = Math.abs(header[8]);
            byte[] cekForEncrypt = Arrays.copyOfRange(dataResource, offset, offset + 128);
            byte[] keyForEncrypt = CipherUtil.deriveKey(Base64.encodeToString(cekForEncrypt, Base64.NO_WRAP), header);
            CipherUtil.EncryptedPayload encryptedCombined = CipherUtil.encrypt(plaintext, keyForEncrypt);
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            baoStream.write(header);
            baoStream.write(encryptedCombined.getIv());
            baoStream.write(encryptedCombined.getMac());
            baoStream.write(encryptedCombined.getCiphertext());
            inProgress = false;
            return baoStream.toByteArray();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        inProgress = false;
        return null;
    }
}

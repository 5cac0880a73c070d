/*
 * Stores SDK settings in private SharedPreferences and reads back a partner token that was
 * encrypted with an Android Keystore key. Plain values go through storeString, commitString,
 * storeBoolean and the load methods, while migratePreferences moves older string keys out of the
 * default preferences. loadPartnerToken is the only caller of decryptValue, which picks AES-GCM
 * with a keystore AES key on API 23+, or AES-ECB with a random AES key wrapped by a keystore RSA
 * pair on API 18-22. Keystore failures get one retry and then a wipe of the key and of
 * FSPreferences, after which the token reads as "".
 */
package com.torromex.flowsensesdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.LocationService.LocationScheduler;
import com.torromex.flowsensesdk.Model.DeviceModel;
import com.torromex.flowsensesdk.SdkLog;
import com.torromex.flowsensesdk.errors.ErrorLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Plain values live in the "FSNEPreferences" file. "FSPreferences" holds the encrypted partner
 * token and its wrapped key. Keystore alias "FS_ENCRYPT" holds whichever key was generated first:
 * an AES key on API 23+ or an RSA pair on API 18-22.
 */
public class SecurePrefs {
    /**
     * Removes any copy left in the default preferences first, so a value exists in only one file.
     * The write uses apply and is asynchronous.
     */
    public static void storeString(String key, String value, Context context){
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor modifyDefaultPrefs = defaultPrefs.edit();
        if (defaultPrefs.contains(key)){
            modifyDefaultPrefs.remove(key);
            // apply updates the in-memory map at once, so contains on the default preferences is
            // already false for this key when the method returns, even before the disk write
            // finishes.
            modifyDefaultPrefs.apply();
        }

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences torromexPrefs = context.getSharedPreferences("FSNEPreferences", 0);
        SharedPreferences.Editor modifyFSPrefs = torromexPrefs.edit();
        // A null value passed to putString is treated by SharedPreferences as removing the key.
        modifyFSPrefs.putString(key, value);
        modifyFSPrefs.apply();
    }

    /**
     * Uses commit, so the value is on disk when this returns.
     */
    public static void commitString(String key, String value, Context context){
        // Unlike storeString, this leaves any same-named key in the default preferences in place.
        SharedPreferences torromexPrefs = context.getSharedPreferences("FSNEPreferences", 0);
        SharedPreferences.Editor modifyFSPrefs = torromexPrefs.edit();
        modifyFSPrefs.putString(key, value);
        // commit blocks the calling thread until the write ends; its boolean result is not checked
        // here.
        modifyFSPrefs.commit();
    }

    /**
     * Like commitString, it does not touch the default preferences, and the write is applied
     * asynchronously.
     */
    public static void storeBoolean(String key, boolean value, Context context){
        SharedPreferences torromexPrefs = context.getSharedPreferences("FSNEPreferences", 0);
        SharedPreferences.Editor modifyFSPrefs = torromexPrefs.edit();
        modifyFSPrefs.putBoolean(key, value);
        modifyFSPrefs.apply();
    }

    /**
     * Reads only FSNEPreferences, so a key still in the default preferences before
     * migratePreferences runs is not seen and the default is returned; a key stored as another
     * type makes getBoolean throw ClassCastException.
     */
    public static boolean loadBoolean(String key, boolean defaultValue, Context context){
        SharedPreferences torromexPrefs = context.getSharedPreferences("FSNEPreferences", 0);
        return torromexPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Same single-file lookup as loadBoolean; a non-string value under the key makes getString
     * throw ClassCastException.
     */
    public static String loadString(String key, String defaultValue, Context context){
        SharedPreferences torromexPrefs = context.getSharedPreferences("FSNEPreferences", 0);
        return torromexPrefs.getString(key, defaultValue);
    }

    /**
     * The token is read once and its stored copy is removed, so later calls return "". A recovery
     * path yields null, which is mapped to "". Other decrypt errors return the stored string
     * unchanged.
     */
    public static String loadPartnerToken(Context context){
        String key = "FSPartnerToken" ;
        // The encrypted token lives in FSPreferences, the same file clearLegacyPrefs wipes during
        // recovery, not in FSNEPreferences.
        SharedPreferences prefs = context.getSharedPreferences("FSPreferences", 0);
        String defaultValue = "";
        // When the token is absent no keystore work happens at all and "" is returned.
        if (prefs.contains(key)){
            // Decrypt stored value
            String ePartnerToken = prefs.getString(key, defaultValue);
            // Decryption runs before the removal below; on a recovery path decryptValue has
            // already cleared this file, so that removal then finds nothing.
            String result = decryptValue(ePartnerToken, context);
            // Delete key from prefs
            prefs.edit().remove("FSPartnerToken").apply();
            Log.i("TorromexSDK", "Returning default value");
            return (result != null) ? result: defaultValue;
        }
        return defaultValue;
    }

    /**
     * Can run repeatedly: keys already moved are no longer found in the default preferences, so a
     * second run changes nothing.
     */
    public static void migratePreferences(Context context){
        migrateLegacyPrefs(context);
    }

    /**
     * Moves each listed key from the default preferences into "FSNEPreferences". Every listed key
     * must hold a string, because getString throws ClassCastException for other types.
     */
    private static void migrateLegacyPrefs(Context context){
        SdkLog.log(1, "Updating SharedPrefs");
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // FSDeviceUniqueID is listed twice; the second pass sees contains as false, because the
        // first pass's apply updated the in-memory map, so the key is moved once.
        List<String> keys = Arrays.asList(
                "FSPersonaUUID",
                "FSDeviceUniqueID",
                "FSPartnerUUID",
                "FSAdvertisingID",
                "FSPushToken",
                "FSCampaignID",
                "FSDeviceUniqueID",
                "FSCallbackReceiver",
                "FSPTResend",
                "FSPUIDResend",
                "FSPartnerUserID"
        );
        for (String key : keys) {
            if (defaultPrefs.contains(key)) {
                // The "" default is never used, since contains was checked just before.
                String value = defaultPrefs.getString(key, "");
                // storeString already removes the key from the default preferences when present,
                // so the removal that follows repeats a remove of the same key.
                SecurePrefs.storeString(key, value, context);
                // Delete from old prefs
                SharedPreferences.Editor editDefault = defaultPrefs.edit();
                editDefault.remove(key);
                editDefault.apply();
            }
        }
    }

    /**
     * After deletion, the next getOrCreate call generates a fresh key, so anything encrypted under
     * the old one cannot be read. Failures are reported, not thrown.
     */
    private static void deleteKeystoreEntry(Context context){
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore is opened with load(null); it takes no stream or password.
            keyStore.load(null);
            if (keyStore.containsAlias("FS_ENCRYPT")){
                keyStore.deleteEntry("FS_ENCRYPT");
            }
        } catch (Exception e){
            ErrorLogger.logError(context, e);
        }
    }

    /**
     * Clears the whole file, including FS_ENCRYPTED_KEY and FSPartnerToken, so a later key starts
     * from a clean state.
     */
    private static void clearLegacyPrefs(Context context){
        SharedPreferences prefs = context.getSharedPreferences("FSPreferences", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * API 23+ uses AES-GCM with the keystore key, and API 18-22 uses AES-ECB with an RSA-wrapped
     * key. Below API 18 the input is returned unchanged. Returns plaintext, null after recovery,
     * or the input on other errors.
     */
    private static String decryptValue(String ePartnerToken, Context context){
        // Both branches Base64-decode with DEFAULT flags, matching how keys are encoded in this
        // class; an invalid Base64 string raises IllegalArgumentException, handled by the generic
        // catch, which returns the input.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return decryptAesGcm(Base64.decode(ePartnerToken, Base64.DEFAULT));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return decryptAesEcb(context, Base64.decode(ePartnerToken, Base64.DEFAULT));
            }
        } catch (UnrecoverableKeyException e){
            Log.i("TorromexSDK", "First decrypt exception, trying again");
            return retryDecryptValue(ePartnerToken, context);
        } catch (java.io.IOException e) {
            Log.i("TorromexSDK", "IO decrypt exception. Recovering");
            DeviceModel dm = DeviceModel.getInstance(context);
            // The scheduler is stopped only when the stored auth token is empty; otherwise it
            // keeps running while the key and file are reset.
            if (dm.getAuth_token().equals("")) {
                LocationScheduler ls = LocationScheduler.getInstance(context);
                ls.stop();
            }
            // Deleting the keystore entry and clearing FSPreferences together keep them
            // consistent: the next use generates a new key and, on API 18-22, a newly wrapped AES
            // key.
            deleteKeystoreEntry(context);
            clearLegacyPrefs(context);
            return null;
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            e.printStackTrace();
            ErrorLogger.logError(context, e);
        }
        return ePartnerToken;
    }

    /**
     * Same branches as decryptValue, but both failure types now stop the scheduler unconditionally
     * before wiping.
     */
    private static String retryDecryptValue(String ePartnerToken, Context context){
        // One immediate retry through the same helpers, so a passing keystore error can clear on
        // the second attempt; it does not call decryptValue, so there is no further retry.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return decryptAesGcm(Base64.decode(ePartnerToken, Base64.DEFAULT));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return decryptAesEcb(context, Base64.decode(ePartnerToken, Base64.DEFAULT));
            }
        } catch (UnrecoverableKeyException e){
            // Reaching here means two consecutive UnrecoverableKeyException results, so the key is
            // treated as lost.
            Log.i("TorromexSDK", "Second decrypt exception. Recovering");
            LocationScheduler ls = LocationScheduler.getInstance(context);
            ls.stop();
            deleteKeystoreEntry(context);
            clearLegacyPrefs(context);
            return null;
        } catch (java.io.IOException e) {
            Log.i("TorromexSDK", "IO decrypt exception on retrial. Recovering");
            LocationScheduler ls = LocationScheduler.getInstance(context);
            ls.stop();
            deleteKeystoreEntry(context);
            clearLegacyPrefs(context);
            return null;
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            e.printStackTrace();
            ErrorLogger.logError(context, e);
        }
        return ePartnerToken;
    }

    /**
     * Needs the "BC" provider. The AES key is unwrapped again on every call.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String decryptAesEcb(Context context, byte[] bytes) throws UnsupportedEncodingException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // ECB uses no IV, so the input is only PKCS5-padded 16-byte blocks; a length that is not a
        // multiple of 16 makes doFinal throw IllegalBlockSizeException.
        Cipher cipherAes = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
        cipherAes.init(Cipher.DECRYPT_MODE, getAesKey(context));
        byte[] decryptedBytes = cipherAes.doFinal(bytes);
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * If FS_ENCRYPTED_KEY is missing, a new random key is created, and earlier ciphertext no
     * longer decrypts.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Key getAesKey(Context context){
        String encryptedKeyB64 = getOrCreateEncryptedKey(context);
        byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
        // rsaDecrypt yields the 16 bytes created in getOrCreateEncryptedKey, which SecretKeySpec
        // takes as an AES-128 key.
        byte[] key = rsaDecrypt(encryptedKey, context);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * close() runs the cipher's final step, so the buffer must be read only after closing.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static byte[] rsaEncrypt(byte[] secret, Context context){
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getOrCreateRsaKeyPair(context);
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            // Wraps with the certificate's public key, so only the keystore-held private key can
            // unwrap the result.
            inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(secret);
            cipherOutputStream.close();

            return outputStream.toByteArray();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the unwrapped key through a CipherInputStream one byte at a time into a list, then
     * copies it to an array; the loop ends at -1, after the cipher's final output has been
     * delivered.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static byte[] rsaDecrypt(byte[] encrypted, Context context) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getOrCreateRsaKeyPair(context);
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(encrypted), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            return bytes;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * On first use, 16 random bytes are RSA-wrapped and saved Base64-encoded under
     * FS_ENCRYPTED_KEY in FSPreferences; if rsaEncrypt throws, nothing is stored.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static String getOrCreateEncryptedKey(Context context){
        SharedPreferences prefs = context.getSharedPreferences("FSPreferences", 0);
        String ALIAS = "FS_ENCRYPTED_KEY";
        String ciphertext = prefs.getString(ALIAS, null);
        if (ciphertext == null) {
            // Create key
            byte[] key = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(key);
            byte[] ciphertextBytes = rsaEncrypt(key, context);
            ciphertext = Base64.encodeToString(ciphertextBytes, Base64.DEFAULT);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(ALIAS, ciphertext);
            // apply is asynchronous, but the in-memory value is visible at once, so a later call
            // in the same process reads this key instead of creating another.
            prefsEditor.apply();
        }
        return ciphertext;
    }

    /**
     * Generates the pair under FS_ENCRYPT the first time, with a self-signed certificate valid
     * from now for 30 years and serial BigInteger.TEN, then returns the stored entry.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static KeyStore.PrivateKeyEntry getOrCreateRsaKeyPair(Context context) {
        String ALIAS = "FS_ENCRYPT";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(ALIAS)
                        .setSubject(new X500Principal("CN=" + ALIAS))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);

                // generateKeyPair stores the pair in AndroidKeyStore itself, so its return value
                // is not needed.
                generator.generateKeyPair();
            }

            // The protection parameter is null because these keystore entries carry no password.
            return (KeyStore.PrivateKeyEntry)keyStore.getEntry(ALIAS, null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * GCM without padding and without user authentication. Disabling randomized encryption lets
     * callers supply their own IV.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static Key getOrCreateAesKey() {
        String ALIAS = "FS_ENCRYPT";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(ALIAS)) {
                SdkLog.log(1, "GENERATE SECRET KEY");
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(false)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                generator.generateKey();
            }
            // The key material stays inside AndroidKeyStore; getKey returns a handle that
            // Cipher.init accepts, not the raw bytes.
            return keyStore.getKey(ALIAS, null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Expects the ciphertext with its 16-byte GCM tag appended, matching the 128-bit tag length
     * given here; no IV is read from the input.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static String decryptAesGcm(byte[] bytes) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        Cipher cipherAes = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is a freshly allocated 12-byte array, so decryption succeeds only if the token
        // was encrypted with that same IV.
        byte[] initializationVector = new byte[12];
        cipherAes.init(Cipher.DECRYPT_MODE, getOrCreateAesKey(), new GCMParameterSpec(128, initializationVector));
        byte[] decryptedBytes = cipherAes.doFinal(bytes);
        return new String(decryptedBytes, "UTF-8");
    }

    // Rethrows any throwable without the compiler requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown unchanged, while the
        // compiler infers RuntimeException for T at call sites written as throw sneakyThrow(t) and
        // needs no throws clause.
        throw (T) t;
    }
}

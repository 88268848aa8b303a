/*
 * Holds a user's identifiers, auth token and database key, and converts them to and from one
 * space-separated string of five Base64 fields. The three identifiers are plain Base64 of their
 * text, while the token and key, themselves Base64 text, are decoded to bytes and passed through
 * KeyPairFactory encryption before being written. When encryption returns null for either value,
 * both are written as Base64 of their text instead, and deserialize switches to that form when
 * either decryption returns null. Accounts are immutable once built.
 */
package com.nortafen.sdk.residential.network.legacy.accounts;

import android.content.Context;
import android.util.Base64;

import com.nortafen.sdk.support.crypto.KeyPairFactory;

public class Account
{
    public static final int ACCOUNT_NULL = -2;
    public static final int NOT_VERIFIED_EMAIL = 0;
    public static final int NOT_VERIFIED_QUESTIONS = 1;
    public static final int NOT_VERIFIED_UNKNOWN = -1;
    public static final int VERIFIED = 3;

    private final String authId;
    private final String authToken;
    private final String unencryptedDatabaseKey;
    private final String userId;
    private final String username;

    public Account(String userId, String username, String authId, String authToken, String unencryptedDatabaseKey)
    {
        this.userId = userId;
        this.username = username;
        this.authId = authId;
        this.authToken = authToken;
        this.unencryptedDatabaseKey = unencryptedDatabaseKey;
    }

    private static String decodeFromBase64(String base64EncodedString)
    {
        // Bytes become text with the platform default charset, which is UTF-8 on Android;
        // encodeStringToBase64 uses the same charset in the other direction.
        return new String(decodeBytesFromBase64(base64EncodedString));
    }

    private static String encodeToBase64(byte[] bytes)
    {
        // NO_WRAP keeps the output on one line, and Base64 output never contains a space, so the
        // five fields joined by serialize split back apart on spaces.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decodeBytesFromBase64(String base64EncodedString)
    {
        return Base64.decode(base64EncodedString, Base64.NO_WRAP);
    }

    private static String encodeStringToBase64(String stringToEncode)
    {
        return encodeToBase64(stringToEncode.getBytes());
    }

    public static Account deserialize(Context context, String serializedAccount)
    {
        // Expects the five fields written by serialize; with fewer, reading the missing index
        // throws ArrayIndexOutOfBoundsException.
        String[] accountComponentStrings = serializedAccount.split(" ");
        String userId = decodeFromBase64(accountComponentStrings[0]);
        String username = decodeFromBase64(accountComponentStrings[1]);
        String authId = decodeFromBase64(accountComponentStrings[2]);

        String encryptedAuthTokenString = accountComponentStrings[3];
        String encryptedDatabaseKeyString = accountComponentStrings[4];

        byte[] encryptedAuthTokenBytes = decodeBytesFromBase64(encryptedAuthTokenString);
        byte[] encryptedDatabaseKeyBytes = decodeBytesFromBase64(encryptedDatabaseKeyString);
        byte[] authTokenBytes =
            KeyPairFactory.decrypt(context, encryptedAuthTokenBytes);
        byte[] databaseKeyBytes =
            KeyPairFactory.decrypt(context, encryptedDatabaseKeyBytes);

        String authToken = null;
        String databaseKey = null;

        // Both values must decrypt for the decrypted forms to be used; if either fails, both
        // fields are read as the Base64-of-text form that serialize writes in its own fallback.
        if (authTokenBytes != null && databaseKeyBytes != null)
        {
            // Decrypted bytes are re-encoded so the in-memory token and key stay Base64 text, the
            // form serialize later decodes.
            authToken = encodeToBase64(authTokenBytes);
            databaseKey = encodeToBase64(databaseKeyBytes);
        }
        else
        {
            authToken = decodeFromBase64(accountComponentStrings[3]);
            databaseKey = decodeFromBase64(accountComponentStrings[4]);
        }

        return new Account(userId, username, authId, authToken, databaseKey);
    }

    public static boolean hasValidKeyStore()
    {
        return KeyPairFactory.hasValidKeyStore();
    }

    public static String serialize(Context context, Account accountToSerialize)
    {
        String userId = encodeStringToBase64(accountToSerialize.userId);
        String username = encodeStringToBase64(accountToSerialize.username);
        String authId = encodeStringToBase64(accountToSerialize.authId);
        String authToken = accountToSerialize.authToken;
        String databaseKey =
            accountToSerialize.unencryptedDatabaseKey;


        // The token and key must be valid Base64 text: for example a token "AQID" becomes the
        // three bytes 1, 2, 3 before encryption.
        byte[] authTokenBytes = decodeBytesFromBase64(authToken);
        byte[] databaseKeyBytes = decodeBytesFromBase64(databaseKey);

        byte[] encryptedAuthTokenBytes =
            KeyPairFactory.encrypt(context, authTokenBytes);
        byte[] encryptedDatabaseKeyBytes =
            KeyPairFactory.encrypt(context, databaseKeyBytes);

        String base64EncodedEncryptedAuthToken;
        String base64EncodedEncryptedDatabaseKey;

        if (encryptedAuthTokenBytes != null && encryptedDatabaseKeyBytes != null)
        {
            base64EncodedEncryptedAuthToken = encodeToBase64(encryptedAuthTokenBytes);
            base64EncodedEncryptedDatabaseKey = encodeToBase64(encryptedDatabaseKeyBytes);
        }
        else
        {
            // The fallback encodes the Base64 text itself, so the stored field is Base64 applied
            // twice; deserialize removes one layer and gets the original text back.
            base64EncodedEncryptedAuthToken = encodeStringToBase64(authToken);
            base64EncodedEncryptedDatabaseKey = encodeStringToBase64(databaseKey);
        }

        return (userId + ' ' + username + ' ' + authId + ' ' + base64EncodedEncryptedAuthToken +
                ' ' + base64EncodedEncryptedDatabaseKey);
    }

    @Deprecated
    public static Account unsafeCreateAccount(String userId, String username, String authId, String authToken)
    {
        // A random 64-byte key encodes to 88 Base64 characters, 22 groups of four, including
        // padding.
        return new Account(userId, username, authId, authToken,
                           encodeToBase64(KeyPairFactory.randomBytes(64)));
    }

    public String getAuthId()
    {
        return authId;
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public String getUnencryptedDatabaseKey()
    {
        return unencryptedDatabaseKey;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getUsername()
    {
        return username;
    }
}

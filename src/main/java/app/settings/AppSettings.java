/*
 * Wraps two private SharedPreferences files, one for user settings and one for crash-report
 * settings, behind a process-wide instance. The static helpers reach it through getInstance, which
 * throws until instance has been assigned. The PIN and password are stored as Base64
 * AES/CBC/PKCS5Padding ciphertext. Their key and IV are created by the constructor and read back
 * lazily by getSecretKey and getIvSpec, which cache them in fields. The constructor must have run
 * at least once before anything is encrypted or decrypted.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppSettings {
    public final Context context;

    /**
     * Must be assigned before any static helper, getPincode or saveCredentials runs; otherwise
     * they throw UninitializedPropertyAccessException.
     */
    public static AppSettings instance;

    /**
     * Decoded from preferences on first use and then reused for the lifetime of this object.
     */
    private SecretKey secretKey;
    private IvParameterSpec ivSpec;

    public AppSettings(Context context) {
        this(context, null);
    }

    /**
     * The AES key (SECRET) and IV (IVS) that encrypt the PIN, the password and the local copies
     * are made here on the first start and kept from then on, so getSecretKey and getIvSpec find
     * them.
     */
    public AppSettings(Context context, DefaultConstructorMarker marker) {
        this.context = context;
        SharedPreferences userSettings = getUserSettings();
        SharedPreferences.Editor editor = userSettings.edit();
        try {
            // A key is generated only when none is stored, so values encrypted earlier stay
            // decryptable across restarts.
            if (userSettings.getString("SECRET", null) == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                editor.putString("SECRET", Base64.encodeToString(generator.generateKey().getEncoded(), 0));
            }
        } catch (Exception e) {
            // Checked failures such as an unavailable algorithm become unchecked, so construction
            // fails loudly.
            throw new RuntimeException(e);
        }
        if (userSettings.getString("IVS", null) == null) {
            // 16 bytes, matching the AES block size that CBC requires for its IV.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            editor.putString("IVS", Base64.encodeToString(iv, 0));
        }
        // apply updates the in-memory preferences at once, so getSecretKey and getIvSpec in the
        // same process see the new values even before the disk write finishes.
        editor.apply();
    }

    public static final AppSettings getInstance() {
        AppSettings appSettings = AppSettings.instance;
        if (appSettings != null) {
            return appSettings;
        }
        Intrinsics.throwUninitializedPropertyAccessException("instance");
        // Never reached, because the call above always throws; it lets the method end without a
        // return value.
        throw null;
    }

    /**
     * Encrypts the UTF-8 password with the stored key and IV, then saves the mail, the ciphertext
     * and the device id in one apply. The mail and device id are stored as given. A null password
     * fails inside the try and surfaces as RuntimeException.
     */
    public static final void saveCredentials(String userMail, String password, String deviceId) {
        String str;
        SharedPreferences userSettings = getInstance().getUserSettings();
        AppSettings appSettings = null;
        try {
            Charset charset = Charset.forName("utf-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
            byte[] bytes = password.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            AppSettings appSettings2 = instance;
            if (appSettings2 != null) {
                appSettings = appSettings2;
            }
            if (appSettings == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
            SecretKey secretKey = appSettings.getSecretKey();
            AppSettings appSettings3 = instance;
            if (appSettings3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
            IvParameterSpec ivSpec = appSettings3.getIvSpec();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKey, ivSpec);
            // PKCS5 padding rounds up to the next 16-byte block. For example, a 5-byte password
            // gives 16 bytes, which is 24 Base64 characters, and a 16-byte password gives 32
            // bytes.
            str = Base64.encodeToString(cipher.doFinal(bytes), 0);
            Intrinsics.checkNotNullExpressionValue(str, "{\n            val bytes \u2026Base64.DEFAULT)\n        }");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        userSettings.edit().putString("USERMAIL", userMail).putString("PASSWORD", str).putString("DEVICE_ID", deviceId).apply();
    }

    public static final void setPrimaryDomain(String primaryDomain) {
        getInstance().getUserSettings().edit().putString("PRIMARY_DOMAIN", primaryDomain).apply();
    }

    public final SharedPreferences getCrashReportPreferences() {
        // Mode 0 is Context.MODE_PRIVATE, and the file is separate from the user settings.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.fenrilix.clouddrive.Settings.CRASH_REPORTS", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026TS, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final String getAndroidId() {
        String string = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        Intrinsics.checkNotNullExpressionValue(string, "getString(\n            c\u2026cure.ANDROID_ID\n        )");
        return string;
    }

    public final int getImportFileTypes() {
        // Returns 0 when no value has been saved.
        return getUserSettings().getInt("IMPORT_FILE_TYPES", 0);
    }

    public final String getImportFolder() {
        return getUserSettings().getString("IMPORT_FOLDER", null);
    }

    public final IvParameterSpec getIvSpec() {
        IvParameterSpec ivParameterSpec = this.ivSpec;
        if (ivParameterSpec != null) {
            return ivParameterSpec;
        }
        // Relies on the constructor having stored IVS already.
        String string = getUserSettings().getString("IVS", null);
        IvParameterSpec ivParameterSpec2 = new IvParameterSpec(Base64.decode(string, 0));
        this.ivSpec = ivParameterSpec2;
        return ivParameterSpec2;
    }

    public final int getKeepDownloadedFiles() {
        // Returns 2 when no value has been saved.
        return getUserSettings().getInt("KEEP_DOWNLOADED_FILES", 2);
    }

    public final long getImportedTimestamp(int i) {
        // 1 selects the image timestamp and any other value selects the video one; both return 0
        // when unset.
        return getUserSettings().getLong(i == 1 ? "IMPORTED_IMAGE_TIMESTAMP" : "IMPORTED_VIDEO_TIMESTAMP", 0L);
    }

    public final String getPincode() {
        byte[] decode;
        AppSettings appSettings;
        String string = getUserSettings().getString("PINCODE", null);
        // A null or empty stored value is returned as is without decrypting. Otherwise the value
        // is Base64-decoded and decrypted, and any failure, such as corrupt data or a changed key,
        // becomes RuntimeException.
        if (!TextUtils.isEmpty(string)) {
            try {
                decode = Base64.decode(string, 0);
                appSettings = instance;
                if (appSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("instance");
                    throw null;
                }
                SecretKey secretKey = appSettings.getSecretKey();
                AppSettings appSettings2 = instance;
                if (appSettings2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("instance");
                    throw null;
                }
                IvParameterSpec ivSpec = appSettings2.getIvSpec();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE, using the same key and IV as encryption.
                cipher.init(2, secretKey, ivSpec);
                byte[] doFinal = cipher.doFinal(decode);
                Intrinsics.checkNotNullExpressionValue(doFinal, "cipher.doFinal(bytes)");
                Charset charset = Charset.forName("utf-8");
                Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
                return new String(doFinal, charset);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return string;
    }

    public final String getPrimaryDomain() {
        return getUserSettings().getString("PRIMARY_DOMAIN", null);
    }

    public final SecretKey getSecretKey() {
        SecretKey secretKey = this.secretKey;
        if (secretKey != null) {
            return secretKey;
        }
        // With no stored SECRET this returns null and caches nothing, so a later call reads the
        // preferences again.
        String string = getUserSettings().getString("SECRET", null);
        if (string != null) {
            byte[] decode = Base64.decode(string, 0);
            this.secretKey = new SecretKeySpec(decode, 0, decode.length, "AES");
        }
        return this.secretKey;
    }

    public final String getUserMail() {
        return getUserSettings().getString("USERMAIL", null);
    }

    public final String getUserProfilePicture() {
        return getUserSettings().getString("USER_PROFILE_PICTURE", null);
    }

    public final SharedPreferences getUserSettings() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.fenrilix.clouddrive.Settings.USER_SETTINGS", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026GS, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final boolean isPinEnabled() {
        boolean pinActive = getUserSettings().getBoolean("PIN_IS_ACTIVE", false);
        // True only when the flag is set and a PIN is stored. For example, a flag of true with an
        // empty PINCODE gives false.
        return !pinActive ? pinActive : !TextUtils.isEmpty(getUserSettings().getString("PINCODE", null));
    }

    public final boolean hasPassword() {
        // Checks only that an encrypted password string exists; it is not decrypted.
        return !TextUtils.isEmpty(getUserSettings().getString("PASSWORD", null));
    }

    public final void clearPassword() {
        getUserSettings().edit().remove("PASSWORD").apply();
    }

    public final void setCrashReportingEnabled(boolean enabled) {
        getCrashReportPreferences().edit().putBoolean("IS_CRASH_REPORTING_ENABLED", enabled).apply();
    }

    public final void setImportFolder(String importFolder) {
        SharedPreferences.Editor editor = getUserSettings().edit();
        Intrinsics.checkNotNullExpressionValue(editor, "userSettings.edit()");
        // A null or empty folder removes the key, so getImportFolder returns null afterwards.
        if (TextUtils.isEmpty(importFolder)) {
            editor.remove("IMPORT_FOLDER");
        } else {
            editor.putString("IMPORT_FOLDER", importFolder);
        }
        editor.apply();
    }
}

/*
 * Checks that the settings' encryption key and IV are created once and reused by a second
 * instance, and that values stored with them decrypt back.
 */
package app.settings;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppSettingsTest extends AppTestCase {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keyAndIvAreMadeOnceAndKept() {
        SharedPreferences prefs = AppSettings.instance.getUserSettings();
        String secret = prefs.getString("SECRET", null);
        String iv = prefs.getString("IVS", null);

        // A second instance on the same context must find SECRET and IVS already stored and keep
        // them. It holds a 32-byte key and a 16-byte IV.
        AppSettings again = new AppSettings(context);

        assertEquals(secret, again.getUserSettings().getString("SECRET", null));
        assertEquals(iv, again.getUserSettings().getString("IVS", null));
        assertEquals(32, again.getSecretKey().getEncoded().length);
        assertEquals(16, again.getIvSpec().getIV().length);
    }

    @Test
    public void storedSecretsDecryptWithTheSameKey() {
        AppSettings.saveCredentials("ann@example.com", "2468", "device-1");
        SharedPreferences prefs = AppSettings.instance.getUserSettings();
        String cipherText = prefs.getString("PASSWORD", null);
        assertNotEquals("2468", cipherText);
        assertFalse(AppSettings.instance.isPinEnabled());

        // The PASSWORD cipher text is copied into PINCODE. Both fields use the same key and IV, so
        // getPincode must decrypt it back to 2468. apply updates the in-memory preferences at
        // once, so the reads that follow see the change.
        prefs.edit().putString("PINCODE", cipherText).putBoolean("PIN_IS_ACTIVE", true).apply();

        assertTrue(AppSettings.instance.isPinEnabled());
        assertEquals("2468", AppSettings.instance.getPincode());
        assertEquals("ann@example.com", AppSettings.instance.getUserMail());
        assertTrue(AppSettings.instance.hasPassword());
        AppSettings.instance.clearPassword();
        assertFalse(AppSettings.instance.hasPassword());
    }
}

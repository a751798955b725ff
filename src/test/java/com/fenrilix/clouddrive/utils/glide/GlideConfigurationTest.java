/*
 * Reads the decode format of the Glide instance built for the app and expects PREFER_ARGB_8888.
 */
package com.fenrilix.clouddrive.utils.glide;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.fenrilix.clouddrive.AppTestCase;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** Glide finds the app's module through the manifest's meta-data and decodes in ARGB_8888. */
public class GlideConfigurationTest extends AppTestCase {

    @Test
    public void glideTakesTheModuleDeclaredInTheManifest() throws Exception {
        Glide glide = Glide.get(app);
        // decodeFormat is a private field of Glide and is read by reflection; if the field is
        // renamed, getDeclaredField throws and the test fails.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}

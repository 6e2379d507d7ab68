package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lcfld.vision410w.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PrivacyTest {
    @Test
    public void showsAssetPageUnderTitleAndLeftButtonCloses() throws Exception {
        ActivityPrivacy act = Robolectric.buildActivity(ActivityPrivacy.class).setup().get();
        assertEquals("file:///android_asset/" + act.getString(R.string.PrivacyHttp), shadowOf(act.webView).getLastLoadedUrl());
        assertEquals(act.getString(R.string.PrivacyText), act.topView.titleText.getText().toString());
        StartApp.save(act, "privacy");
        act.topView.getLeftButton().performClick();
        assertTrue(act.isFinishing());
    }
}

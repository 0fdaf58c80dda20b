/*
 * Starts the app through PageBridge and checks that the web view loaded START_URL with the audio
 * and ZMQPlugin plugins registered under those names. It also checks that each compiled R id
 * equals the id that the packaged resources resolve for the same name and type.
 */
package com.app.medical2760.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import cordova.plugin.audio.audio;
import cordova.plugin.zmq.ZMQPlugin;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheConfiguredPageWithBothPluginsRegistered() {
        PageBridge page = new PageBridge();

        assertEquals(PageBridge.START_URL, shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.pluginManager().getPlugin("audio") instanceof audio);
        assertTrue(page.pluginManager().getPlugin("ZMQPlugin") instanceof ZMQPlugin);
    }

    @Test
    public void handWrittenIdsMatchThePackedResources() {
        Resources res = new PageBridge().activity.getResources();
        String pkg = "com.app.medical2760.cn";
        // getIdentifier gives 0 for a name that is not packaged, so a missing resource fails here
        // as well.
        assertEquals(R.drawable.icon, res.getIdentifier("icon", "drawable", pkg));
        assertEquals(R.drawable.screen, res.getIdentifier("screen", "drawable", pkg));
        assertEquals(R.xml.config, res.getIdentifier("config", "xml", pkg));
        assertEquals(R.string.activity_name, res.getIdentifier("activity_name", "string", pkg));
        assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", pkg));
        assertEquals(R.string.launcher_name, res.getIdentifier("launcher_name", "string", pkg));
    }
}

/*
 * Builds screens under Robolectric and checks what they show. The web screen takes its title and
 * address from the intent extras "web_title" and "web_url", shows the title in its header and
 * loads the address into its WebView. The about screen shows the app name and a fixed version
 * line.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltalia.wisdomclean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void showsTitleAndLoadsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("web_title", "用户协议").putExtra("web_url", "http://127.0.0.1/h5/register.html");
        // setup() drives the activity through create, start and resume, so the page load has
        // already been requested when the assertions run.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://127.0.0.1/h5/register.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.tv_about_name)).getText().toString());
        assertEquals("版本号：V1.0.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }
}

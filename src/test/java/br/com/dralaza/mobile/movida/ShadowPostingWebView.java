/*
 * Robolectric shadow that keeps the arguments of the latest WebView.postUrl call in public fields
 * for tests to read.
 */
package br.com.dralaza.mobile.movida;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records postUrl, which Robolectric's ShadowWebView leaves out. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        // Decodes with the platform default charset, and a null postData throws.
        lastPostData = new String(postData);
    }
}

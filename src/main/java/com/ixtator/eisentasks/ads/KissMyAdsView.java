package com.ixtator.eisentasks.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.ixtator.eisentasks.billing.SubscriptionManager;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class KissMyAdsView extends WebView {

    private static final String URLPATTERN = "http://tracking.kissmyads.com/aff_ad?campaign_id=<campaign_id>&aff_id=<aff_id>&format=iframe";

    @Inject
    private SubscriptionManager subManager;

    private WebViewClient mWebViewClient = new WebViewClient() {
        // Set by a load error and cleared when that load finishes, so a later clean load shows
        // the view again.
        boolean errorOccured = false;

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String urlNewString) {
            if (urlNewString != null && urlNewString.startsWith("market://")) {
                view.getContext()
                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            errorOccured = true;
            Ln.w("Error " + errorCode + " occured while loading ads: " + description);
            // Hiding on error keeps a failed ad from taking space, and the error flag makes
            // onPageFinished skip showing it.
            view.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!errorOccured) {
                view.setVisibility(View.VISIBLE);
            }
            errorOccured = false;
        }
    };

    public KissMyAdsView(Context context) {
        super(context);
        init();
    }

    public KissMyAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KissMyAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public KissMyAdsView(Context context, AttributeSet attrs, int defStyleAttr,
                         boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init();
    }

    private void init() {
        RoboGuice.getInjector(getContext()).injectMembers(this);
    }

    public void loadAd() {
        // Starts hidden so nothing appears until the page finishes. For any state other than FREE
        // no URL is loaded, so the view stays GONE.
        setVisibility(View.GONE);
        if (subManager.getState() == SubscriptionManager.SubscriptionState.FREE) {
            loadAd(KissMyAdsConst.campaignId, KissMyAdsConst.affiliatesId, KissMyAdsConst.defaultWidth, KissMyAdsConst.defaultHeight);
        }
    }

    public void loadAd(int campaignId, int affId,
                       int width, int height) {
        // Converts dp to pixels: at density 2.0 the default 300x50 becomes 600x100.
        float scale = getResources().getDisplayMetrics().density;

        // Layout params must already exist, for example from inflation into a parent, since their
        // fields are written directly.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = (int) (width * scale);
        lp.height = (int) (height * scale);
        setLayoutParams(lp);
        // The client is set on every call, before loadUrl, so its error and visibility handling
        // covers this load.
        setWebViewClient(mWebViewClient);

        String url = URLPATTERN;
        // With the defaults this gives campaign_id=470 and aff_id=3200 in the query.
        url = url.replace("<campaign_id>", "" + campaignId);
        url = url.replace("<aff_id>", "" + affId);
        Ln.i("KissMyAdsView: Loading "+url);
        loadUrl(url);
    }
}

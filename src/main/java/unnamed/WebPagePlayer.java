/*
 * Each task makes a WebView with JavaScript, DOM storage and gesture-free media playback enabled,
 * loads the resolved url and shows the view in the region. When refreshSeconds is positive, a
 * self-rescheduling runnable reloads the page at that interval. release cancels the pending reload
 * and removes the view.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.player.website.WebPagePlayerDescriptor;

/** Shows a web page (the descriptor's url, or a layout's own page), reloading it every refreshSeconds. */
public class WebPagePlayer extends PlayerBase {

    public WebPagePlayer(WebPagePlayerDescriptor descriptor, MediaContent media) {
        super(descriptor, media);
    }

    public String getUrl() {
        // The descriptor's url gets its {name} placeholders filled from the media's variables.
        return UrlResolver.resolve(((WebPagePlayerDescriptor) getDescriptor()).getUrl(), getMedia().getVariables());
    }

    @Override
    public TaskBase createTask(TaskBase.PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int id) {
        WebPagePlayerDescriptor settings = (WebPagePlayerDescriptor) getDescriptor();
        return new TaskBase(this, listener, activity, region, id) {
            private WebView view;
            private final Runnable reload = new Runnable() {
                @Override
                public void run() {
                    WebView current = view;
                    // Rescheduling stops once the view is released or the task has finished.
                    if (current != null && !isFinished()) {
                        current.reload();
                        current.postDelayed(this, settings.getRefreshSeconds() * 1000L);
                    }
                }
            };

            @Override
            public void startPlayback() {
                view = new WebView(activity);
                view.setId(region.nextSecondViewId());
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setDomStorageEnabled(true);
                // Media in the page may start without a tap.
                view.getSettings().setMediaPlaybackRequiresUserGesture(false);
                // A plain WebViewClient keeps link navigation inside this view instead of handing
                // it to another app.
                view.setWebViewClient(new WebViewClient());
                view.loadUrl(getUrl());
                showInRegion(view);
                // A refresh of zero or less means the page is loaded once.
                if (settings.getRefreshSeconds() > 0) {
                    view.postDelayed(reload, settings.getRefreshSeconds() * 1000L);
                }
            }

            @Override
            public void release(boolean animate) {
                super.release(animate);
                WebView current = view;
                view = null;
                if (current != null) {
                    // The pending reload is removed before the view leaves the region.
                    current.removeCallbacks(reload);
                    removeFromRegion(current, animate);
                }
            }
        };
    }
}

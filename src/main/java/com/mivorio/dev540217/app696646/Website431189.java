/*
 * An activity that shows web content in a WebView. The page comes from a bundled asset named by an
 * intent extra, from saved WebView state, or else from a default URL string resource. PageClient
 * decides for each navigation whether to hand the URL to another app or load it in place, and it
 * drives the refresh menu item through the loading flag. ChromeClient answers geolocation prompts,
 * keeping the WebView callback and origin in geoCallback and geoOrigin until the rationale dialog
 * or onRequestPermissionsResult resolves them. The lifecycle methods pass pause and resume to the
 * WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev540217.app696646;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website431189 extends MivorioActivity {
	/**
	 * Static, so every instance shares one helper; isParentReachable is its only use here.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
	
	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * -1 marks the value as unset; onCreate fills it from ColorUtils.getColor only in that case.
	 */
	int navigationId = -1;
	private int unusedIndex = -1;

	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
	 * menu created during a load still shows the refresh animation.
	 */
	private boolean loading = false;
	
	// True if location data should be available
	private boolean geolocationEnabled = false;

	// True if zoom controls should be enabled
	private boolean zoomEnabled = true;

	/**
	 * A pending geolocation prompt is kept in these two fields until the permission outcome is
	 * known; onRequestPermissionsResult sets both back to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * The request code lets onRequestPermissionsResult tell this location request apart from
	 * requests that the superclass handles.
	 */
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it, so a missing method or a
	 * failing call is ignored rather than crashing the lifecycle callback.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) { }
		}
	}
	
	private final class ChromeClient extends WebChromeClient {
		/**
		 * For example, an estimated size of 1,000,000 bytes yields a quota of 2,000,000 bytes.
		 */
		@Override
		public final void onExceededDatabaseQuota(
				String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// With geolocation turned off the origin is denied without asking, and the false
				// third argument means WebView does not remember the answer.
				callback.invoke(origin, false, false);
				return;
			}
			
			int permissionCheck = ContextCompat.checkSelfPermission(
					Website431189.this, Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				// Permission previously granted
				callback.invoke(origin, true, false);
                return;
			} 
			
			// Permission not previously granted.
			// Store a callback to use after we obtain permission (or fail)
			geoCallback = callback;
			geoOrigin = origin;
			
			// This is true when the user has already denied the permission without blocking
			// further requests, so an explanation dialog is shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website431189.this,
	                Manifest.permission.ACCESS_FINE_LOCATION)) {
				final String msg = getString(R.string.location_permission_request);
				// OK asks the system again and lets onRequestPermissionsResult answer the stored
				// callback, while Cancel denies the origin right away.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Show Android permission request again

					       ActivityCompat.requestPermissions(Website431189.this,
		                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						}
					}
				};
				
				//noinspection Convert2Lambda
				AlertDialog.Builder build = new AlertDialog.Builder(Website431189.this)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Dismissing the dialog with back or an outside tap also denies, so the
						// page is never left waiting for an answer.
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					});
				build
					.create().show();
                return;
			}

			// Send request for permission (first time request)
			ActivityCompat.requestPermissions(Website431189.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
	}
	
	/**
	 * lastUrl records the last URL loaded or handed off, so that a navigation to about:blank can
	 * reload that page instead.
	 */
	private final class PageClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
			if (url != null && !url.equals("")) {

				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();

				// LinkUtils gets the first chance at a URL; if it claims the URL but handle
				// returns false, the scheme checks below still run.
				if (LinkUtils.canHandle(url) &&
						LinkUtils.handle(Website431189.this, url))
					return true;
				
				if (scheme != null) {
					// ACTION_DIAL only opens the dialer with the number filled in; if no app can
					// take it, a toast is shown, and true is still returned so the WebView never
					// tries to load the tel: URL.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ignored) {
							Toast.makeText(getApplicationContext(),
									R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}

					// When no app can view a mailto, geo or market link, the URL is loaded in the
					// WebView instead.
					if (scheme.equals("mailto")
							|| scheme.equals("geo")
							|| scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ignored) {
							webview.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}

					if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ignored) {
							webview.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			// A non-asset URL is first offered to LinkUtils.openUrl; an asset URL, a missing
			// activity or any other exception falls back to loading the URL in place.
			if (openExternally) {
				try {
					// Don't open assets externally
					if (!URLUtil.isAssetUrl(url)) {
						try {
							LinkUtils.openUrl(webview.getContext(), url);
							lastUrl = url;
							return true;
						} catch (ActivityNotFoundException ignored) { }
					}

					webview.loadUrl(url);
					lastUrl = url;
					return true;
				} catch (Exception ignored) {
					webview.loadUrl(url);
					lastUrl = url;
					return true;
				}
			} else if (url.equals("file:///android_asset/webkit/")) {
				return false;
			} else if (!url.equals("about:blank")) {
				webview.loadUrl(url);
				lastUrl = url;
			} else {
				webview.loadUrl(lastUrl);
			}
			// The loads above are issued by hand, so true tells the WebView not to load the URL a
			// second time.
			return true;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView webview, String url) {
			// Clearing the flag and collapsing the refresh item stops the animation, and sync
			// writes the page's cookies to storage.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView webview, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description,
		                                  String failingUrl) {
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
	
	/**
	 * Before the menu exists refreshItem is null and nothing happens; onCreateOptionsMenu catches
	 * up by checking loading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website431189_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared helper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@android.annotation.SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (navigationId == -1) 
			navigationId = ColorUtils.getColor(this);
		setToolbarTitle(R.string.Website431189_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any URL is loaded, so even the first page goes through
		// their callbacks.
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

	    webView.getSettings().setLightTouchEnabled(true);
	    
	    webView.getSettings().setDatabaseEnabled(true);
	    // Web SQL databases are stored under the app's own data directory, a path built from the
	    // package name.
	    webView.getSettings().setDatabasePath(
	    		"/data/data/" + this.getPackageName() + "/databases/");

	    webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed mode in supporting versions
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
	    	webView.getSettings().setPluginState(
	    			WebSettings.PluginState.ON);
	    }

    	// Support for zoom controls & gestures
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	// The on-screen zoom buttons stay hidden, while pinch zoom still follows zoomEnabled.
    	webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that can view the URL with its MIME type; if none exists,
		// the URL is opened through LinkUtils.
		webView.setDownloadListener(new DownloadListener() {
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype,
									long contentLength) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimetype);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
				LinkUtils.openUrl(webView.getContext(), url);
			}
		}
		});

		String pageName = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev540217.app696646.NAVIGATION_PAGE");
		}
		
		if (pageName != null && !pageName.equals("")) {
			String url = "file:///android_asset/" + 
					"Website431189" + pageName;
		    webView.loadUrl(url);
		} else {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Website431189_webview_content));

		}
		// The banner is placed in the content ad container of the layout, at the CONTENT
		// placement.
		AdManager.showBanner(this, (LinearLayout) 
				findViewById(R.id.contentAdLayout), 
				AdSettings.Placement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The refresh item is kept so that the page callbacks can expand and collapse it later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView's history, and only when there is no page to go
		// back to does the activity's default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		
		// Refresh reloads the current page and counts as handled; any other item goes to the
		// superclass.
		case R.id.refresh:			
			if (webView != null)
				webView.reload();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
				if (geoCallback != null && geoOrigin != null) {
					// An empty result array, as when a request is interrupted, counts as a denial.
					boolean granted = grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED;
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			// If no prompt is pending, the break above is skipped and control falls through to the
			// superclass.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This mirrors onPause: the WebView is resumed and cookie syncing starts again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's history is saved into the bundle, and onCreate restores it when no page
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// onCreate looks up webView1 and contentAdLayout in this layout.
		setContentView(R.layout.webview_main);
	}
}

package com.mivorio.dev540217.app696646;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. The app is built for Google Play, so neither the Amazon store nor an alternate
 * store is in use.
 */
public final class LinkUtils {
	private LinkUtils() {
	}

	public static boolean isAmazonMarket() {
		return false;
	}

	/** Returns the Amazon app id for the link, or "" when there is none. */
	public static String getAmazonAppId(String link) {
		return "";
	}

	public static boolean isAlternateMarket() {
		return false;
	}

	/** Returns the alternate store's link, or null when there is none. */
	public static String getAlternateMarketLink(Context context, String link) {
		return null;
	}

	/**
	 * Opens primaryUri; when no activity handles it, opens fallbackUrl instead. A toast tells
	 * the user when neither can be opened.
	 */
	public static void openLink(Context context, String primaryUri, String fallbackUrl) {
		try {
			context.startActivity(viewIntent(context, primaryUri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, fallbackUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Outside an activity a new task is needed to start one.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/** True for a link this app routes itself; it has none, so the page's own routing runs. */
	public static boolean canHandle(String url) {
		return false;
	}

	/** Routes a link that canHandle accepts; there is none. */
	public static boolean handle(Activity activity, String url) {
		return false;
	}

	/** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
	public static void openUrl(Context context, String url) {
		context.startActivity(viewIntent(context, url));
	}
}

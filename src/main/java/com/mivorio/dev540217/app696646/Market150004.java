/*
 * Opens the store page named by a string resource, picking the Amazon scheme, an alternate market
 * link, or Google Play, and passing LinkUtils.openLink an app URI and a web fallback.
 */
package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.widget.Toast;

public class Market150004 {
	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market150004_sublink);
		
		if(LinkUtils.isAmazonMarket()) {
			String amazonAppId = LinkUtils.getAmazonAppId(link);
			// An empty app id shows a toast instead of opening anything.
			if (amazonAppId.length() > 0) {
				LinkUtils.openLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (LinkUtils.isAlternateMarket()) {
			String marketLink = LinkUtils.getAlternateMarketLink(context, link);
			if (marketLink != null && !marketLink.equals("")) {
				LinkUtils.openLink(context, marketLink, marketLink);
			}
		}
		else {
			String webLink;
			String googleLink = link;
			
			if (googleLink.startsWith("details?") || googleLink.startsWith("developer?")) {
				webLink = "http://play.google.com/store/apps/" + googleLink;
				googleLink = "market://" + googleLink;
			}
			else if (googleLink.startsWith("dev?")) {
				webLink = "https://play.google.com/store/apps/" + googleLink;
				googleLink = "market://" + googleLink;
			}
			else {
				googleLink = "market://" + link;
				webLink = "http://play.google.com/store/" + link;
			}

			LinkUtils.openLink(context, googleLink, webLink);
		}
	}
}

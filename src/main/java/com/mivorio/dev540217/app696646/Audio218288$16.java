/*
 * Callback that hands a loaded TrackMetadata, with the AudioItem captured at creation, to the
 * outer activity's showTrackInfo.
 */
package com.mivorio.dev540217.app696646;

final class Audio218288$16 implements AudioLoader.ResultListener
{
	Audio218288$16( Audio218288 activity, AudioItem item )
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void onResult( TrackMetadata result )
	{
		outer.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError( String text, int code )
	{
		// Only codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		switch (code)
		{
			case -3:
			case -1:
				this.outer.lastBadHtml = text;
		}
	}

	final Audio218288 outer;
	final AudioItem val$item;
}

/*
 * Listener for a metadata lookup on one audio item. A result goes to showTrackInfo with that item,
 * and an error stores the failing url in lastBadHtml, only for status codes -3 and -1.
 */
package com.mivorio.dev540217.app696646;

// Referenced classes of package com.mivorio.dev540217.app696646:
//            Audio218325, AudioLoader, AudioItem, TrackMetadata

final class Audio218325$16
	implements AudioLoader.ResultListener
{
	final Audio218325 this$0;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata result)
	{
		this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status)
	{
		switch (status)
		{
		case -3:
		case -1:
			this$0.lastBadHtml = url;
			break;

		default:
			break;
		}
	}

	Audio218325$16(Audio218325 audio218325, AudioItem audioitem)
	{
		this$0 = audio218325;
		item = audioitem;
	}
}

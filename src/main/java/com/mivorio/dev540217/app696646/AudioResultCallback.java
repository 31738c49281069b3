/*
 * Passes AudioLoader results for one AudioItem back to its Audio218281 owner: a result is shown as
 * track info for that item, and some errors store their description on the owner.
 */
package com.mivorio.dev540217.app696646;

/**
 * Forwards AudioLoader results for one AudioItem to its owner.
 */
final class AudioResultCallback
	implements AudioLoader.ResultListener
{
	final Audio218281 owner;
	final AudioItem item;
	
	//========================================================================
	AudioResultCallback(Audio218281 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//========================================================================
	@Override
	public final void onError(String description, final int status)
	{
		// Only statuses -3 and -1 store the description in owner.lastBadHtml; any other status is
		// ignored.
		switch (status)
		{
		case -3:
			owner.lastBadHtml = description;
			break;

		case -1:
			owner.lastBadHtml = description;
			break;

		}
	}

	@Override
	public final void onResult(final TrackMetadata result)
	{
		owner.showTrackInfo(item, result);
	}
	
	//========================================================================
}

/*
 * Passes one AudioItem's metadata load result to its Audio218292 owner for display, and on error
 * codes -3 or -1 stores the returned text in the owner's lastBadHtml.
 */
package com.mivorio.dev540217.app696646;

final class Audio218292$16 implements AudioLoader.ResultListener
{

	@Override
	public final void onResult(TrackMetadata loadresult)
	{
		owner.showTrackInfo(audioItem, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		default:
			break;
		}
	}

	Audio218292$16(Audio218292 audio218292, AudioItem audioitem)
	{
		owner = audio218292;
		audioItem = audioitem;
	}

	final Audio218292 owner;
	final AudioItem audioItem;
}

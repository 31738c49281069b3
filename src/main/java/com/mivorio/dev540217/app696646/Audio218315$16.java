/*
 * Callback given to AudioLoader for one AudioItem: a metadata result goes on to
 * outer.showTrackInfo, while errors -1 and -3 store their message in outer.statusMessage.
 */
package com.mivorio.dev540217.app696646;

final class Audio218315$16
    implements AudioLoader.ResultListener
{

    Audio218315$16(Audio218315 audio218315, AudioItem audioitem)
    {
        super();
        outer = audio218315;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata loadresult)
    {
        outer.showTrackInfo(audioItem, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        // Any other error code is ignored.
        default:
            return;

        case -1: 
        case -3: 
            outer.statusMessage = s;
            break;
        }
    }

    final Audio218315 outer;
    final AudioItem audioItem;
}

/*
 * Coordinates MIDP media players so that at most one sound plays at a time, tracked in
 * playingSound, with one more optionally held prefetched in pendingSound for reuse. Each
 * SoundPlayer gets its Player lazily through loadSound when its player field is null, and a failed
 * prefetch or start closes and nulls that player. fetchSound prepares a sound, playSound starts a
 * one-shot only when nothing is playing, and playAmbient interrupts whatever is playing to start a
 * loop marked by ambient. stopSound and stopAmbient each stop only their own kind of sound.
 * playerUpdate, registered as listener on each started player, either restarts the loop or parks a
 * finished one-shot as pending.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
    /**
     * While this is non-null, fetchSound and playSound do nothing.
     */
    private SoundPlayer playingSound;
    /**
     * At most one prefetched sound is kept here; a different sound replacing it has its player
     * closed first.
     */
    private SoundPlayer pendingSound;
    /**
     * Set only after an ambient sound has started. While it is true, stopSound leaves the sound
     * alone and playerUpdate restarts it instead of parking it.
     */
    public boolean ambient;

    public final void fetchSound(SoundPlayer snd)
    {
        // Does nothing while a sound is playing or when snd is null.
        if(playingSound == null && snd != null)
        {
            // Closing a different pending player keeps only one prefetched player alive at a time.
            if(pendingSound != null && pendingSound != snd)
            {
                pendingSound.player.close();
                pendingSound.player = null;
                pendingSound = null;
            }
            if(snd.player == null)
            {
                if(SWRCApp.debugLog)
                    System.err.println((new StringBuffer()).append("fetchSound (").append(snd.length).append(") to load").toString());
                snd.loadSound(snd.length);
            }
            if(snd.player !=null)
                try
                {
                    // Prefetch acquires the player's resources now, so a later start in playSound
                    // or playAmbient has less to do.
                    snd.player.prefetch();
                    pendingSound = snd;
                    return;
                }
                catch(Exception e)
                {
                    if(SWRCApp.debugLog)
                    {
                        System.err.println((new StringBuffer()).append("fetchSound (").append(snd.length).append(") exception").toString());
                        e.printStackTrace();
                    }
                    if(snd.player !=null)
                        snd.player.close();
                    snd.player = null;
                    return;
                }

        }
    }

    public final boolean vibrate(int durationMs)
    {
        // Vibration runs only when SWRCApp.skipIntro is set; the return value tells the caller
        // whether it was requested.
        if(SWRCApp.skipIntro)
        {
            VibrationHelper.vibrate(50, durationMs);
            return true;
        } else
        {
            return false;
        }
    }

    public final void playSound(SoundPlayer snd)
    {
        if(playingSound == null && snd != null)
        {
            // Set before loading so the slot is claimed; the failure path clears it again so a
            // later call can play.
            playingSound = snd;
            if(pendingSound != null)
            {
                // A pending player for this same sound is reused as it is, already prefetched; any
                // other pending player is closed.
                if(pendingSound != snd)
                {
                    pendingSound.player.close();
                    pendingSound.player = null;
                }
                pendingSound = null;
            }
            if(playingSound.player == null)
            {
                if(SWRCApp.debugLog)
                    System.err.println((new StringBuffer()).append("playSound (").append(playingSound.length).append(") to load").toString());
                playingSound.loadSound(playingSound.length);
            }
            if(playingSound.player != null)
                try
                {
                    if(SWRCApp.debugLog)
                        System.err.println((new StringBuffer()).append("playSound (").append(playingSound.length).append(") starting").toString());
                    // The listener is added on each start so that playerUpdate hears when this
                    // player reaches the end of its media.
                    playingSound.player.addPlayerListener(this);
                    playingSound.player.start();
                    if(SWRCApp.debugLog)
                        System.err.println((new StringBuffer()).append("playSound (").append(playingSound.length).append(") started").toString());
                    return;
                }
                catch(Exception e)
                {
                    if(SWRCApp.debugLog)
                    {
                        System.err.println((new StringBuffer()).append("playSound (").append(playingSound.length).append(") exception").toString());
                        e.printStackTrace();
                    }
                    if(playingSound.player != null)
                    {
                        playingSound.player.close();
                        playingSound.player = null;
                    }
                    playingSound = null;
                    return;
                }

        }
    }

    public final void stopSound()
    {
        if(playingSound != null && !ambient)
        {
            try
            {
                playingSound.player.stop();
                // A player that stopped in PREFETCHED is kept as pending for reuse. pendingSound is
                // null here, so no earlier player is overwritten.
                if(playingSound.player.getState() == Player.PREFETCHED)
                    pendingSound = playingSound;
            }
            catch(Exception e)
            {
                if(SWRCApp.debugLog)
                {
                    System.err.println((new StringBuffer()).append("stopSound (").append(playingSound.length).append(") exception").toString());
                    e.printStackTrace();
                }
            }
            playingSound = null;
        }
    }

    public final void playAmbient(SoundPlayer snd)
    {
        if(snd != null)
        {
            // Unlike playSound, an ambient request interrupts any other current sound, one-shot or
            // ambient. Example: with A playing, playAmbient(B) stops A and parks it as pending.
            // The block below then finds that pending A differs from B and closes A's player, so
            // the interrupted sound is released.
            if(playingSound != null && snd != playingSound)
            {
                try
                {
                    playingSound.player.stop();
                    if(playingSound.player.getState() == Player.PREFETCHED)
                        pendingSound = playingSound;
                }
                catch(Exception e)
                {
                    if(SWRCApp.debugLog)
                    {
                        System.err.println((new StringBuffer()).append("playAmbient interrupt (").append(playingSound.length).append(") exception").toString());
                        e.printStackTrace();
                    }
                }
                playingSound = null;
            }
            playingSound = snd;
            if(pendingSound != null)
            {
                if(snd != pendingSound)
                {
                    pendingSound.player.close();
                    pendingSound.player = null;
                }
                pendingSound = null;
            }
            if(playingSound.player == null)
            {
                if(SWRCApp.debugLog)
                    System.err.println((new StringBuffer()).append("playAmbient (").append(playingSound.length).append(") to load").toString());
                
                playingSound.loadSound(playingSound.length);
            }
            if(playingSound.player !=null)
                try
                {
                    playingSound.player.addPlayerListener(this);
                    playingSound.player.start();
                    // The flag turns true only once start succeeds, so a failed start leaves it
                    // false.
                    ambient = true;
                    return;
                }
                catch(Exception e)
                {
                    if(SWRCApp.debugLog)
                    {
                        System.err.println((new StringBuffer()).append("playAmbient (").append(playingSound.length).append(") exception").toString());
                        e.printStackTrace();
                    }
                    if(playingSound.player !=null)
                    {
                        playingSound.player.close();
                        playingSound.player = null;
                    }
                    playingSound = null;
                    ambient = false;
                    return;
                }
        }
    }

    public final void stopAmbient()
    {
        // One-shot sounds are ignored here, and the flag is cleared even when nothing was playing.
        if(playingSound != null && ambient)
        {
            try
            {
                playingSound.player.stop();
                if(playingSound.player.getState() == Player.PREFETCHED)
                    pendingSound = playingSound;
            }
            catch(Exception e)
            {
                if(SWRCApp.debugLog)
                {
                    System.err.println((new StringBuffer()).append("stopAmbient (").append(playingSound.length).append(") exception").toString());
                    e.printStackTrace();
                }
            }
            playingSound = null;
        }
        ambient = false;
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        // Only end-of-media events are acted on; all other player events are ignored.
        if(event == "endOfMedia")
            if(playingSound != null && playingSound.player == player)
            {
                if(ambient)
                {
                    // ambient sounds loop by restarting at the end
                    try
                    {
                        player.start();
                    }
                    catch(Exception e)
                    {
                        if(SWRCApp.debugLog)
                        {
                            System.err.println((new StringBuffer()).append("playerUpdate ambient (").append(playingSound.length).append(") exception").toString());
                            e.printStackTrace();
                        }
                        // A failed restart drops the ambient state so that new sounds can be
                        // started.
                        playingSound = null;
                        ambient = false;
                    }
                    return;
                }
                try
                {
                    // A finished one-shot is returned to the prefetched state and kept as pending,
                    // so replaying the same sound skips loading. playingSound is cleared either
                    // way so that playSound accepts the next sound.
                    player.stop();
                    player.prefetch();
                    pendingSound = playingSound;
                }
                catch(Exception e)
                {
                    if(SWRCApp.debugLog)
                    {
                        System.err.println((new StringBuffer()).append("playerUpdate non-ambient (").append(playingSound.length).append(") exception").toString());
                        e.printStackTrace();
                    }
                }
                playingSound = null;
            } else
            {
                if(SWRCApp.debugLog)
                    System.err.println("non-tracked sound ended !!!");
                try
                {
                    player.stop();
                }
                catch(Exception e)
                {
                    if(SWRCApp.debugLog)
                    {
                        System.err.println("playerUpdate non-tracked exception");
                        e.printStackTrace();
                    }
                }
                // deallocate frees the untracked player's resources without closing it.
                player.deallocate();
            }
    }
}

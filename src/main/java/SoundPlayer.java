/*
 * Loads a sound resource into an MMAPI Player. resId carries the byte size in its upper 16 bits
 * and the sound id in its lower 16, and the id's range picks AMR or MIDI. Any exception leaves
 * player null, and the result reports whether a player was created.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    public Player player;
    public int length;

    public SoundPlayer()
    {
    }

    public boolean loadSound(int resId)
    {
        player = null;
        try
        {
            byte data[] = null;
            // For example, 0x01F40007 gives 500 bytes for id 7.
            int dataSize = (resId & 0xffff0000) >>> 16;
            InputStream in = SWRCApp.openResource(resId);
            data = new byte[dataSize];
            SWRCApp.readResource(in, data, dataSize);
            in.close();
            int id = resId & 0xffff;
            if(id >= Assets.FIRST_AMR_SOUND && id <= Assets.LAST_AMR_SOUND)
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");
            else
            if(id >= Assets.FIRST_MIDI_SOUND && id <= Assets.LAST_MIDI_SOUND)
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        }
        catch(Exception ex) { }
        // Ids outside both ranges create no player and return false.
        if(player != null)
            return true;
        else
            return false;
    }
}

/**
 * The sound settings that SoundPlayer applies before it loads a sound: the engine marks them
 * dirty when the sound setting or the volume changes.
 */
public final class AudioSettings
{
    public static boolean dirty;

    public static final void refresh()
    {
        dirty = false;
        SoundPlayer.enabled = Engine.soundOn;
        SoundPlayer.setVolume(Engine.volume);
    }
}

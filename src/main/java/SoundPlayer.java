import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundPlayer
{
    private static boolean[] playPending;
    private static boolean[] stopPending;
    private static boolean[] changed;
    private static int size;
    private static int playingIndex;
    private static long lastPlayTime;
    private static int loops[];
    private static int types[];
    public static boolean enabled = true;

    private static int volumes[];
    private static Sound sounds[];

    public static final void init(int count) {
        // Calling this again drops every loaded sound and pending request.
        size = count;
        playPending = new boolean[size];
        stopPending = new boolean[size];
        changed = new boolean[size];
        volumes = new int[size];
        loops = new int[size];
        types = new int[size];

        playingIndex = -1;
        sounds = new Sound[size];

        for (int i = 0; i < size; i++) {
            playPending[i] = false;
            stopPending[i] = false;
            changed[i] = false;
            volumes[i] = 5;
            loops[i] = 1;
            types[i] = 999;
            sounds[i] = null;
        }
    }

    public static final int load(int index, String soundName,
            int typeSound, int sizeSound) {

        // check preconditions
        if (index >= size) {
            return -3;
        }

        // check if the sound is already loaded
        if (isLoaded(index)) {
            return -2;
        }

        if (soundName == null) {
            return -1;
        }

        if (AudioSettings.dirty) {
            AudioSettings.refresh();
        }

        types[index] = typeSound;

        {  // every type is an OTT ringtone resource on this device
            InputStream s = null;
            try {
                s = "".getClass().getResourceAsStream("/" + soundName + ".ott");
                // The buffer is sizeSound bytes, so that value must cover the whole resource; a read
                // may stop short, so it reads on, and only the bytes read reach the sound.
                byte b[] = new byte[sizeSound];
                int n = 0, r;
                while (n < sizeSound && (r = s.read(b, n, sizeSound - n)) > 0) {
                    n += r;
                }
                byte data[] = new byte[n];
                System.arraycopy(b, 0, data, 0, n);
                sounds[index] = new Sound(data, Sound.FORMAT_TONE);

            } catch (Exception e) {
                // Failure leaves the slot unloaded, so a later load() call can retry it.
                sounds[index] = null;
                types[index] = 0;
                return -4;
            } finally {
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    public static final boolean isLoaded(int index) {

        if (sounds[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets all sounds volume.
     *
     * @param value New volume to set.
     */
    public static final void setVolume(int value) {
        for (int i = 0; i < size; i++) {
            setVolume(i, value);
        }
    }

    /**
     * Sets value to 'index' sound.
     *
     * @param index Sound index number.
     * @param nVolume New volume to set.
     */
    public static final void setVolume(int index, int nVolume) {
        // Negative volumes become 0; there is no upper bound.
        if (nVolume < 0) {
            nVolume = 0;
        }
        volumes[index] = nVolume;
        changed[index] = true;
    }

    public static final boolean isPlaying(int index, int type) {
        if (!enabled) {
            return false;
        }

        if (type == types[index] || type == -1) {
            if (playPending[index]) {
                return true;
            }
        }

        if (type == 0 || type == -1) {
            if (sounds[index] != null) {
                return (sounds[index].getState() == Sound.SOUND_PLAYING);
            }
        }

        return false;
    }

    public static final boolean play(int index, int loop) {
        if (!enabled) {
            // Returns true while sound is disabled, so callers treat the request as accepted.
            return true;

        }

        long diff = System.currentTimeMillis() - lastPlayTime;
        // The timestamp moves on even when a request is rejected. Requests at 0, 50 and 120 ms: 50
        // is rejected (diff 50), and 120 is too (diff 70).
        lastPlayTime = System.currentTimeMillis();
        if (diff < 100) {
            return false;
        }

        // Type -1 counts both a queued play and a sound the device reports as playing.
        if (isPlaying(index, -1)) {
            return false;
        }

        playPending[index] = true;
        loops[index] = loop;
        return true;
    }

    public static final void stopAll() {
        if (!enabled) {
            return;
        }

        for (int i = 0; i < size; i++) {
            stopPending[i] = true;
        }
    }

    public static final void stop(int index) {
        if (!enabled) {
            return;
        }

        stopPending[index] = true;
    }

    private static void stopSound(int index, boolean isEndSound) {

        // stop the sound if it is loaded
        if (sounds[index] != null) {
            sounds[index].stop();
        }
    }


    public static final void update() {

        if (!enabled) {
            return;
        }

        // Returns early if init() has not run yet.
        if (playPending == null) {
            return;
        }


        for (int i = 0; i < size; i++) {

            /* If a stop is requested */
            if (stopPending[i]) {
                stopPending[i] = false;
                stopSound(i, false);
                if (playingIndex == i) {
                    playingIndex = -1;
                }
            }


            // If the sound is not loaded, continue
            if (!isLoaded(i)) {
                continue;
            }

            // Volume Changed!!
            if (changed[i]) {
                // The volume (1 to 5) reaches the sound as its gain (0 to 255); a pending play on
                // that slot waits for the next update() call.
                sounds[i].setGain(volumes[i] * 255 / 5);
                changed[i] = false;
                continue;
            }


            if (!playPending[i]) {
                continue;
            }

            playPending[i] = false;

            try {

                if (sounds[i] != null) {

                    // Every loaded sound is stopped first, so at most one sound plays at a time.
                    for (int j = 0; j < sounds.length; j++) {
                        if (sounds[j] != null) {
                            sounds[j].stop();
                        }
                    }

                    // A loop count of -1 is passed as 0, which the Nokia Sound API treats as
                    // repeat forever.
                    sounds[i].play(loops[i] == -1 ? 0 : loops[i]);
                }
            } catch (Exception e) {
            }

        }
    }
}

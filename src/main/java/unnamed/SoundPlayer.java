/*
 * Plays a track, /<track>.mid in mode 0 and /<track>.wav otherwise, with the volume from /id.ent
 * and loopMode as the loop count. A script's play request stops the current track and hands the
 * new one to a WorkerThread, which opens and starts it unless a later request or a stop came
 * first.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    public static int mode;
    public static int volume;
    public static int pan;
    public static int loopMode = 1;
    private Player player;
    private WorkerThread worker;

    public void play(final int track) {
        if (!(Thread.currentThread() instanceof WorkerThread)) {
            this.stop();
            (this.worker = new WorkerThread(track, this)).start();
            return;
        }
        synchronized (this) {
            if (Thread.currentThread() != this.worker) {
                return;
            }
            try {
                final InputStream in = Engine.openResource("/" + track + (SoundPlayer.mode == 0 ? ".mid" : ".wav"));
                final Player next = Manager.createPlayer(in, SoundPlayer.mode == 0 ? "audio/midi" : "audio/x-wav");
                next.realize();
                final VolumeControl control = (VolumeControl)next.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(SoundPlayer.volume);
                }
                next.setLoopCount(SoundPlayer.loopMode);
                next.start();
                this.player = next;
            }
            catch (Exception e) {}
        }
    }

    public synchronized void stop() {
        this.worker = null;
        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (Exception e) {}
            this.player.close();
            this.player = null;
        }
    }
}

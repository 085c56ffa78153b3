/*
 * Runs SoundPlayer.play with a stored id on a separate thread once started.
 */
package unnamed;

public class WorkerThread extends Thread
{
    private int taskId;
    private SoundPlayer owner;
    
    public WorkerThread(final int id, final SoundPlayer player) {
        this.taskId = id;
        this.owner = player;
    }
    
    public void run() {
        this.owner.play(this.taskId);
    }
}

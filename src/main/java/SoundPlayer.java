/*
 * Plays MIDI resources on a low-priority background thread. The queue methods append a sound index
 * under the object's monitor and notify, and `run` takes indices in order. `playSound` stops and
 * closes the previous player, builds a fresh one and starts it, so at most one player stays open.
 * Index 0 loops until stopped and the others play once. `GameCanvas.soundEnabled` gates queuing,
 * and it is cleared if the thread cannot start.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements Runnable
{
    /**
     * Index 0 is queued by `queueMenu`, 1 by `queueLevelUp` and 2 by `queuePowerUp`.
     */
    public static final String[] SOUND_FILES = {"/sound/menu.mid", "/sound/levelup.mid", "/sound/powerup.mid"};

    public Player[] players = new Player[SOUND_FILES.length];
    private int currentSound;
    private GameCanvas game;
    private Vector queue;
    private boolean running;
    /**
     * `playSound` skips a request while the time is before `lastStart` plus `minGap`; with both at
     * 0 nothing is skipped.
     */
    static long minGap = 0L;
    static long lastStart = 0L;
    
    SoundPlayer(GameCanvas game)
    {
        this.game = game;
        this.queue = new Vector(11);
        start();
    }

    /**
     * Priority 1 is `Thread.MIN_PRIORITY`; on failure sound is disabled and the player slots are
     * cleared.
     */
    public void start()
    {
        try
        {
            this.currentSound = -1;
            this.running = true;
            GameCanvas.soundEnabled = true;
            Thread thread = new Thread(this);
            thread.setPriority(1);
            thread.start();
        }
        catch (Exception e)
        {
            System.out.println("err in start>>" + e);
            GameCanvas.soundEnabled = false;
            for (int i = 0; i < this.players.length; i++)
                this.players[i] = null;
            this.currentSound = -1;            
        }
    }

    /**
     * Synchronized because `notify` requires the monitor; the caller does not wait for playback.
     */
    public synchronized void queueMenu()
    {
        if (GameCanvas.soundEnabled)
        {
                    this.queue.addElement(new Integer(0));
        this.notify();
        }
    }
    public synchronized void queueLevelUp()
    {
        if (GameCanvas.soundEnabled)
        {
                    this.queue.addElement(new Integer(1));
        this.notify();
        }
    }
    public synchronized void queuePowerUp()
    {
        if (GameCanvas.soundEnabled)
        {
                    this.queue.addElement(new Integer(2));
        this.notify();
        }
    }
    
    private void playSound(int index)
    {
        if (System.currentTimeMillis() < (lastStart + minGap))
            return;
        
        try
        {
            // Releases the previous player before creating the next one.
            if ((this.currentSound != -1) && (this.players[this.currentSound] != null))
            {
                this.players[this.currentSound].stop();
                this.players[this.currentSound].close();
                this.players[this.currentSound] = null;
            }
            this.players[index] = createPlayer(SOUND_FILES[index], "audio/midi");
            try
            {
                this.players[index].setMediaTime(0L);
            }
            catch (Exception e)
            {
                System.out.println("err in playSound>>" + e);
            }
            try
            {
                this.players[index].prefetch();
            }
            catch (Exception e)
            {
                System.out.println("err in playSound1>>" + e);
            }
            // A loop count of -1 repeats indefinitely; other sounds keep the single play set in
            // `createPlayer`.
            if (index == 0) //looping
                this.players[index].setLoopCount(-1);
            this.players[index].start();
            this.currentSound = index;
        }
        catch (Exception e)
        {
            System.out.println("err in PlaySound>>" + e);
        }
    }
    
    public void run()
    {
        Integer next = null;
        while (true)
        {
            synchronized (this)
            {
                try
                {
                    // Sleeps until a request arrives; `running` false makes the thread return.
                    while ((this.running) && (this.queue.isEmpty()))
                        wait();
                    if (!this.running)
                        return;
                    next = (Integer)this.queue.firstElement();
                    this.queue.removeElementAt(0);
                }
                catch (InterruptedException e)
                {
                    System.out.println("err in run>>"+e);
                }
            }
            // If more than 3 requests remain after taking one, for example 5 queued leaving 4, the
            // current sound is stopped first.
            if(queue.size()>3)
                stopAll(); // stop the current sound when the queue backs up
            playSound(next.intValue());
        }
    }

    /**
     * Returns null if the resource cannot be opened or realized.
     */
    private Player createPlayer(String file, String contentType)
    {
        Player player = null;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), contentType);
            player.setLoopCount(1);
            player.realize();
        }
        catch (Exception e)
        {
            System.out.println("err iin CreatePlayer>>>" + e);
        }
        return player;
    }

    /**
     * Resets the gap timing and closes the current player, if any, so the next request plays at
     * once.
     */
    public synchronized void stopAll()
    {
        try
        {
            lastStart = 0L;
            minGap = 0L;
            if(this.currentSound != -1)
            {
                this.players[currentSound].stop();
                this.players[currentSound].close();
                this.players[currentSound] = null;
                this.currentSound=-1;
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

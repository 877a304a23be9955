import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements Runnable
{
    public static final String[] SOUND_FILES = {"/sound/menu.mid", "/sound/levelup.mid", "/sound/powerup.mid"};

    public Player[] players = new Player[SOUND_FILES.length];
    private int currentSound;
    private GameCanvas game;
    private Vector queue;
    private boolean running;
    static long minGap = 0L;
    static long lastStart = 0L;
    
    SoundPlayer(GameCanvas paramGameCanvas)
    {
        this.game = paramGameCanvas;
        this.queue = new Vector(11);
        start2();
    }

    public void start2()
    {
        try
        {
            this.currentSound = -1;
            this.running = true;
            GameCanvas.soundEnabled = true;
            Thread localThread = new Thread(this);
            localThread.setPriority(1);
            localThread.start();
            return;
        }
        catch (Exception localException2)
        {
            System.out.println(("err in jdMethod_new localException2>>" + localException2));
            GameCanvas.soundEnabled = false;
            for (int i = 0; i < this.players.length; i++)
                this.players[i] = null;
            this.currentSound = -1;            
        }
    }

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
    
    private void playSound(int paramInt)
    {
        if (System.currentTimeMillis() < (lastStart + minGap))
            return;
        
        try
        {
            if ((this.currentSound != -1) && (this.players[this.currentSound] != null))
            {
                this.players[this.currentSound].stop();
                this.players[this.currentSound].close();
                this.players[this.currentSound] = null;
            }
            this.players[paramInt] = createPlayer(SOUND_FILES[paramInt], "audio/midi");
            try
            {
                this.players[paramInt].setMediaTime(0L);
            }
            catch (Exception localException1)
            {
                System.out.println("err in playSound>>" + localException1);
            }
            try
            {
                this.players[paramInt].prefetch();
            }
            catch (Exception localException2)
            {
                System.out.println("err in playSound1>>" + localException2);
            }
            if (paramInt == 0) //looping
                this.players[paramInt].setLoopCount(-1);
            this.players[paramInt].start();
            this.currentSound = paramInt;
        }
        catch (Exception localException3)
        {
            System.out.println("err in PlaySound localException2>>" + localException3);
        }
    }
    
    public void run()
    {
        Integer localInteger = null;
        while (true)
        {
            synchronized (this)
            {
                try
                {
                    while ((this.running) && (this.queue.isEmpty()))
                        wait();
                    if (!this.running)
                        return;
                    localInteger = (Integer)this.queue.firstElement();
                    this.queue.removeElementAt(0);
                }
                catch (InterruptedException localInterruptedException)
                {
                    System.out.println("err in run localInterruptedException>>"+localInterruptedException);
                }
            }
            if(queue.size()>3)
                stopAll(); // stop the current sound when the queue backs up
            playSound(localInteger.intValue());
        }
    }

    private Player createPlayer(String paramString1, String paramString2)
    {
        Player localPlayer = null;
        try
        {
            localPlayer = Manager.createPlayer(getClass().getResourceAsStream(paramString1), paramString2);
            localPlayer.setLoopCount(1);
            localPlayer.realize();
        }
        catch (Exception localException)
        {
            System.out.println("err iin CreatePlayer>>>" + localException);
        }
        return localPlayer;
    }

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

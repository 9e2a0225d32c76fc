/*
 * Shows the backend sync state on a button. start() and stop() keep a reference count, and while
 * it is at least one and the connection is not OFFLINE, a timer cycles four images every 250 ms. A
 * backend listener reports connection changes; setConnectionState restyles the button on the UI
 * thread via syncExec and then re-evaluates whether the timer should run. Button updates are
 * skipped until newButton has been called or after the button is disposed. The count and timer
 * state are guarded by synchronized(this).
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * <code>SynchronizeAnimation</code> zeigt auf einem Button den Zustand der
 * Synchronisierung mit dem Backend an. Gesteuert wird die Animation mit den
 * Methoden start() und stop().
 */
class SynchronizeAnimation
{
    /* Konstanten */
    
    // Bilder
    private final Image[] IMAGE_SYNC_ANIMATION;
    private final Image IMAGE_OFFLINE;
    
    // Farben
    private final Color COLOR_MODIFIED;
    private final Color COLOR_OFFLINE;
    
    /* Grafikelemente */
    
    private Button button;
    private Display display;
    
    /* Animation */
    
    private Timer timer;
    private Backend.ConnectionStates connectionState;
    private boolean modifiedFlag;
    /**
     * Number of start() calls not yet matched by stop(); the animation may run only while this is
     * at least 1.
     */
    private Integer counter;
    private int imageIndex;
    /**
     * Null means no animation is scheduled, so startAnimation and stopAnimation use it as the
     * running flag.
     */
    private TimerTask timerTask;
    
    /**
     * Konstruktor
     * @param display das <code>SWT.Display</code>
     */
    SynchronizeAnimation(Display display)
    {
        IMAGE_SYNC_ANIMATION = new Image[]
        {
            Widgets.loadImage(display, "syncAnimation0.png"),
            Widgets.loadImage(display, "syncAnimation1.png"),
            Widgets.loadImage(display, "syncAnimation2.png"),
            Widgets.loadImage(display, "syncAnimation3.png")
        };
        IMAGE_OFFLINE = Widgets.loadImage(display, "offline.png");

        COLOR_MODIFIED = display.getSystemColor(SWT.COLOR_YELLOW);
        COLOR_OFFLINE = display.getSystemColor(SWT.COLOR_GRAY);

        this.display = display;
        
        // Daemon thread, so a still-scheduled animation does not keep the JVM alive.
        timer = new Timer("SynchronizeAnimation", true);
        // Starting as OFFLINE means a start() before the first connection notification only
        // counts; updateAnimation starts the timer once the state changes.
        connectionState = Backend.ConnectionStates.OFFLINE;
        modifiedFlag = false;
        counter = 0;
        imageIndex = 0;
        timerTask = null;
        
        // Lauscher im Backend anmelden
        Backend.addConnectionStatesListener(new Backend.StateListener() {

            @Override
            public void changed(Backend.ConnectionStates connectionState) {
                setConnectionState(connectionState);
            } 
        });
        Backend.addModifyListener(new Backend.ModifyListener() {

            @Override
            public void modified(Entity entity, Backend.ModifiedStates modifiedState)
            {
                modifiedFlag = (modifiedState != Backend.ModifiedStates.NONE);
            }
        });
    }
    
    /**
     * Methode zum erzeugen des Buttons
     * @param parent parent
     * @return der Button
     */
    public Button newButton(Composite parent)
    {
        button = Widgets.newButton(parent, IMAGE_OFFLINE);
        return(button);
    }
    
    /**
     * Animation starten
     */
    public void start()
    {
        synchronized(this)
        {
            // Only the step from 0 to 1 starts the timer; for example start, start, stop leaves
            // counter at 1 and the animation running.
            if(++counter == 1) startAnimation();
        }
    }
    
    /**
     * Animation stoppen
     */
    public void stop()
    {
        synchronized(this)
        {
            assert counter > 0;
            // The timer is stopped when the last matching stop() brings the count to zero.
            if(--counter <= 0) stopAnimation();
        }
    }
    
    /**
     * Startet den Timer der Animation, sofern online und noch nicht laufend
     */
    private void startAnimation()
    {
        // A task that already exists is left alone, so repeated calls never schedule a second
        // timer.
        if(connectionState != Backend.ConnectionStates.OFFLINE && timerTask == null)
        {
            imageIndex = 0;
            timerTask = new TimerTask() {

                @Override
                public void run()
                {
                    // Runs on the timer thread; because the first run is immediate and increments
                    // first, frames show as 1, 2, 3, 0, 1, …
                    imageIndex = (imageIndex+1)%4;
                    // syncExec blocks the timer thread until the UI thread has set the image; the
                    // call is skipped once the display is disposed.
                    if(!display.isDisposed()) display.syncExec(new Runnable() {

                        @Override
                        public void run()
                        {
                            if(button != null && !button.isDisposed())
                            {
                                button.setImage(IMAGE_SYNC_ANIMATION[imageIndex]);
                            }
                        }
                    });
                }
            };
            // No initial delay and a 250 ms period give four frames per second, one full cycle per
            // second.
            timer.schedule(timerTask, 0, 250);
        }
    }
    
    /**
     * Stoppt den Timer der Animation, sofern laufend
     */
    private void stopAnimation()
    {
        if(timerTask != null)
        {
            // A cancelled TimerTask cannot be scheduled again, so startAnimation builds a new one
            // each time.
            timerTask.cancel();
            timerTask = null;
        }
    }
    
    /**
     * Animation updaten
     */
    private void updateAnimation()
    {
        synchronized(this)
        {
            // Resumes the animation when starts are pending and the connection is not OFFLINE;
            // otherwise it stops the timer.
            if(counter >= 1 && connectionState != Backend.ConnectionStates.OFFLINE) startAnimation();
            else stopAnimation();
        }
    }
    
    /**
     * Methode zum setzen des Verbindungsstatus
     * @param connectionState der Verbindungsstatus
     */
    private void setConnectionState(Backend.ConnectionStates connectionState)
    {
        // Only ONLINE and OFFLINE restyle the button; any other state just updates the stored
        // state and the timer.
        switch(connectionState)
        {
            case ONLINE:
                display.syncExec(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        if(button != null && !button.isDisposed())
                        {
                            // A null background restores the button's default color.
                            button.setBackground(null);
                            // Shows the frame at which the animation last stopped, or index 0 if
                            // it never ran.
                            button.setImage(IMAGE_SYNC_ANIMATION[imageIndex]);
                        }
                    }
                });
                break;
            case OFFLINE:
                display.syncExec(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        if(button != null && !button.isDisposed())
                        {
                            button.setBackground(COLOR_OFFLINE);
                            button.setImage(IMAGE_OFFLINE);
                        }
                    }
                });
                break;
        }
        // Stored after the UI update so that updateAnimation decides on the timer using the new
        // state.
        this.connectionState = connectionState;
        updateAnimation();
    }
}

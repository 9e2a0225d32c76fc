package unnamed;

/**
 * Runs a job on its own daemon thread, either every refreshTime seconds or when trigger() is
 * called. Only one run is active at a time.
 */
public
abstract class PeriodicTask {

   PeriodicTask(String name, long refreshTime, int stepCount) {
      // Progress reported by the run is forwarded to updateProgress().
      backendProgress = new BackendProgress(stepCount) {
         protected void update(double progress) { PeriodicTask.this.updateProgress(progress); }
      };
      final Runnable task = new Runnable() {
         public void run() {
            try {
               for (;;) {
                  // Bevor wir ins warten gehen, checken wir noch mal, ob wir beendet werden sollen
                  if (quitFlag)
                     return;
                  // Warten auf den Start-Trigger
                  synchronized (startTrigger) {
                     // The flag keeps a trigger that arrived while no one was waiting. In that
                     // case the loop runs at once. Either way one trigger gives one run.
                     if (!startTriggerFlag) {
                        // The value is in seconds, so 60 waits 60000 ms. A value of 0 or less
                        // waits only for a trigger.
                        if (refreshTime > 0)
                           startTrigger.wait(refreshTime * 1000);
                        else
                           startTrigger.wait();
                     }
                     startTriggerFlag = false;
                  }
                  // Nach dem warten auf jeden Fall feststellen, ob wir beendet werden sollen
                  if (quitFlag)
                     return;
                  // Test, ob wir uns überhaupt ausführen dürfen
                  if (isRunnable()) {
                     // Nicht gleichzeitig mit anderen Updates aktiv sein
                     Backend.updateLock();
                     // Each run starts counting its progress from step 0.
                     backendProgress.setStep(0);
                     begin();
                     try {
                        PeriodicTask.this.run();
                     } finally {
                        // end() and the unlock run even if run() throws. The exception then
                        // reaches the handlers below, which exit the process.
                        end();
                        Backend.updateUnlock();
                     }
                     // Wartende (z.B. forceRun) benachrichtigen, dass der Lauf fertig ist
                     synchronized (doneTrigger) {
                        // This is reached only when isRunnable() was true. forceRun() callers keep
                        // waiting across skipped cycles.
                        doneTrigger.notifyAll();
                     }
                  }
                  if (quitFlag)
                     return;
               }
            } catch (InterruptedException e) {
               // wir sind unterbrochen worden
               quitFlag = true;
            } catch (AssertionError e) {
               // Any error other than an interrupt ends the whole process with status 127.
               Timemine.printInternalError(e, "assertion%s", e.getMessage() != null ? " " + e.getMessage(): "");
               System.exit(127);
            } catch (InternalError e) {
               Timemine.printInternalError(e);
               System.exit(127);
            } catch (Throwable e) {
               Timemine.printInternalError(e);
               System.exit(127);
            }
         }
      };
      thread = new Thread(task, name);
      // As a daemon, this thread does not keep the JVM alive.
      thread.setDaemon(true);
   }

   PeriodicTask(String name, long refreshTime) {
      this(name, refreshTime, 0);
   }
   
   public
   void start() {
      thread.start();
   }
   
   public
   void setStepCount(int stepCount) {
      backendProgress.setStepCount(stepCount);
   }
   
   public
   void trigger() {
      synchronized (startTrigger) {
         startTriggerFlag = true;
         startTrigger.notifyAll();
      }
   }
   
   public
   void forceRun() {
      // doneTrigger is held before triggering, so the notifyAll cannot happen before this wait
      // begins. An interrupt of the caller is swallowed.
      synchronized (doneTrigger) {
         trigger();
         try { doneTrigger.wait(); } catch (InterruptedException e) { }
      }
   }

   public
   void waitTrigger(int seconds)
   throws InterruptedException {
      synchronized (startTrigger) {
         // This returns on trigger() or after the timeout. The long literal keeps large second
         // counts from overflowing int.
         startTrigger.wait(seconds * 1000L);
      }
   }
   
   public
   boolean isInterrupted() {
      return thread.isInterrupted();
   }
   
   public
   void quit() {
      // The interrupt breaks the task out of its wait, and join() blocks until the thread has
      // ended.
      quitFlag = true;
      try {
         thread.interrupt();
         thread.join();
      } catch (InterruptedException e) { }
   }
   
   public
   boolean isRunnable()
   throws BackendException, InterruptedException {
      return true;
   }

   public
   void begin()
   throws BackendException {
   }

   public
   void end()
   throws BackendException {
   }

   public
   void updateProgress(double progress) {
   }
   
   public abstract
   void run()
   throws BackendException, InterruptedException;
   
   protected BackendProgress backendProgress;
   
   private boolean quitFlag;
   private Thread   thread;
   private Object   startTrigger = new Object();
   private boolean  startTriggerFlag = false;
   private Object   doneTrigger = new Object();
}

/*
 * Posts sticky EventBus events "Progress-1" through "Progress-N", spreading them over an estimated
 * traverse time and stopping early once BackupIntentService reports that the traverse has ended.
 * The static s_running flag is set when a start is requested and cleared on every exit of
 * handleActionSetProgress, so callers can poll isRunning.
 */
package com.dallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} subclass that posts traverse progress events
 * on a separate handler thread.
 */
public class SetTraverseProgressIntentService extends IntentService {
    private static final String ACTION_PROGRESS = "com.dallabex.action.PROGRESS";

    private static final String EXTRA_TIME = "com.dallabex.extra.time";
    private static final String EXTRA_PROGRESS = "com.dallabex.extra.Progress";

    private static boolean s_running = false;

    public static void setRunning(boolean running) {
        s_running = running;
    }

    public SetTraverseProgressIntentService() {
        super("SetTraverseProgressIntentService");
    }

    public static boolean isRunning() {
        return s_running;
    }

    /**
     * Starts this service to post progress over the estimated traverse time. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSetProgress(Context context, long totalTraverseTimeInSeconds, long totalNumberOfProgress) {
        // The flag is set before the intent is queued, so isRunning is already true while the
        // service waits to start.
        setRunning(true);
        Intent intent = new Intent(context, SetTraverseProgressIntentService.class);
        intent.setAction(ACTION_PROGRESS);
        intent.putExtra(EXTRA_TIME, totalTraverseTimeInSeconds);
        intent.putExtra(EXTRA_PROGRESS, totalNumberOfProgress);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROGRESS.equals(action)) {
                // A missing extra defaults to 0, which the handler treats as nothing to do.
                final long totalTraverseTimeInSeconds = intent.getLongExtra(EXTRA_TIME, 0);
                final long totalNumberOfProgress = intent.getLongExtra(EXTRA_PROGRESS, 0);
                handleActionSetProgress(totalTraverseTimeInSeconds, totalNumberOfProgress);
            }
        }
    }

    /**
     * Posts one progress event per step while the traverse is running.
     */
    private void handleActionSetProgress(long totalTraverseSeconds, long totalProgress) {
        try {
            // Either value being zero means nothing to report; this also prevents division by zero
            // below.
            if (totalTraverseSeconds == 0 || totalProgress == 0) {
                setRunning(false);
                return;
            }

            // Integer division, for example 10 s over 4 steps gives 2 s per step, 8 s in all. When
            // there are fewer seconds than steps the result is 0, and every event is posted
            // without waiting.
            long timePerProgressInSecond = totalTraverseSeconds / totalProgress;

            int i = 0;
            int j = 0;
            String currentProgress;
            boolean ifSetCompleted = false;

            while (i < totalProgress) {
                // Checked before each step and once per second inside the wait. An end during the
                // wait still posts the current step, and the next pass stops the loop.
                if (BackupIntentService.getTraverseState() == false) {
                    break;
                }

                i++;

                j = 0;
                while (j < timePerProgressInSecond) {
                    if (BackupIntentService.getTraverseState() == false) {
                        break;
                    }

                    j++;
                    // wait one second
                    Thread.sleep(1000);
                }

                // Steps are numbered from 1, so the last event carries the full step count.
                currentProgress = String.format("Progress-%d", i);
                EventBus.getDefault().postSticky(new MessageBackupEvent(currentProgress));

                // Only a full run reaches the last step inside the loop.
                if (i == totalProgress) {
                    ifSetCompleted = true;
                }
            }

            // To ensure the progress set to completed state
            if (ifSetCompleted == false){
                // When the loop stops early, the final step is posted directly so listeners see
                // completion. Example: with 5 steps, a traverse that ends after Progress-3 is
                // followed at once by Progress-5.
                currentProgress = String.format("Progress-%d", totalProgress);
                EventBus.getDefault().postSticky(new MessageBackupEvent(currentProgress));
            }

            setRunning(false);
        }
        catch (Exception e)
        {
            // e.g. the thread is interrupted
            setRunning(false);
        }
    }
}

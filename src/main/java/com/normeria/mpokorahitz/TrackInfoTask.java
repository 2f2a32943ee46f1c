package com.normeria.mpokorahitz;

/**
 * A running track-info task, as a screen holds it to cancel it; the tasks are AsyncTasks.
 */
public interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);
}

/*
 * Tracks whether a job is running and which task owns it. setCurrentTask marks it running with an
 * owner, and setRunning marks it running with no owner. unset clears the state only for the owning
 * task instance.
 */
package com.fennoria.util;

public class CurrentJobInfo {

    public boolean mRunning = false;
    public MyTwitterAsyncTask<?, ?, ?> mCurrentTask = null;

    public void clear() {
        mCurrentTask = null;
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setCurrentTask(MyTwitterAsyncTask<?, ?, ?> currentTask) {
        mCurrentTask = currentTask;
        mRunning = true;
    }

    public void setRunning() {
        mCurrentTask = null;
        mRunning = true;
    }

    // unset current task
    // return true: unset success
    // return false: not current task
    public boolean unset(MyTwitterAsyncTask<?, ?, ?> task) {
        boolean ret = false;
        // Tasks are compared by reference, so a task that does not own the job leaves the state
        // untouched. After setRunning the owner is null, so unset(null) clears it.
        if (mCurrentTask == task) {
            mCurrentTask = null;
            mRunning = false;
            ret = true;
        }
        return ret;
    }
}

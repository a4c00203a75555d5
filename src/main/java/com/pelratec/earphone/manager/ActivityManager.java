/*
 * The single instance registers itself as lifecycle callbacks on the application passed to init.
 * It adds each activity on create and removes it on destroy. Callers read the list through a
 * read-only view or finish every tracked activity at once.
 */
package com.pelratec.earphone.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the created and not yet destroyed activities, oldest first.
 */
public final class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManager INSTANCE = new ActivityManager();

    private final List<Activity> mActivities = new ArrayList<>();
    private Application mApplication;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calling init again detaches from the previous application and clears the list, so no
     * callback arrives twice; activities created before init are never tracked.
     */
    public void init(Application application) {
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mActivities.clear();
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * A read-only view of the live list, not a copy, so it reflects later creations and
     * destructions.
     */
    public List<Activity> getActivityList() {
        return Collections.unmodifiableList(mActivities);
    }

    public void finishAllActivities() {
        // Iterates a copy so removals from the live list during the loop cannot disturb it;
        // activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(mActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}

/*
 * Holds one process-wide stack of activities, shared through a static field.
 */
package com.valtetor.proxy.utils;

import android.app.Activity;

import java.util.Stack;

public final class ActivityStack {

    public static final ActivityStack INSTANCE = null;

    public static final Stack<Activity> activityStack = new Stack<>();
}

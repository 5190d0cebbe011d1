package com.valtetor.proxy.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valtetor.proxy.utils.ActivityStack;

import java.util.Stack;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every created activity is pushed here, and onDestroy removes that activity's entry.
        ActivityStack.activityStack.push(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Stack<Activity> stack = ActivityStack.activityStack;
        // The entry removed is this activity's own, wherever it stands in the stack.
        if (!stack.isEmpty()) {
            stack.remove(this);
        }
    }
}

package com.garralix.android.activities;

public interface ActivityCallbacks {
}

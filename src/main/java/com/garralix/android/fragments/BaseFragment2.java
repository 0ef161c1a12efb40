package com.garralix.android.fragments;

public class BaseFragment2 extends BaseFragment {
}

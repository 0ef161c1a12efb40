package com.garralix.android.fragments;

public class BaseContentFragment extends BaseFragment {
}

package com.garralix.android.fragments;

public class BaseHomeFragment extends BaseFragment {
}

package com.garralix.android.fragments;

public class HomeBaseFragment extends BaseFragment {
}

package com.garralix.android.common;

public class ImageLoader {
}

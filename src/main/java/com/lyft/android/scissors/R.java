package com.lyft.android.scissors;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cropviewMaxScale = 2130772213;
        public static final int cropviewMinScale = 2130772214;
        public static final int cropviewViewportOverlayColor = 2130772211;
        public static final int cropviewViewportOverlayPadding = 2130772212;
        public static final int cropviewViewportRatio = 2130772210;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int CropView_cropviewMaxScale = 3;
        public static final int CropView_cropviewMinScale = 4;
        public static final int CropView_cropviewViewportOverlayColor = 1;
        public static final int CropView_cropviewViewportOverlayPadding = 2;
        public static final int CropView_cropviewViewportRatio = 0;
        public static final int[] CropView = new int[]{2130772210, 2130772211, 2130772212, 2130772213, 2130772214};

        private styleable() {
        }
    }
}

package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class attr {
        public static final int shouldScaleToFill = 0x7f03011a;

        private attr() {}
    }

    public static final class color {
        public static final int viewfinder_border = 0x7f05009c;
        public static final int viewfinder_laser = 0x7f05009d;
        public static final int viewfinder_mask = 0x7f05009e;

        private color() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 0x7f090006;
        public static final int viewfinder_border_width = 0x7f090007;

        private integer() {}
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = {attr.shouldScaleToFill};
        public static final int BarcodeScannerView_shouldScaleToFill = 0;

        private styleable() {}
    }
}

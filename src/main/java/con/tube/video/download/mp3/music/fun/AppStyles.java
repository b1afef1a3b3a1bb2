package con.tube.video.download.mp3.music.fun;

public final class AppStyles {
    /* The styleable arrays of res/values/attrs.xml, as aapt makes them. */
    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}

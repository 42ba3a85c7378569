package ccm.car.barcodescanner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

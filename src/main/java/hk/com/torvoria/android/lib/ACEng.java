/*
 * Loads the native ACEng library once, when the class initializes, and exposes its string and
 * byte-array routines as static methods that are implemented in that library.
 */
package hk.com.torvoria.android.lib;

public class ACEng {
    static {
        System.loadLibrary("ACEng");
    }

    public static native String DAMS2( String dataIn );
    public static native String EAMS2( String dataIn );
    public static native String DUMS4( String keystr, int subtype );
    public static native String DUMS5( String keystr, int subtype );

    public static native byte[] DABM( byte[] datain );
    public static native byte[] EABM( byte[] datain );
    public static native byte[] PPKD( byte[] datain, int ktype );

}

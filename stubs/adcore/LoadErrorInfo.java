// Stand-in for the ad service's load error report.
package adcore;

public class LoadErrorInfo extends ErrorInfo {
    public static final int NO_FILL = 3;

    public LoadErrorInfo(int code, String message) {
        super(code, message);
    }
}

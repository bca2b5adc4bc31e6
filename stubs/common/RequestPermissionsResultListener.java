// Stand-in for the Flutter engine's permission-result listener.
package common;

public interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

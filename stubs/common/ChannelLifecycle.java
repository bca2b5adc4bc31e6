// Stand-in for the Flutter engine's permission-result listener.
package common;

public interface ChannelLifecycle {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

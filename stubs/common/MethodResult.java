// Stand-in for the Flutter engine's method-call reply type; results.ResultCallback implements it.
package common;

public interface MethodResult {
}

// Stand-in for the Flutter engine's activity binding type; app.task.ActivityBinding implements it.
package activity;

/**
 * Declares no methods, unlike Flutter's, which has getActivity() and the listener methods.
 */
public interface ActivityPluginBinding {
}

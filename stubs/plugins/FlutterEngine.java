// Stand-in for the Flutter engine, which is not served here: it attaches plugins to itself and to an
// activity, routes the app's method calls to their channels by name, and passes the activity's
// permission and activity results back to the plugins through the activity binding.
package plugins;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import activity.ActivityAware;
import app.task.ActivityBinding;
import common.BinaryMessenger;
import results.ResultCallback;

public class FlutterEngine {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPluginBinding binding;
    public final List<FlutterPlugin> plugins = new ArrayList<>();
    public ActivityBinding activityBinding;

    public FlutterEngine(Context applicationContext) {
        this.binding = new FlutterPluginBinding(applicationContext, messenger);
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        // Unlike Flutter's registry, this neither skips a plugin class already added nor attaches
        // an ActivityAware plugin to a current activity.
        plugin.onAttachedToEngine(binding);
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    public void destroy() {
        // Flutter's destroy first detaches plugins from the activity; here onDetachedFromActivity
        // is never called.
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }

    public ResultCallback call(String channel, String method, Object arguments) {
        return messenger.send(channel, method, arguments);
    }
}

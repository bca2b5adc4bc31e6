/*
 * Default TaskRunnable kinds post action 23, with this controller as payload, to its dispatcher.
 */
package support;

import core.Dispatcher;

public class Controller {
    public Dispatcher dispatcher;
}

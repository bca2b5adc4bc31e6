// Stand-in for the Flutter engine's method-call reply type under the payment plugin's names.
package e7;

import common.MethodResult;

public interface o_2 extends MethodResult {
}

// Stand-in for the Flutter engine's reply to a method call. It keeps the reply so that the host can
// read it, and, like the engine, takes only one.
package results;

import common.MethodResult;

public class ResultCallback implements MethodResult {
    public boolean replied;
    public Object result;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;
    public boolean notImplemented;

    public void success(Object result) {
        reply();
        this.result = result;
    }

    public void error(String code, String message, Object details) {
        reply();
        this.errorCode = code;
        this.errorMessage = message;
        this.errorDetails = details;
    }

    public void notImplemented() {
        reply();
        this.notImplemented = true;
    }

    private void reply() {
        if (replied) {
            throw new IllegalStateException("Reply already submitted");
        }
        replied = true;
    }
}

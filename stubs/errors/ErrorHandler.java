// Stand-in for a Flutter Firebase plugin's error wrapper: completes the call with a failure.
package errors;

import calls.ResultCall;

import outcome.Outcome;

public class ErrorHandler {
    public static void handle(ResultCall call, Exception error) {
        call.complete(new Outcome(new Outcome.Failure(error)));
    }
}

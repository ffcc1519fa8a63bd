// Stand-in for the Kotlin result callback a Pigeon host API method receives.
package calls;

import outcome.Outcome;

public interface ResultCall {
    void complete(Outcome outcome);
}

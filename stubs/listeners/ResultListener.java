// Stand-in for the plugin-side callback type; it is used as a calls.ResultCall.
package listeners;

import calls.ResultCall;

public interface ResultListener extends ResultCall {
}

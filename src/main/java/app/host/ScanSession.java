/*
 * Holds at most two permission-gated scans. A host sets phase to 2 or 3 when the permission answer
 * arrives and then calls buildCommands, which turns the resolved scan into a command and promotes
 * the queued one; reset and close clear everything back to phase 1.
 */
package app.host;

import app.bridge.Labels;
import app.bridge.MethodCallRouter;
import app.bridge.SlotKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan waiting for its permission result, the scan queued behind it, the permission
 * resolution (1 waiting for the dialog, 2 granted, 3 denied) and whether a caller is attached.
 */
public final class ScanSession {
    public Labels current;
    public Labels queued;
    public int phase;
    public boolean active;

    public void reset() {
        current = null;
        queued = null;
        phase = 1;
        active = false;
    }

    public void close() {
        reset();
    }

    /**
     * Runs the resolved scan (1) or reports its denial (3), then moves the queued scan up: it runs
     * at once when no permission is missing for it, and otherwise asks for permission (2).
     */
    public List<SlotKey> buildCommands(MethodCallRouter checker) {
        List<SlotKey> commands = new ArrayList<>();
        // While the answer is still awaited (phase 1), nothing is emitted and the queue is left
        // alone.
        if (current == null || phase == 1) {
            return commands;
        }
        // For example, current A denied (phase 3) with B queued and still missing a permission
        // gives [3 A, 2 B], and B becomes current in phase 1.
        commands.add(new SlotKey(phase == 2 ? 1 : 3, current));
        current = null;
        phase = 1;
        Labels next = queued;
        queued = null;
        if (next != null) {
            if (checker.hasNoMatches(next.tags)) {
                commands.add(new SlotKey(1, next));
            } else {
                current = next;
                commands.add(new SlotKey(2, next));
            }
        }
        return commands;
    }
}

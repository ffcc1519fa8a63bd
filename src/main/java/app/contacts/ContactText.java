/*
 * Provides stateless static helpers for contact matching and display. They normalise whitespace
 * and digits, join parts into one line while dropping blank ones, and build the "?" placeholders
 * and argument arrays for IN selections. The placeholders and arguments must come from the same id
 * list so that their counts line up.
 */
package app.contacts;

import java.util.List;

// The contact code's text helpers: match keys for phones and free text, one-line forms of
// address, organisation and event rows, and the placeholders and arguments of "IN (...)".
public final class ContactText {

    /** Trims and collapses whitespace runs to one space; null gives "". Case is kept. */
    public static String collapseSpaces(String s) {
        // \s+ also matches tabs and newlines, so "  a\t\n b " becomes "a b".
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    /** Keeps only the digits, so "+86 138-0013 8000" gives "8613800138000"; "" means no number. */
    public static String digitsOnly(String phone) {
        StringBuilder digits = new StringBuilder();
        if (phone != null) {
            for (int i = 0; i < phone.length(); i++) {
                char c = phone.charAt(i);
                // Only ASCII 0–9 are kept; other Unicode digits and all symbols are dropped.
                if (c >= '0' && c <= '9') {
                    digits.append(c);
                }
            }
        }
        return digits.toString();
    }

    /** n placeholders for an IN list, e.g. 3 gives "?,?,?". */
    public static String placeholders(int n) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // A comma goes before every mark except the first; n of 0 or less gives an empty
            // string.
            marks.append(i == 0 ? "?" : ",?");
        }
        return marks.toString();
    }

    /** The ids as selection arguments, in list order, matching placeholders(ids.size()). */
    public static String[] idArgs(List ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf accepts any element type, and a null element becomes "null".
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    /** As idArgs, with the mime type last for "contact_id IN (...) AND mimetype=?". */
    public static String[] idArgsWithMimeType(String mimeType, List ids) {
        String[] args = new String[ids.size() + 1];
        // The ids come first in placeholder order and the mime type last: ids [4, 7] with type "m"
        // give {"4", "7", "m"}.
        System.arraycopy(idArgs(ids), 0, args, 0, ids.size());
        args[ids.size()] = mimeType;
        return args;
    }

    /** The formatted address when there is one, else the non-blank parts joined by ", ". */
    public static String addressLine(String formatted, String street, String city, String region, String postcode, String country) {
        String address = collapseSpaces(formatted);
        // A non-blank formatted address wins even when the parts are present. If it is blank,
        // street "1 Main St" and city "Town" give "1 Main St, Town".
        return address.isEmpty() ? join(", ", street, city, region, postcode, country) : address;
    }

    /** Company, title, department and job description, the non-blank ones joined by ", ". */
    public static String organizationLine(String company, String title, String department, String jobDescription) {
        return join(", ", company, title, department, jobDescription);
    }

    /** The event date, then its label when there is one. */
    public static String eventLine(String startDate, String label) {
        // A blank date is skipped, so only the label remains, and both blank give "".
        return join(" ", startDate, label);
    }

    /**
     * Each part is collapsed before it is tested, and the separator goes only between kept parts,
     * so there are no leading or doubled separators.
     */
    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            String value = collapseSpaces(part);
            if (!value.isEmpty()) {
                text.append(text.length() == 0 ? "" : separator).append(value);
            }
        }
        return text.toString();
    }
}

// Stand-in for androidx.core's FontResourcesParserCompat.FontFamilyFilesResourceEntry (obfuscated name): the family's font file resources.
package u;

import java.util.ArrayList;

public final class a_2 {
    public final ArrayList<Integer> fonts = new ArrayList<>();
}

// Build step: rewrites the AARs built on android.support to androidx, in place (jetifier-processor).
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites each listed AAR in the directory named by the first argument to androidx, skipping any
 * AAR whose marker file is at least as new as it. Stale AARs are paired with temporary outputs,
 * all transformed in one batch, then moved over the originals, and a marker file is created for
 * each.
 */
public class Jetify {
    static final String[] LEGACY = {"com.afollestad.material-dialogs.core.aar",
            "me.zhanghai.android.materialprogressbar.library.aar", "com.github.lecho.hellocharts-library.aar",
            "com.github.sundeepk.compact-calendar-view.aar"};

    public static void main(String[] args) throws Exception {
        Set<FileMapping> mappings = new HashSet<>();
        for (String name : LEGACY) {
            File aar = new File(args[0], name);
            File done = new File(args[0], name.replace(".aar", ".jetified"));
            // A missing file reports 0, so an AAR with no marker is processed, while an absent AAR
            // is skipped.
            if (aar.lastModified() > done.lastModified()) {
                mappings.add(new FileMapping(aar, new File(args[0], name + ".tmp")));
            }
        }
        // With nothing stale, the processor is never created.
        if (mappings.isEmpty()) return;
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null).transform2(mappings, true, false);
        for (FileMapping m : mappings) {
            // The transformed copy replaces the original before its marker is written.
            m.getTo().renameTo(m.getFrom());
            new File(m.getFrom().getPath().replace(".aar", ".jetified")).createNewFile();
        }
    }
}

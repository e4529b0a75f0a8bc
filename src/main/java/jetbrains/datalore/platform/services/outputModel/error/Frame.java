/*
 * Parses single Python traceback lines of the form File "path", line N, in name into immutable
 * frames, each with a zero-based line and a shortened path. read skips lines that do not begin
 * with the File prefix. The constructor rewrites the path through the REPLACEMENTS table before
 * storing it. Frames compare by path, line and name, so two identical trace lines give equal
 * frames.
 */
package jetbrains.datalore.platform.services.outputModel.error;

import java.util.HashMap;
import java.util.Map;

public final class Frame {
    private static final String FRAME_START = "  File \"";
    private static final String FRAME_ID_END = "\", line ";
    private static final String LINE_END = ", in ";
    private static final String MODULE_SOURCE_NAME = "<module>";

    private static final String DATALORE_LIB_PREFIX = "/python/datalore/";
    /**
     * Each path is checked for these prefixes. The first one found replaces everything up to and
     * including it, so /opt/python/datalore/util.py becomes datalore/util.py.
     */
    private static final Map<String, String> REPLACEMENTS = new HashMap<>(1);

    static {
        REPLACEMENTS.put(DATALORE_LIB_PREFIX, "datalore/");
    }

    final static Frame read(String trace) {
        if (!trace.startsWith(FRAME_START)) return null;

        int frameIdStart = FRAME_START.length();
        int frameIdEnd = trace.indexOf(FRAME_ID_END, frameIdStart);
        if (frameIdEnd == -1) {
            throw new IllegalStateException("Expected frame id end after " + frameIdStart + ", trace=" + trace);
        }

        String frameId = trace.substring(frameIdStart, frameIdEnd);

        int lineNumStart = frameIdEnd + FRAME_ID_END.length();
        int lineNumEnd = trace.indexOf(",", lineNumStart);
        // With no comma, the number runs to the end of the line. nameStart then lies past the end,
        // so the name becomes null.
        if (lineNumEnd == -1) {
            lineNumEnd = trace.length();
        }

        // Traceback lines count from 1, but frames store them counting from 0.
        int frameLine = Integer.parseInt(trace.substring(lineNumStart, lineNumEnd)) - 1;

        int nameStart = lineNumEnd + LINE_END.length();
        int nameEnd = trace.length();
        String name = nameEnd > nameStart ? trace.substring(nameStart, nameEnd) : null;

        return new Frame(frameId, frameLine, name);
    }

    private static String trim(String frameId) {
        for (Map.Entry<String, String> replacement : REPLACEMENTS.entrySet()) {
            String prefix = replacement.getKey();
            int i = frameId.indexOf(prefix);
            if (i != -1) {
                return replacement.getValue() + frameId.substring(i + prefix.length());
            }
        }

        return frameId;
    }


    private final String myId;
    private final int myLine;
    private final String myName;

    Frame(String id, int line, String name) {
        if (id == null) {
            throw new IllegalArgumentException("Null frame id");
        }
        myId = trim(id);
        myLine = line;
        myName = name;
    }

    public boolean isModuleSource() {
        return MODULE_SOURCE_NAME.equals(myName);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frame frame = (Frame) o;

        if (myLine != frame.myLine) return false;
        if (!myId.equals(frame.myId)) return false;
        return myName != null ? myName.equals(frame.myName) : frame.myName == null;
    }

    @Override
    public int hashCode() {
        int result = myId.hashCode();
        result = 31 * result + myLine;
        result = 31 * result + (myName != null ? myName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Frame[" + myId + " at " + myLine + " in " + myName + ']';
    }

    public String getId() {
        return myId;
    }

    public int getLine() {
        return myLine;
    }

    public String getName() {
        return myName;
    }
}

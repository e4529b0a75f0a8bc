/*
 * Wraps the error map of a Python block output and derives a class name, a display message and a
 * stack of frames from it. The constructor chooses where the frames come from. A string
 * traceback_text leaves the stack empty, and a structured fr list is read key by key. Otherwise
 * the plain traceback under e is split into lines and parsed with Frame.read. Numeric entries must
 * be Double, as the casts require. matchErrorInfo lets callers extract a captured piece of the
 * message for one error class.
 */
package jetbrains.datalore.platform.services.outputModel.error;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;

public final class PythonRuntimeErrorInfo {

    private static final String TRACEBACK = "e";
    private static final String TRACEBACK_TEXT = "traceback_text";
    static final String CLASS_NAME = "class_name";
    private static final String MESSAGE = "m";

    private static final String FRAMES = "fr";
    private static final String LINE = "l";
    private static final String FILENAME = "f";
    private static final String SOURCE_NAME = "n";


    /**
     * True for Python's SyntaxError and its IndentationError and TabError subclasses. For these,
     * an extra frame is built from the map's top-level location.
     */
    public static boolean isSyntaxError(String className) {
        return "SyntaxError".equals(className)
                || "IndentationError".equals(className)
                || "TabError".equals(className);
    }

    private static String getErrorClassName(Map<String, Object> info) {
        return (String) info.get(CLASS_NAME);
    }

    private static String getTracebackText(Map<String, Object> info) {
        Object text = info.get(TRACEBACK_TEXT);
        if (text instanceof String) {
            return (String) text;
        }
        return null;
    }

    /**
     * Throws IllegalStateException when the key is absent, and a value that is not a Double fails
     * the cast.
     */
    private static int getInt(String key, Map<String, Object> container) {
        Double value = (Double) container.get(key);
        if (value == null) {
            throw new IllegalStateException("No " + key + " value in " + container);
        }
        return value.intValue();
    }


    private final PythonBlockOutput myBlockOutput;
    private final Map<String, Object> myInfo;
    private final Deque<Frame> myFrames;
    private final String myMessage;
    private final String myClassName;
    private final String myTracebackText;

    public PythonRuntimeErrorInfo(PythonBlockOutput blockOutput) {
        Map<String, Object> info = blockOutput.errorInfo().get();
        if (info == null) {
            throw new IllegalArgumentException("Null error info");
        }
        myBlockOutput = blockOutput;
        myClassName = getErrorClassName(info);
        myInfo = info;
        myTracebackText = getTracebackText(info);

        // myInfo and myClassName must be assigned before this point, because framesFromDetails and
        // readMessage both read them.
        if (myTracebackText != null) {
            myFrames = new LinkedList<>();
        } else {
            myFrames = info.containsKey(FRAMES) ?
                    framesFromDetails() :
                    framesFromTraceback();
        }

        myMessage = readMessage();
    }

    public String getTracebackText() {
        return myTracebackText;
    }

    public PythonBlockOutput getBlockOutput() {
        return myBlockOutput;
    }

    public Map<String, Object> getInfo() {
        return myInfo;
    }

    public Deque<Frame> getFrames() {
        return myFrames;
    }

    public String getMessage() {
        return myMessage;
    }

    public String getPrettyMessage() {
        if (myMessage == null) {
            return "<no error message>";
        }
        return myMessage;
    }

    /**
     * Lines in the structured frames are used exactly as stored, with no shift to zero-based. A
     * frame map without f makes the Frame constructor throw IllegalArgumentException.
     */
    private Deque<Frame> framesFromDetails() {
        List<Map<String, Object>> frames = (List<Map<String, Object>>) myInfo.get(FRAMES);
        Deque<Frame> result = new LinkedList<>();
        for (Map<String, Object> f : frames) {
            String id = (String) f.get(FILENAME);
            int line = getInt(LINE, f);
            result.add(new Frame(id, line, (String) f.get(SOURCE_NAME)));
        }

        if (isSyntaxError(myClassName)) {
            Double line = (Double) getInfo().get(LINE);
            if (line != null) {
                String id = (String) getInfo().get(FILENAME);
                if (id == null) {
                    id = "<undefined>";
                }
                result.add(new Frame(id, line.intValue() - 1, null));
            }
        }

        return result;
    }

    private Deque<Frame> framesFromTraceback() {
        String traceback = getTraceback();
        Deque<Frame> result = new LinkedList<>();

        // Frame.read returns null for lines that are not frame lines, and those lines are dropped.
        String[] frames = traceback.split("\n");
        for (String f : frames) {
            Frame frame = Frame.read(f);
            if (frame != null) {
                result.add(frame);
            }
        }
        return result;
    }

    private String getTraceback() {
        String traceback = (String) myInfo.get(TRACEBACK);
        if (traceback == null) {
            throw new IllegalStateException("No traceback");
        }
        return traceback;
    }

    /**
     * Produces ClassName: message, such as ValueError: bad input, or the class name alone when m
     * is absent.
     */
    private String readMessage() {
        String cls = myClassName;
        String msg = (String) myInfo.get(MESSAGE);
        if (msg == null) {
            return cls;
        } else {
            return cls + ": " + msg;
        }
    }

    public String getCategory() {
        return myClassName;
    }

    /**
     * Returns capture group 1 of the first regexp match in the message, but only when the class
     * name equals desiredType; otherwise returns null. The pattern needs at least one group.
     * Because the message starts with the class name, a pattern can also match that prefix.
     */
    public String matchErrorInfo(String desiredType, Pattern regexp) {
        if (desiredType.equals(getCategory())) {
            Matcher match = regexp.matcher(getMessage());

            if (match.find()) {
                return match.group(1);
            }
        }

        return null;
    }
}

/*
 * Formats an IOException's stack frames as text, one frame per line, with no newline after the
 * last frame.
 */
package app.util;

import java.io.IOException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class ExceptionUtil {
    public static String formatStackTrace(IOException e) {
        return Stream.of(e.getStackTrace())
                .map(StackTraceElement::toString)
                .collect(Collectors.joining("\n"));
    }

}

package kd.bos.logging;

/**
 * Stand-in of the host platform's log factory: every log writes to standard error, each "{}" taking
 * the next argument.
 */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return (message, args) -> {
            StringBuilder text = new StringBuilder("INFO " + owner.getSimpleName() + " ");
            String[] parts = message.split("\\{}", -1);
            for (int i = 0; i < parts.length; i++) {
                text.append(parts[i]).append(i < parts.length - 1 && i < args.length ? String.valueOf(args[i]) : "");
            }
            System.err.println(text);
        };
    }
}

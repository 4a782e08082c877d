/*
 * Stand-in for the game's native side (the cocos2d-x game's C++ code, not part of this project).
 * The shadows beside this file receive every native call of AppActivity and the two ad bridges;
 * each call is kept here with its arguments, in order, and printed as one line.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeSide {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i == 0 ? "" : ", ")
                        .append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]"
                                : arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();

    static void receive(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (sCalls) {
            sCalls.add(call);
        }
        System.out.println("native side <- " + call);
    }

    /** The calls received so far whose name is one of names (all calls when none is given). */
    public static List<Call> calls(String... names) {
        List<Call> found = new ArrayList<>();
        synchronized (sCalls) {
            for (Call call : sCalls) {
                if (names.length == 0 || Arrays.asList(names).contains(call.name)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }
}

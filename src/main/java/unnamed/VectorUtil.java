package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/*
 * The formula interpreter of the battle scripts (/res/boss<N>.txt), the reward script
 * (/res/hort.txt) and the monster stat expressions (/res/fight/monster.txt).
 *
 * A script file holds one statement a line; empty lines and lines starting with // are skipped.
 *   name = expr          evaluates expr and writes it to the variable table under name
 *   expr                 evaluates expr for its effect, e.g. a call
 *   if (expr) {          runs the lines up to the matching } if expr is true (or a non-zero int),
 *   } else {             else the lines from here up to the matching }
 *   }                    blocks may nest
 * An expression, loosest operators first:
 *   a == b, a != b, a < b, a > b, a <= b, a >= b    gives true or false
 *   a + b, a - b, then a * b, a / b, a % b           integers; + with a string joins the texts
 *   -a, (a), 12, "text", true, false, [a, b, ...] (an array, e.g. for getRand)
 *   name                 a variable of the table the script runs with
 *   name(a, b, ...)      the function of that name in the added libraries (BuiltinFunctions is
 *                        always there); it gets the argument values in a Vector, read with pop.
 * Example:  if (jieduan == 0) {  /  setJD(1)  /  } else {  /  n = max(count, 2) * 10  /  }
 * An unknown name or a malformed line is printed with its line number and the script goes on.
 */
public final class VectorUtil {
    private String path = "";
    private String[] lines = new String[0];
    private Vector libraries = new Vector();
    private Hashtable vars;
    private String src;
    private int pos;

    public VectorUtil() {
        addLibrary(new BuiltinFunctions());
    }

    /** Takes the next argument of a call, first to last; null when none is left. */
    public static final Object pop(Vector args) {
        if (args.isEmpty()) {
            return null;
        }
        Object arg = args.elementAt(0);
        args.removeElementAt(0);
        return arg;
    }

    public final void addLibrary(Command library) {
        libraries.addElement(library);
    }

    public final void loadFile(String path) {
        this.path = path;
        String text;
        try {
            text = new String(UiUtil.readResource(path), "UTF-8");
        } catch (Exception e) {
            System.out.println(path + " not read: " + e);
            return;
        }
        Vector v = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            v.addElement(text.substring(start, end).trim());
        }
        v.addElement(text.substring(start).trim());
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    public final void run(Hashtable vars) {
        this.vars = vars;
        for (int i = 0; i < lines.length; i++) {
            src = lines[i];
            pos = 0;
            try {
                if (src.length() == 0 || src.startsWith("//")) {
                    continue;
                }
                if (src.startsWith("}")) {
                    // the else of a branch that has run
                    if (src.endsWith("{")) {
                        i = skipBlock(i);
                    }
                } else if (src.startsWith("if") && src.substring(2).trim().startsWith("(")) {
                    pos = 2;
                    Object test = expr();
                    expect("{");
                    end();
                    if (test instanceof BoolResult ? !((BoolResult) test).value : num(test) == 0) {
                        i = skipBlock(i); // lands on the } or on the } else {
                    }
                } else {
                    statement();
                }
            } catch (RuntimeException e) {
                System.out.println(path + " line " + (i + 1) + ": " + src + " : " + e);
            }
        }
    }

    public final Object evaluate(String expression, Hashtable vars) {
        this.vars = vars;
        src = expression;
        pos = 0;
        try {
            Object value = expr();
            end();
            return value;
        } catch (RuntimeException e) {
            System.out.println("formula " + expression + " : " + e);
            return null;
        }
    }

    /** Returns the line that closes the block opened at line i. */
    private int skipBlock(int i) {
        int depth = 1;
        while (++i < lines.length) {
            if (lines[i].startsWith("}") && --depth == 0) {
                return i;
            }
            if (lines[i].endsWith("{") && !lines[i].startsWith("//")) {
                depth++;
            }
        }
        return i;
    }

    private void statement() {
        String name = name();
        if (name.length() > 0 && accept("=") && !src.startsWith("=", pos)) {
            Object value = expr();
            end();
            if (value == null) {
                vars.remove(name);
            } else {
                vars.put(name, value);
            }
            return;
        }
        pos = 0;
        expr();
        end();
    }

    private Object expr() {
        Object a = sum();
        String[] ops = { "==", "!=", "<=", ">=", "<", ">" };
        for (int k = 0; k < ops.length; k++) {
            if (accept(ops[k])) {
                Object b = sum();
                if (k < 2) {
                    return new BoolResult(String.valueOf(a).equals(String.valueOf(b)) == (k == 0));
                }
                int x = num(a);
                int y = num(b);
                return new BoolResult(k == 2 ? x <= y : k == 3 ? x >= y : k == 4 ? x < y : x > y);
            }
        }
        return a;
    }

    private Object sum() {
        Object a = term();
        while (true) {
            if (accept("+")) {
                Object b = term();
                a = a instanceof IntValue && b instanceof IntValue ? (Object) new IntValue(num(a) + num(b))
                        : new Text(String.valueOf(a) + b);
            } else if (accept("-")) {
                a = new IntValue(num(a) - num(term()));
            } else {
                return a;
            }
        }
    }

    private Object term() {
        Object a = unary();
        while (true) {
            int op = accept("*") ? 0 : accept("/") ? 1 : accept("%") ? 2 : -1;
            if (op < 0) {
                return a;
            }
            int b = num(unary());
            a = new IntValue(op == 0 ? num(a) * b : op == 1 ? num(a) / b : num(a) % b);
        }
    }

    private Object unary() {
        if (accept("-")) {
            return new IntValue(-num(unary()));
        }
        if (accept("(")) {
            Object value = expr();
            expect(")");
            return value;
        }
        if (accept("[")) {
            Vector v = list("]");
            Callable[] items = new Callable[v.size()];
            v.copyInto(items);
            return new ArrayValue(items);
        }
        if (accept("\"")) {
            int end = src.indexOf('"', pos);
            if (end < 0) {
                throw new RuntimeException("missing \"");
            }
            String text = src.substring(pos, end);
            pos = end + 1;
            return new Text(text);
        }
        String name = name();
        if (name.length() == 0) {
            throw new RuntimeException("syntax error at " + pos);
        }
        if (java.lang.Character.isDigit(name.charAt(0))) {
            return new IntValue(name);
        }
        if (name.equals("true") || name.equals("false")) {
            return new BoolResult(name);
        }
        if (accept("(")) {
            Vector args = list(")");
            for (int i = 0; i < libraries.size(); i++) {
                Command library = (Command) libraries.elementAt(i);
                for (int j = 0; j < library.names.length; j++) {
                    if (library.names[j].equals(name)) {
                        return library.dispatch(args, j);
                    }
                }
            }
            throw new RuntimeException("unknown function " + name);
        }
        Object value = vars.get(name);
        if (value == null) {
            throw new RuntimeException("unknown variable " + name);
        }
        return value;
    }

    private Vector list(String close) {
        Vector v = new Vector();
        if (!accept(close)) {
            do {
                v.addElement(expr());
            } while (accept(","));
            expect(close);
        }
        return v;
    }

    private String name() {
        accept("");
        int start = pos;
        for (char c; pos < src.length() && ((c = src.charAt(pos)) == '_' || java.lang.Character.isDigit(c)
                || java.lang.Character.isLowerCase(c) || java.lang.Character.isUpperCase(c)); pos++) {
        }
        return src.substring(start, pos);
    }

    /** Skips spaces, then takes token if it comes next. */
    private boolean accept(String token) {
        while (pos < src.length() && src.charAt(pos) <= ' ') {
            pos++;
        }
        if (src.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new RuntimeException("expected " + token + " at " + pos);
        }
    }

    private void end() {
        if (accept("") && pos < src.length()) {
            throw new RuntimeException("syntax error at " + pos);
        }
    }

    private static int num(Object value) {
        return ((IntValue) value).value;
    }
}

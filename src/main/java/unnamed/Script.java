package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One loaded script file (.s) and its run state. ScriptManager keeps one instance per path and ticks it every frame.
 *
 * <pre>
 * File format: UTF-8 text, one statement or label per line; blank lines are ignored; '#' starts a comment
 * (outside strings) that runs to the end of the line.
 *
 *   label:                                  a label (any word ending in ':', alone on its line)
 *   handler.command(arg, arg, ...)          a call
 *   if handler.command(...) goto label      jump if the call's result is true / not 0
 *   if handler.command(...) == n goto label jump if the result equals n
 *   if handler.command(...) != n goto label jump if the result differs from n
 *   goto label
 *   end                                     the script stops (as at the end of the file)
 *
 *   arg:  an int (-12), a "string" (no '"' inside), true, false, or a call whose result is the argument
 *
 * Example:
 *   main:
 *       main.toMenu("/gamess/menu.s")
 *       if menu.getSelect() == 1 goto help
 *       map.setLabel(3, main.getSelect())
 *       end
 *   help:
 *       main.say("Help", 0, 1)
 *       goto main
 *
 * handler is a name given to ScriptManager.register ("main", "temp", "map", "bm", "note", "menu"). A call pushes its
 * arguments left to right and dispatches the command to the handler, which pops them last first (readInt,
 * readString, readBoolean) and may push results (pushInt, pushBoolean, pushString) for an enclosing call or if.
 * Arguments the handler leaves are dropped after the call. A handler may make the script wait after the call
 * (setActive(false)) until something calls setActive(true); a result pushed while it waits is there when it
 * resumes. Results nothing uses are dropped at the next statement. true is 1 and false is 0 in comparisons.
 * start(label) (re)starts the script at a label. tick() runs statements until the script waits or ends; a jump back
 * to an earlier line also ends the tick, so a polling loop runs once per frame.
 * </pre>
 */
public class Script {

	/**
	 * tick's switch handles every kind but END; END and any other value fall to default and stop
	 * the script.
	 */
	static final int STATEMENT = 0, PUSH_INT = 1, PUSH_STRING = 2, PUSH_BOOL = 3, CALL = 4, IF = 5, GOTO = 6, END = 7;
	/**
	 * 0 means the IF tests the top value for non-zero.
	 */
	static final int EQ = 1, NE = 2;

	/** Resource path; ScriptManager's key. */
	public String name;
	/** Index in ScriptManager.scripts. */
	public byte slot;

	private Vector program = new Vector();      // one Instruction per statement
	private Hashtable labels = new Hashtable(); // label -> Integer index in program
	private Vector stack = new Vector();
	private int pc = -1;                        // next instruction; -1: not started or ended
	private boolean active = true;
	/**
	 * pop lowers low to the smallest stack size reached, so CALL can tell how many arguments the
	 * handler consumed.
	 */
	private int low;                            // lowest stack size during the current call

	/** Loads and compiles the script at path from the jar; throws RuntimeException if it is missing or broken. */
	public void setName(String path) {
		name = path;
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) throw new RuntimeException("no script " + path);
		String text;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			text = new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e.getMessage());
		}
		int lineNo = 0;
		// <= length gives one last pass after a trailing newline, on an empty line that
		// compileLine ignores. A '\r' before '\n' is skipped by tokens as blank, so CRLF files
		// compile.
		for (int from = 0; from <= text.length(); lineNo++) {
			int to = text.indexOf('\n', from);
			if (to < 0) to = text.length();
			try {
				compileLine(tokens(text.substring(from, to)));
			} catch (RuntimeException e) {
				throw new RuntimeException(path + " line " + (lineNo + 1) + ": " + e.getMessage());
			}
			from = to + 1;
		}
		// Labels may be defined after their use, so targets are checked only once the whole file
		// is compiled; jump relies on every target existing.
		for (int i = 0; i < program.size(); i++) {
			Instruction r = (Instruction) program.elementAt(i);
			if ((r.kind == IF || r.kind == GOTO) && labels.get(r.tag) == null)
				throw new RuntimeException(path + ": no label " + r.tag);
		}
	}

	/** (Re)starts the script at label; it runs when ScriptManager next ticks it. */
	public void start(String label) {
		Integer at = (Integer) labels.get(label);
		// Clears leftovers of a previous run so no argument or result carries over.
		stack.removeAllElements();
		low = 0;
		active = true;
		// An unknown label leaves the script stopped (pc -1) and only prints a message.
		pc = at == null ? -1 : at.intValue();
		if (at == null) System.out.println("no label " + label + " in " + name);
	}

	/** false: the script waits after the current call; true: it goes on after that call. */
	public void setActive(boolean run) {
		active = run;
	}

	/** Runs statements until the script waits, ends or jumps back. */
	public void tick() {
		// Running off the end stops the script like end, though pc then stays at program.size()
		// rather than -1.
		while (active && pc >= 0 && pc < program.size()) {
			Instruction r = (Instruction) program.elementAt(pc++);
			switch (r.kind) {
			case STATEMENT:
				// Every source line compiles to a leading STATEMENT, so results unused by the
				// previous line are dropped here.
				stack.removeAllElements();
				break;
			case PUSH_INT:
				pushInt(r.operand);
				break;
			case PUSH_STRING:
				pushString(r.tag);
				break;
			case PUSH_BOOL:
				pushBoolean(r.operand != 0);
				break;
			case CALL:
				// Example: stack [x, a, b] with 2 arguments gives base 1; the handler pops b (low
				// 2) and pushes r, and the loop below removes a, leaving [x, r].
				int base = stack.size() - r.operand2;
				low = stack.size();
				// operand is the dot's index in tag, splitting "handler.command" into its two
				// parts.
				ScriptManager.getInstance().dispatch(this, r.tag.substring(0, r.operand), r.tag.substring(r.operand + 1));
				// Runs even when the handler made the script wait, so the stack is tidy when it
				// resumes.
				while (low > base) {     // drop the arguments the handler left, keep what it pushed
					stack.removeElementAt(base);
					low--;
				}
				break;
			case IF:
				// The value is read without popping; an empty stack counts as 0 and a string on
				// top throws ClassCastException.
				int v = stack.isEmpty() ? 0 : toInt(stack.lastElement());
				if (r.operand2 == EQ ? v == r.operand : r.operand2 == NE ? v != r.operand : v != 0) {
					// A backward jump returns at once, ending this tick with pc already at the
					// label.
					if (!jump(r.tag)) return;
				}
				break;
			case GOTO:
				if (!jump(r.tag)) return;
				break;
			default:
				// The script then stays stopped until start is called.
				pc = -1;
			}
		}
	}

	public int readInt() {
		return toInt(pop());
	}

	public String readString() {
		// Any value becomes text: Integer 5 reads as "5", a Boolean as "true" or "false".
		return String.valueOf(pop());
	}

	public boolean readBoolean() {
		return toInt(pop()) != 0;
	}

	public void pushInt(int v) {
		stack.addElement(new Integer(v));
	}

	public void pushBoolean(boolean v) {
		stack.addElement(new Boolean(v));
	}

	public void pushString(String v) {
		stack.addElement(v);
	}

	private Object pop() {
		// An empty stack makes lastElement throw NoSuchElementException.
		Object v = stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		if (stack.size() < low) low = stack.size();
		return v;
	}

	/**
	 * Only Integer and Boolean convert; a String throws ClassCastException.
	 */
	private static int toInt(Object v) {
		if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
		return ((Integer) v).intValue();
	}

	/** Jumps to label; false if it jumped back, which ends this tick. */
	private boolean jump(String label) {
		int from = pc - 1;
		pc = ((Integer) labels.get(label)).intValue();
		// from is the jump itself. A label always points at a line's leading STATEMENT, so a jump
		// to its own line or earlier returns false and a polling loop runs once per tick.
		return pc > from;
	}

	private void compileLine(Vector t) {
		if (t.isEmpty()) return;
		String word = (String) t.elementAt(0);
		// length > 1 rejects a bare ':' and a leading quote marks a string, not a label. A label
		// holds the next instruction's index, so one at the end of the file stops the script.
		if (t.size() == 1 && word.length() > 1 && word.endsWith(":") && !word.startsWith("\"")) {
			String label = word.substring(0, word.length() - 1);
			if (labels.get(label) != null) throw new RuntimeException("label " + label + " twice");
			labels.put(label, new Integer(program.size()));
			return;
		}
		add(STATEMENT, 0, 0, null);
		int i;
		if (word.equals("end")) {
			add(END, 0, 0, null);
			i = 1;
		} else if (word.equals("goto")) {
			add(GOTO, 0, 0, get(t, 1));
			i = 2;
		} else if (word.equals("if")) {
			// The call compiles before IF, so its result is on the stack when IF tests it.
			i = compileCall(t, 1);
			int cmp = 0, n = 0;
			if (get(t, i).equals("==") || get(t, i).equals("!=")) {
				cmp = get(t, i).equals("==") ? EQ : NE;
				// n must be an int literal; anything else throws NumberFormatException, reported
				// by setName with the line number.
				n = Integer.parseInt(get(t, i + 1));
				i += 2;
			}
			if (!get(t, i).equals("goto")) throw new RuntimeException("goto expected");
			add(IF, n, cmp, get(t, i + 1));
			i += 2;
		} else {
			i = compileCall(t, 0);
		}
		// Any token left over, such as text after the goto label, is an error.
		if (i < t.size()) throw new RuntimeException("unexpected " + get(t, i));
	}

	/** Compiles the call at t[i] (its arguments first); returns the index after it. */
	private int compileCall(Vector t, int i) {
		String target = get(t, i);
		int dot = target.indexOf('.');
		// dot <= 0 rejects a missing dot or an empty handler name. The first dot splits, so
		// "a.b.c" is handler a, command b.c.
		if (dot <= 0 || target.startsWith("\"") || !get(t, i + 1).equals("("))
			throw new RuntimeException("handler.command( expected at " + target);
		i += 2;
		int args = 0;
		if (get(t, i).equals(")")) i++;
		else for (;;) {
			String arg = get(t, i);
			if (arg.startsWith("\"")) {
				// The token keeps its opening quote; substring(1) drops it, and "" gives an empty
				// string.
				add(PUSH_STRING, 0, 0, arg.substring(1));
				i++;
			} else if (arg.equals("true") || arg.equals("false")) {
				add(PUSH_BOOL, arg.equals("true") ? 1 : 0, 0, null);
				i++;
			} else if (arg.length() > 0 && (arg.charAt(0) == '-' || Character.isDigit(arg.charAt(0)))) {
				add(PUSH_INT, Integer.parseInt(arg), 0, null);
				i++;
			} else {
				// A nested call compiles in place, so its result lands in argument order.
				i = compileCall(t, i);
			}
			args++;
			// get gives "" past the end, so a missing ')' reports ", or ) expected" instead of an
			// index exception.
			String sep = get(t, i++);
			if (sep.equals(")")) break;
			if (!sep.equals(",")) throw new RuntimeException(", or ) expected after argument " + args);
		}
		add(CALL, dot, args, target);
		return i;
	}

	private void add(int kind, int operand, int operand2, String tag) {
		Instruction r = new Instruction(this);
		r.kind = (byte) kind;
		r.operand = operand;
		r.operand2 = operand2;
		r.tag = tag;
		program.addElement(r);
	}

	private static String get(Vector t, int i) {
		return i < t.size() ? (String) t.elementAt(i) : "";
	}

	/** Splits a line into words, "(", ")", ",", "==", "!=" and strings (kept with their opening quote). */
	private static Vector tokens(String s) {
		Vector t = new Vector();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Strings are consumed whole below, so '#' starts a comment only outside them.
			if (c == '#') break;
			if (c <= ' ') {
				i++;
			} else if (c == '"') {
				int end = s.indexOf('"', i + 1);
				if (end < 0) throw new RuntimeException("string not closed");
				// The opening quote stays on to tell strings from words; a string cannot contain
				// '"'.
				t.addElement(s.substring(i, end));
				i = end + 1;
			} else if ("(),".indexOf(c) >= 0) {
				t.addElement(s.substring(i, i + 1));
				i++;
			} else if (s.startsWith("==", i) || s.startsWith("!=", i)) {
				t.addElement(s.substring(i, i + 2));
				i += 2;
			} else {
				int j = i;
				while (j < s.length() && s.charAt(j) > ' ' && "(),\"#=!".indexOf(s.charAt(j)) < 0) j++;
				if (j == i) throw new RuntimeException("unexpected " + c);
				t.addElement(s.substring(i, j));
				i = j;
			}
		}
		return t;
	}
}

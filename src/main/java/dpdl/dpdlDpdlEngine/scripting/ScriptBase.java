/*
 * Interprets script lines buffered in ScriptLineBuffer. Each run executes only the lines added
 * since the previous run, after first registering every new "func" header so a function can be
 * called above its definition. Variables live in a stack of frames: frame 0 holds globals, and
 * each script function call pushes a frame of locals and pops it when the call ends. Names that no
 * frame holds fall through to ScriptObjectBridge and then to the extension classes built from the
 * settings file. currentLine tracks the statement being run so errors name it.
 */
package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.ApiDescriptions;
import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The interpreter core over ScriptLineBuffer. One statement a line, # comments, a trailing ...
 * joins lines, strings in double quotes. Statements: an expression (mostly a call),
 * "target = expression" (a leading int, long, double, string or object declares a script
 * variable), "func name(a, b)" ... "end", and "return expression". Expressions: numbers, strings,
 * names, calls, name[index], parentheses, + - * /.
 *
 * A call goes to the script functions, the natives, ScriptObjectBridge, then each extension of the
 * settings file, in turn; NotHandledException means "try the next". A name is read from the script
 * variables, then the bridge (v.P), then the extensions. An assignment to a name that is not a
 * script variable and not declared is offered to the bridge (v.P) and the extensions first; when
 * none takes it, it makes a script variable. name[i] reads and writes go to the extensions
 * (callMethod, setProperty).
 */
public abstract class ScriptBase implements ScriptContext
{
	public static final byte[] nullBytes = "null".getBytes();
	public static final byte[] defaultBytes = "0".getBytes();

	/**
	 * Padded with spaces so the test in execute matches whole words only: " in " does not match
	 * inside " int ".
	 */
	private static final String TYPES = " int long double string object ";

	private ScriptLineBuffer buffer = new ScriptLineBuffer();
	/**
	 * Maps a function name to {Integer first body line, String[] parameter names}; a later func
	 * with the same name replaces the earlier one.
	 */
	private HashMap functions = new HashMap();
	/**
	 * Index 0 is the global frame; the last element is the frame of the function running now.
	 */
	private ArrayList frames = new ArrayList();
	private ScriptObjectBridge bridge = new ScriptObjectBridge();
	/**
	 * Tried in Hashtable enumeration order, which is not necessarily the order of the settings
	 * file.
	 */
	private ArrayList extensions = new ArrayList();
	/**
	 * First buffered line not yet run; it is set to the buffer size after every run, even a failed
	 * one.
	 */
	private int executed = 0;
	/**
	 * Lines whose func headers are already registered, so a run never rescans them.
	 */
	private int scanned = 0;
	private int currentLine = 0;

	/** Any throw of the licence check means unlicensed. */
	public static boolean isUnlicensed()
	{
		try
		{
			return !new LicenseChecker().checkLicense();
		}
		catch (Throwable t)
		{
			return true;
		}
	}

	protected ScriptBase()
	{
		// Ensures frames is never empty, so frame() and frames.get(0) always work.
		frames.add(new HashMap());
		bridge.setListener(this);
		Hashtable ext = EngineSettings.getExtensions();
		if (ext != null)
		{
			for (Enumeration e = ext.elements(); e.hasMoreElements();)
			{
				String className = ((String)e.nextElement()).trim();
				try
				{
					// An extension needs a public no-argument constructor; if creating it throws,
					// the error is logged and the extension is left out.
					Object handler = Class.forName(className).getDeclaredConstructor().newInstance();
					if (handler instanceof ScriptListener) ((ScriptListener)handler).setListener(this);
					extensions.add(handler);
				}
				catch (Exception ex)
				{
					DpdlLogger.log("Error loading extension " + className + " " + ex);
				}
			}
		}
	}

	/** Natives of the engine (DPDLLIB_*); NotHandledException when the name is not one. */
	protected abstract Object nativeCall(String name, ArrayList args) throws ScriptException;

	/** Adds a line; an unbalanced quote or parenthesis throws RuntimeException. */
	public void addLine(String line)
	{
		buffer.addLine(line);
	}

	/** Adds the lines of a file; false when it cannot be read or has an unbalanced line. */
	protected boolean addFile(String file)
	{
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(file));
			try
			{
				String line;
				while ((line = in.readLine()) != null) buffer.addLine(line);
			}
			finally
			{
				in.close();
			}
			return true;
		}
		catch (IOException e)
		{
			DpdlLogger.log("Error reading script " + file + " " + e.getMessage());
		}
		catch (RuntimeException e)
		{
			DpdlLogger.log("Error in script " + file + ": " + e.getMessage());
		}
		return false;
	}

	/** Binds a script variable. */
	public void setVariable(String name, Object value)
	{
		((HashMap)frames.get(0)).put(name, value);
	}

	/** Runs the lines added since the last run; false on an error, which is reported. */
	protected synchronized boolean run()
	{
		// The end is fixed before running. Lines that include adds during the run are executed by
		// include itself, and the finally block then marks them executed so they do not run twice.
		int to = buffer.lines.size();
		try
		{
			runRange(executed, to);
			return true;
		}
		catch (ScriptException e)
		{
			DpdlLogger.log("Error in line " + (currentLine + 1) + ": " + e.getMessage());
		}
		catch (RuntimeException e)
		{
			DpdlLogger.log("Error in line " + (currentLine + 1) + ": " + e);
		}
		finally
		{
			executed = buffer.lines.size();
		}
		return false;
	}

	private void runRange(int from, int to) throws ScriptException
	{
		// Scans from scanned, not from. A header "func add(a, b)" on line i registers add with
		// body start i+1 and parameters {"a", "b"}.
		for (int i = scanned; i < to; i++)
		{
			String line = statement(i);
			if (line.startsWith("func ") || line.startsWith("func\t"))
			{
				String head = line.substring(5).trim();
				int open = head.indexOf('(');
				if (open < 0 || !head.endsWith(")")) throw new ScriptException("bad function " + line);
				String params = head.substring(open + 1, head.length() - 1).trim();
				functions.put(head.substring(0, open).trim(),
						new Object[] {new Integer(i + 1), params.length() == 0 ? new String[0] : params.split("\\s*,\\s*")});
			}
		}
		scanned = Math.max(scanned, to);
		runLines(from, to, false);
	}

	private String statement(int index)
	{
		String line = buffer.lineAt(index);
		boolean inString = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			// Skips the character after a backslash inside a string, so \" does not end the
			// string. Example: x = "a#b" # note becomes x = "a#b".
			if (c == '\\' && inString) i++;
			else if (c == '"') inString = !inString;
			else if (c == '#' && !inString) return line.substring(0, i).trim();
		}
		return line.trim();
	}

	/** Returns a one-element array holding the value of a return statement, or null. */
	private Object[] runLines(int from, int to, boolean inFunction) throws ScriptException
	{
		for (int i = from; i < to; i++)
		{
			currentLine = i;
			String line = statement(i);
			if (line.length() == 0) continue;
			if (line.startsWith("func ") || line.startsWith("func\t"))
			{
				while (++i < to && !statement(i).equals("end"));
				if (i >= to) throw new ScriptException("func without end");
			}
			else if (line.equals("end"))
			{
				// At top level a stray end is ignored; inside a function it ends the call with no
				// value.
				if (inFunction) return null;
			}
			else if (line.equals("return") || line.startsWith("return ") || line.startsWith("return("))
			{
				// "return" is six characters, so "return(x)" leaves "(x)" and a bare return yields
				// null.
				String rest = line.substring(6).trim();
				return new Object[] {rest.length() == 0 ? null : eval(rest)};
			}
			else execute(line);
		}
		return null;
	}

	private void execute(String line) throws ScriptException
	{
		int eq = assignIndex(line);
		String target = (eq < 0 ? line : line.substring(0, eq)).trim();
		int sp = target.indexOf(' ');
		// For "int x = 5", eq is 6 and target "int x". The leading type word makes it typed, and x
		// is declared in the current frame, so inside a function it is a local. "int y" with no =
		// declares y as null.
		boolean typed = sp > 0 && TYPES.indexOf(" " + target.substring(0, sp) + " ") >= 0;
		if (typed) target = target.substring(sp + 1).trim();
		if (eq < 0)
		{
			if (typed) frame().put(target, null);
			else eval(line);
			return;
		}
		Object value = eval(line.substring(eq + 1));
		if (target.endsWith("]"))
		{
			int b = target.indexOf('[');
			Object index = eval(target.substring(b + 1, target.length() - 1));
			for (int i = 0; i < extensions.size(); i++)
			{
				try
				{
					((ScriptApi)extensions.get(i)).setProperty(target.substring(0, b).trim(), index, value);
					return;
				}
				catch (NotHandledException e) {}
			}
			throw new ScriptException("no handler for " + target);
		}
		// An existing variable is updated in the frame that holds it. An unknown untyped name is
		// offered to the bridge, then to the extensions, and only then created in the current
		// frame.
		HashMap scope = scopeOf(target);
		if (typed || scope != null)
		{
			(typed ? frame() : scope).put(target, value);
			return;
		}
		try
		{
			bridge.setVariable(target, value);
			return;
		}
		catch (NotHandledException e) {}
		for (int i = 0; i < extensions.size(); i++)
		{
			try
			{
				((ScriptApi)extensions.get(i)).setVariable(target, value);
				return;
			}
			catch (NotHandledException e) {}
		}
		frame().put(target, value);
	}

	/** The index of the assignment '=' outside strings and brackets, or -1. */
	private static int assignIndex(String line)
	{
		int depth = 0;
		boolean inString = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (inString)
			{
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			}
			else if (c == '"') inString = true;
			else if (c == '(' || c == '[') depth++;
			else if (c == ')' || c == ']') depth--;
			else if (c == '=' && depth == 0 && (i + 1 >= line.length() || line.charAt(i + 1) != '=')
					&& (i == 0 || "=!<>".indexOf(line.charAt(i - 1)) < 0)) return i;
		}
		return -1;
	}

	private HashMap frame()
	{
		return (HashMap)frames.get(frames.size() - 1);
	}

	private HashMap scopeOf(String name)
	{
		// Only the current frame and the globals are searched; a caller's locals are not visible
		// inside a function it calls.
		if (frame().containsKey(name)) return frame();
		if (((HashMap)frames.get(0)).containsKey(name)) return (HashMap)frames.get(0);
		return null;
	}

	public Object lookupVariable(String name)
	{
		HashMap scope = scopeOf(name);
		// Gives null both for an unknown name and for a variable holding null; it never throws.
		return scope == null ? null : scope.get(name);
	}

	private Object readVariable(String name) throws ScriptException
	{
		HashMap scope = scopeOf(name);
		if (scope != null) return scope.get(name);
		try
		{
			return bridge.getVariable(name);
		}
		catch (NotHandledException e) {}
		for (int i = 0; i < extensions.size(); i++)
		{
			try
			{
				return ((ScriptApi)extensions.get(i)).getVariable(name);
			}
			catch (NotHandledException e) {}
		}
		throw new ScriptException("unknown variable " + name);
	}

	private Object readIndex(String name, Object index) throws ScriptException
	{
		for (int i = 0; i < extensions.size(); i++)
		{
			try
			{
				return ((ScriptApi)extensions.get(i)).callMethod(name, index);
			}
			catch (NotHandledException e) {}
		}
		throw new ScriptException("no handler for " + name + "[" + index + "]");
	}

	/** Runs a script function (or any call a script can make) with the given arguments. */
	public synchronized Object callFunction(String name, ArrayList args) throws ScriptException
	{
		Object[] function = (Object[])functions.get(name);
		if (function != null)
		{
			String[] params = (String[])function[1];
			// Arguments bind to parameters by position, and a different count is an error.
			if (params.length != args.size()) throw new ScriptException(name + " takes " + params.length + " arguments");
			HashMap locals = new HashMap();
			for (int i = 0; i < params.length; i++) locals.put(params[i], args.get(i));
			int line = currentLine;
			frames.add(locals);
			try
			{
				// The body runs until its end or return. A thrown error still pops the frame and
				// restores currentLine in the finally block, so later errors name the caller's
				// line.
				Object[] result = runLines(((Integer)function[0]).intValue(), buffer.lines.size(), true);
				return result == null ? null : result[0];
			}
			finally
			{
				frames.remove(frames.size() - 1);
				currentLine = line;
			}
		}
		// Built-ins are checked after script functions, so a script function named println takes
		// precedence.
		if (name.equals("println") || name.equals("print"))
		{
			String text = args.size() == 0 ? "" : String.valueOf(args.get(0));
			if (name.equals("println")) System.out.println(text);
			else System.out.print(text);
			return null;
		}
		if (name.equals("api"))
		{
			ApiDescriptions.printAll();
			return null;
		}
		if (name.equals("getApi")) return ApiDescriptions.getApiText();
		if (name.equals("include"))
		{
			int from = buffer.lines.size();
			// Returns Integer 0 when the file cannot be read or has an unbalanced line, and 1
			// after its lines have run.
			if (!addFile(String.valueOf(args.get(0)))) return new Integer(0);
			int line = currentLine;
			runRange(from, buffer.lines.size());
			currentLine = line;
			return new Integer(1);
		}
		try
		{
			return nativeCall(name, args);
		}
		catch (NotHandledException e) {}
		try
		{
			return bridge.invokeFunction(name, args);
		}
		catch (NotHandledException e) {}
		for (int i = 0; i < extensions.size(); i++)
		{
			try
			{
				return ((ScriptApi)extensions.get(i)).invokeFunction(name, args);
			}
			catch (NotHandledException e) {}
		}
		throw new ScriptException("unknown function " + name);
	}

	private Object eval(String text) throws ScriptException
	{
		Expression e = new Expression(text);
		Object value = e.sum();
		e.skip();
		// The whole text must be consumed: "1 2" fails with unexpected 2.
		if (e.p < text.length()) throw new ScriptException("unexpected " + text.substring(e.p));
		return value;
	}

	private static Object arith(char op, Object a, Object b) throws ScriptException
	{
		// + with any non-number concatenates text: "a" + 1 gives "a1".
		if (op == '+' && !(a instanceof Number && b instanceof Number)) return String.valueOf(a) + String.valueOf(b);
		if (!(a instanceof Number && b instanceof Number)) throw new ScriptException("not a number: " + a + " " + op + " " + b);
		Number x = (Number)a, y = (Number)b;
		if (x instanceof Double || y instanceof Double)
		{
			double u = x.doubleValue(), v = y.doubleValue();
			// Any Double operand makes the result a Double.
			return new Double(op == '+' ? u + v : op == '-' ? u - v : op == '*' ? u * v : u / v);
		}
		long u = x.longValue(), v = y.longValue();
		// Otherwise it computes in long and narrows to Integer unless an operand is a Long.
		// 2147483647 + 1 gives -2147483648, 7 / 2 gives 3, and dividing by zero throws
		// ArithmeticException, which run reports.
		long r = op == '+' ? u + v : op == '-' ? u - v : op == '*' ? u * v : u / v;
		if (x instanceof Long || y instanceof Long) return new Long(r);
		return new Integer((int)r);
	}

	private final class Expression
	{
		private final String s;
		private int p = 0;

		Expression(String s)
		{
			this.s = s;
		}

		void skip()
		{
			while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
		}

		boolean eat(char c)
		{
			skip();
			if (p < s.length() && s.charAt(p) == c)
			{
				p++;
				return true;
			}
			return false;
		}

		/**
		 * Recursive descent: sum over product over unary, each loop left-associative. "2+3*4"
		 * gives 14 and "8-2-1" gives 5.
		 */
		Object sum() throws ScriptException
		{
			Object v = product();
			while (true)
			{
				if (eat('+')) v = arith('+', v, product());
				else if (eat('-')) v = arith('-', v, product());
				else return v;
			}
		}

		Object product() throws ScriptException
		{
			Object v = unary();
			while (true)
			{
				if (eat('*')) v = arith('*', v, unary());
				else if (eat('/')) v = arith('/', v, unary());
				else return v;
			}
		}

		Object unary() throws ScriptException
		{
			// Negation is 0 minus the operand, so "-2.5" becomes Double -2.5.
			if (eat('-')) return arith('-', new Integer(0), unary());
			return primary();
		}

		Object primary() throws ScriptException
		{
			skip();
			if (p >= s.length()) throw new ScriptException("missing value in " + s);
			char c = s.charAt(p);
			if (c == '(')
			{
				p++;
				Object v = sum();
				if (!eat(')')) throw new ScriptException("missing ) in " + s);
				return v;
			}
			if (c == '"')
			{
				StringBuffer sb = new StringBuffer();
				// Handles the escapes \n and \t; any other escaped character is kept literally, so
				// \" yields a quote.
				while (++p < s.length() && s.charAt(p) != '"')
				{
					char ch = s.charAt(p);
					if (ch == '\\' && p + 1 < s.length())
					{
						ch = s.charAt(++p);
						if (ch == 'n') ch = '\n';
						else if (ch == 't') ch = '\t';
					}
					sb.append(ch);
				}
				p++;
				return sb.toString();
			}
			int start = p;
			if (Character.isDigit(c))
			{
				while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
				String number = s.substring(start, p);
				if (number.indexOf('.') >= 0) return new Double(number);
				long value = Long.parseLong(number);
				// Whole numbers that fit an int become Integer and larger ones Long; 5000000000
				// becomes a Long.
				return value == (int)value ? (Object)new Integer((int)value) : (Object)new Long(value);
			}
			if (!Character.isJavaIdentifierStart(c)) throw new ScriptException("unexpected " + s.substring(p));
			while (p < s.length() && (Character.isJavaIdentifierPart(s.charAt(p)) || s.charAt(p) == '.')) p++;
			String name = s.substring(start, p);
			if (eat('('))
			{
				ArrayList args = new ArrayList();
				// An empty pair of parentheses calls with no arguments.
				if (!eat(')'))
				{
					do args.add(sum()); while (eat(','));
					if (!eat(')')) throw new ScriptException("missing ) in " + s);
				}
				return callFunction(name, args);
			}
			if (eat('['))
			{
				Object index = sum();
				if (!eat(']')) throw new ScriptException("missing ] in " + s);
				return readIndex(name, index);
			}
			return readVariable(name);
		}
	}
}

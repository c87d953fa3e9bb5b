/*
 * Turns a JMS selector string into a tree of Nodes once, in the constructor, by recursive descent
 * over a one-token lookahead scanner (next, is, accept, expect). bool, num and ident check operand
 * kinds while parsing, so type errors fail at construction with an InvalidSelectorException.
 * isSelected walks the tree with eval for each message, reading header fields and properties
 * through value. Numbers are normalised to Long or Double so that compare and arith need only two
 * numeric types. The scanner fields are used only during parsing.
 */
package com.zalneno.swiftlet.queue;

import com.zalneno.tools.sql.LikeComparator;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import java.util.ArrayList;

/**
 * A JMS message selector, parsed once and evaluated per message in three-valued logic (null is
 * unknown): a message is selected only when the expression is true. No selector, or an empty
 * one, selects every message.
 */
public class Selector {
	/**
	 * Node kinds; eval switches on these.
	 */
	static final int LITERAL = 0, IDENT = 1, NOT = 2, AND = 3, OR = 4, CMP = 5, ARITH = 6, NEG = 7, BETWEEN = 8, IN = 9, LIKE = 10, ISNULL = 11;
	/**
	 * Token types the scanner produces.
	 */
	static final int T_EOF = 0, T_STRING = 1, T_NUMBER = 2, T_WORD = 3, T_OP = 4;
	/**
	 * Matched ignoring case; parsePrimary refuses these as identifier names.
	 */
	static final String[] RESERVED = {"NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "NULL", "TRUE", "FALSE", "ESCAPE"};
	// LikeComparator's escape character that means "no escape"
	static final char NO_ESCAPE = (char) 255;

	/**
	 * One parse-tree node; its kind decides which of the fields below eval reads.
	 */
	static class Node {
		int kind;
		String op = null; // operator or identifier
		Object value = null; // literal or LIKE pattern
		/**
		 * For BETWEEN, a is the tested value, b the lower bound and c the upper bound; the other
		 * kinds leave c null.
		 */
		Node a = null, b = null, c = null;
		ArrayList list = null; // IN
		/**
		 * Set only on BETWEEN, IN, LIKE and ISNULL nodes, and eval negates their result after the
		 * test.
		 */
		boolean not = false;
		char escape = NO_ESCAPE;

		Node(int kind, String op, Node a, Node b) {
			this.kind = kind;
			this.op = op;
			this.a = a;
			this.b = b;
		}
	}

	/**
	 * The source text as given, kept for error messages.
	 */
	String selector = null;
	/**
	 * Stays null for a null, empty or blank selector, which isSelected treats as selecting
	 * everything.
	 */
	Node root = null;

	// the scanner's state while parsing
	String text = null;
	/**
	 * Index of the next unread character.
	 */
	int pos = 0;
	/**
	 * The current lookahead token: type and raw text in tok, and the decoded string or number in
	 * val for T_STRING and T_NUMBER.
	 */
	int type = T_EOF;
	String tok = null;
	Object val = null;

	public Selector(String selector) throws InvalidSelectorException {
		this.selector = selector;
		text = selector == null ? "" : selector;
		next();
		if (type != T_EOF) {
			// bool rejects a whole selector that can only be a number or string, such as "1 + 2"
			// or "'x'". An identifier passes, because its type is only known per message.
			root = bool(parseOr());
			// Leftover tokens fail here. For example, "a = 1 b" gives unexpected 'b', and "a = b =
			// c" gives unexpected '=', because a comparison takes only one operator.
			if (type != T_EOF)
				throw error("unexpected '" + tok + "'");
		}
	}

	public boolean isSelected(Message message) {
		return root == null || Boolean.TRUE.equals(eval(root, message));
	}

	InvalidSelectorException error(String msg) {
		// pos already points past the token just read, so the reported position is the end of the
		// offending token.
		return new InvalidSelectorException(new StringBuffer("Invalid selector \"").append(selector).append("\": ").append(msg).append(" at position ").append(pos).toString());
	}

	void next() throws InvalidSelectorException {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		int start = pos;
		if (pos >= text.length()) {
			type = T_EOF;
			tok = "end";
			return;
		}
		char c = text.charAt(pos);
		if (c == '\'') {
			StringBuffer b = new StringBuffer();
			while (true) {
				// The first increment skips the opening quote; running off the end reports an
				// unterminated string.
				if (++pos >= text.length())
					throw error("unterminated string");
				c = text.charAt(pos);
				// A quote ends the string only when no second quote follows. For example, 'it''s'
				// decodes to it's.
				if (c == '\'' && (pos + 1 >= text.length() || text.charAt(pos + 1) != '\''))
					break;
				// Skips the first quote of the pair; the second one is appended as text.
				if (c == '\'')
					pos++; // '' is a quote
				b.append(c);
			}
			pos++;
			type = T_STRING;
			val = b.toString();
		} else if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
			// Letters are taken in too, so "12abc" becomes one token and fails as a bad number. A
			// sign is taken only right after an E, so "1e-3" stays one token while "1-3" splits
			// into 1, - and 3.
			while (pos < text.length() && (Character.isLetterOrDigit(c = text.charAt(pos)) || c == '.'
					|| ((c == '+' || c == '-') && Character.toUpperCase(text.charAt(pos - 1)) == 'E')))
				pos++;
			String s = text.substring(start, pos);
			try {
				// A dot or an E makes a Double, otherwise a Long. For example, "1e5" becomes
				// 100000.0 and "42" becomes 42. A value beyond the long range, such as twenty
				// nines, is reported as a bad number.
				if (s.indexOf('.') >= 0 || s.toUpperCase().indexOf('E') >= 0)
					val = Double.valueOf(s);
				else
					val = Long.valueOf(s);
			} catch (NumberFormatException e) {
				throw error("bad number " + s);
			}
			type = T_NUMBER;
		} else if (Character.isJavaIdentifierStart(c)) {
			while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)))
				pos++;
			type = T_WORD;
		} else {
			// Two-character operators are tried first, so "<=" is not read as "<" followed by "=".
			if (text.startsWith("<>", pos) || text.startsWith("<=", pos) || text.startsWith(">=", pos))
				pos += 2;
			else if ("=<>+-*/(),".indexOf(c) >= 0)
				pos++;
			else
				throw error("unexpected character '" + c + "'");
			type = T_OP;
		}
		// tok keeps the raw text, quotes included for strings; val holds the decoded value.
		tok = text.substring(start, pos);
	}

	boolean is(String s) {
		// Operators must match exactly and words ignore case, so "and" or "Like" work. A string
		// literal 'AND' never matches, because its type is T_STRING.
		return (type == T_OP && tok.equals(s)) || (type == T_WORD && tok.equalsIgnoreCase(s));
	}

	boolean accept(String s) throws InvalidSelectorException {
		if (!is(s))
			return false;
		next();
		return true;
	}

	void expect(String s) throws InvalidSelectorException {
		if (!accept(s))
			throw error(s + " expected instead of '" + tok + "'");
	}

	String string() throws InvalidSelectorException {
		if (type != T_STRING)
			throw error("string expected instead of '" + tok + "'");
		String s = (String) val;
		next();
		return s;
	}

	// the operand of AND, OR, NOT and the whole selector must be able to give a boolean
	Node bool(Node n) throws InvalidSelectorException {
		// Comparisons, logic nodes and identifiers pass. Arithmetic, negation and string or number
		// literals cannot be true or false.
		if (n.kind == ARITH || n.kind == NEG || (n.kind == LITERAL && !(n.value instanceof Boolean)))
			throw error("not a condition");
		return n;
	}

	Node num(Node n) throws InvalidSelectorException {
		// Identifiers pass, because their value is only known at evaluation, where a non-number
		// becomes unknown.
		if (n.kind != IDENT && n.kind != ARITH && n.kind != NEG && !(n.kind == LITERAL && n.value instanceof Number))
			throw error("not a number");
		return n;
	}

	Node ident(Node n) throws InvalidSelectorException {
		if (n.kind != IDENT)
			throw error("identifier expected");
		return n;
	}

	/**
	 * The lowest precedence is parsed first. For example, "a = 1 OR b = 2 AND c = 3" becomes a = 1
	 * OR (b = 2 AND c = 3), and a chain of ORs nests to the left.
	 */
	Node parseOr() throws InvalidSelectorException {
		Node n = parseAnd();
		while (accept("OR"))
			n = new Node(OR, null, bool(n), bool(parseAnd()));
		return n;
	}

	Node parseAnd() throws InvalidSelectorException {
		Node n = parseNot();
		while (accept("AND"))
			n = new Node(AND, null, bool(n), bool(parseNot()));
		return n;
	}

	Node parseNot() throws InvalidSelectorException {
		// Recurses, so "NOT NOT x" nests twice, and NOT binds tighter than AND.
		if (accept("NOT"))
			return new Node(NOT, null, bool(parseNot()), null);
		return parseComparison();
	}

	Node parseComparison() throws InvalidSelectorException {
		Node n = parseSum();
		// NOT after an operand is allowed only before BETWEEN, IN or LIKE, so "x NOT = 1" fails.
		// NOT NULL is read after IS instead.
		boolean not = accept("NOT");
		if (not && !is("BETWEEN") && !is("IN") && !is("LIKE"))
			throw error("BETWEEN, IN or LIKE expected after NOT");
		// parseSum stops at AND, so expect takes the AND that belongs to BETWEEN. In "x BETWEEN 1
		// AND 5 AND y", the second AND is left for parseAnd.
		if (accept("BETWEEN")) {
			n = new Node(BETWEEN, null, num(n), num(parseSum()));
			expect("AND");
			n.c = num(parseSum());
		} else if (accept("IN")) {
			// The left side must be an identifier and the list must hold one or more string
			// literals. For example, "c IN ('a','b')" parses, while "c IN ()" fails in string().
			n = new Node(IN, null, ident(n), null);
			n.list = new ArrayList();
			expect("(");
			do
				n.list.add(string());
			while (accept(","));
			expect(")");
		} else if (accept("LIKE")) {
			n = new Node(LIKE, null, ident(n), null);
			n.value = string();
			// Without ESCAPE, escape keeps NO_ESCAPE.
			if (accept("ESCAPE")) {
				String e = string();
				if (e.length() != 1)
					throw error("the escape must be one character");
				n.escape = e.charAt(0);
			}
		} else if (accept("IS")) {
			n = new Node(ISNULL, null, ident(n), null);
			// not is false on arrival, because a NOT before IS already failed above; here it takes
			// the optional NOT of IS NOT NULL.
			not = accept("NOT");
			expect("NULL");
		} else if (type == T_OP && "= <> < <= > >=".indexOf(tok) >= 0) {
			String op = tok;
			next();
			n = new Node(CMP, op, n, parseSum());
			// For example, "name > 'a'" and "flag < TRUE" are rejected, while identifiers and
			// numbers may use any operator.
			if (!op.equals("=") && !op.equals("<>") && (isLiteral(n.a, false) || isLiteral(n.b, false)))
				throw error("strings and booleans compare only with = and <>");
		}
		if (not)
			n.not = true;
		return n;
	}

	static boolean isLiteral(Node n, boolean number) {
		// With number false, this matches a string or Boolean literal.
		return n.kind == LITERAL && (n.value instanceof Number) == number;
	}

	Node parseSum() throws InvalidSelectorException {
		Node n = parseProduct();
		// Left-associative: "8 - 2 - 1" builds (8 - 2) - 1 = 5.
		while (is("+") || is("-")) {
			String op = tok;
			next();
			n = new Node(ARITH, op, num(n), num(parseProduct()));
		}
		return n;
	}

	Node parseProduct() throws InvalidSelectorException {
		Node n = parseUnary();
		while (is("*") || is("/")) {
			String op = tok;
			next();
			n = new Node(ARITH, op, num(n), num(parseUnary()));
		}
		return n;
	}

	Node parseUnary() throws InvalidSelectorException {
		if (accept("+"))
			return num(parseUnary());
		if (accept("-"))
			return new Node(NEG, null, num(parseUnary()), null);
		return parsePrimary();
	}

	Node parsePrimary() throws InvalidSelectorException {
		if (accept("(")) {
			// A parenthesised expression skips the bool check, so "(1 + 2) > 2" parses.
			Node n = parseOr();
			expect(")");
			return n;
		}
		Node n = new Node(LITERAL, null, null, null);
		if (type == T_STRING || type == T_NUMBER)
			n.value = val;
		else if (is("TRUE") || is("FALSE"))
			n.value = Boolean.valueOf(tok);
		else if (type == T_WORD) {
			// A reserved word in operand position fails here. For example, "NULL = x" gives
			// unexpected NULL.
			for (int i = 0; i < RESERVED.length; i++)
				if (tok.equalsIgnoreCase(RESERVED[i]))
					throw error("unexpected " + tok);
			n.kind = IDENT;
			n.op = tok;
		} else
			throw error("unexpected '" + tok + "'");
		next();
		return n;
	}

	static Object not(Object v) {
		// Unknown stays unknown.
		return v instanceof Boolean ? Boolean.valueOf(!((Boolean) v).booleanValue()) : null;
	}

	static Object and(Object a, Object b) {
		// FALSE wins over unknown: and(null, FALSE) is FALSE, while and(null, TRUE) is null.
		if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b))
			return Boolean.FALSE;
		return Boolean.TRUE.equals(a) && Boolean.TRUE.equals(b) ? Boolean.TRUE : null;
	}

	static Object compare(String op, Object a, Object b) {
		// Either side unknown makes the comparison unknown.
		if (a == null || b == null)
			return null;
		int c;
		if (a instanceof Number && b instanceof Number) {
			// Two Longs compare exactly; any other pair of numbers compares as doubles, so 2 = 2.0
			// is TRUE.
			if (a instanceof Long && b instanceof Long)
				c = Long.compare(((Long) a).longValue(), ((Long) b).longValue());
			else
				c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		} else if (a.getClass() == b.getClass() && (op.equals("=") || op.equals("<>")))
			c = a.equals(b) ? 0 : 1;
		else
			return Boolean.FALSE; // values of different types
		if (op.equals("="))
			return Boolean.valueOf(c == 0);
		if (op.equals("<>"))
			return Boolean.valueOf(c != 0);
		if (op.equals("<"))
			return Boolean.valueOf(c < 0);
		if (op.equals("<="))
			return Boolean.valueOf(c <= 0);
		if (op.equals(">"))
			return Boolean.valueOf(c > 0);
		return Boolean.valueOf(c >= 0);
	}

	static Object arith(String op, Object a, Object b) {
		// A non-numeric or unknown operand makes the result unknown.
		if (!(a instanceof Number) || !(b instanceof Number))
			return null;
		if (a instanceof Long && b instanceof Long) {
			long x = ((Long) a).longValue(), y = ((Long) b).longValue();
			if (op.equals("/"))
				return y == 0 ? null : Long.valueOf(x / y);
			return Long.valueOf(op.equals("+") ? x + y : op.equals("-") ? x - y : x * y);
		}
		double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
		return Double.valueOf(op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y);
	}

	// header fields a selector may name, then properties; integral numbers as Long, others as Double
	static Object value(String name, Message m) {
		try {
			Object v;
			if (name.equals("JMSDeliveryMode"))
				v = m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
			else if (name.equals("JMSPriority"))
				v = Long.valueOf(m.getJMSPriority());
			else if (name.equals("JMSTimestamp"))
				v = Long.valueOf(m.getJMSTimestamp());
			else if (name.equals("JMSMessageID"))
				v = m.getJMSMessageID();
			else if (name.equals("JMSCorrelationID"))
				v = m.getJMSCorrelationID();
			else if (name.equals("JMSType"))
				v = m.getJMSType();
			else
				v = m.getObjectProperty(name);
			if (v instanceof Integer || v instanceof Short || v instanceof Byte)
				return Long.valueOf(((Number) v).longValue());
			if (v instanceof Float)
				return Double.valueOf(((Float) v).doubleValue());
			return v;
		} catch (JMSException e) {
			return null;
		}
	}

	Object eval(Node n, Message m) {
		Object v = null;
		switch (n.kind) {
			case LITERAL:
				return n.value;
			case IDENT:
				return value(n.op, m);
			case NOT:
				return not(eval(n.a, m));
			case AND:
				return and(eval(n.a, m), eval(n.b, m));
			case OR:
				// OR is built from AND by De Morgan's rule. For example, with a unknown and b
				// TRUE, this is not(and(null, FALSE)), which gives TRUE.
				return not(and(not(eval(n.a, m)), not(eval(n.b, m))));
			case NEG:
				v = eval(n.a, m);
				// Negating a string or Boolean value gives unknown.
				return v instanceof Long ? (Object) Long.valueOf(-((Long) v).longValue()) : v instanceof Double ? Double.valueOf(-((Double) v).doubleValue()) : null;
			case ARITH:
				return arith(n.op, eval(n.a, m), eval(n.b, m));
			case CMP:
				return compare(n.op, eval(n.a, m), eval(n.b, m));
			case BETWEEN:
				v = eval(n.a, m);
				// For example, 5 BETWEEN 1 AND 5 gives TRUE, and an unknown value gives unknown.
				v = and(compare(">=", v, eval(n.b, m)), compare("<=", v, eval(n.c, m)));
				break;
			case IN:
				v = eval(n.a, m);
				if (v != null)
					v = Boolean.valueOf(n.list.contains(v));
				break;
			case LIKE:
				v = eval(n.a, m);
				if (v != null)
					v = Boolean.valueOf(v instanceof String && LikeComparator.compare((String) v, (String) n.value, n.escape));
				break;
			case ISNULL:
				// Never unknown, so IS NULL and IS NOT NULL always decide.
				v = Boolean.valueOf(eval(n.a, m) == null);
				break;
		}
		// Negating unknown stays unknown. For example, an unknown value NOT IN ('a') is not
		// selected.
		return n.not ? not(v) : v;
	}
}

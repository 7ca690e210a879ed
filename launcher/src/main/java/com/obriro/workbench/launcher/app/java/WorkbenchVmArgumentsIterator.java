/*
 * Splits one string of JVM options into single arguments, returning one per call to next. A new
 * argument starts at a minus sign that follows whitespace or a quote character, unless that minus
 * lies inside an open single- or double-quoted group. The instance keeps two cursors over the
 * trimmed input: startIndex marks where the pending argument begins and currentIndex marks where
 * scanning resumes. Callers must therefore alternate hasNext and next on one instance. Each
 * returned piece is trimmed.
 */
package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the java options and provides tha ability to iterate over single
 * arguments.
 */
@ProviderType
class WorkbenchVmArgumentsIterator implements Iterator<String> {

	private static final Logger logger = Logger.getLogger(WorkbenchVmArgumentsIterator.class.getName());

	private static char QUOTATION_MARK = '"';

	private static char SINGLE_QUOTATION_MARK = '\'';

	private static char EMPTY_SPACE = ' ';

	private static char TAB_SPACE = '\t';

	private static char NEW_LINE = '\n';

	private static char CARRIAGE_RETURN = '\r';

	private static char MINUS = '-';

	/**
	 * Whitespace characters that may come right before a minus to mark the start of a new
	 * argument.
	 */
	private static Set<Character> SEPARATOR_CHARACTERS = Collections
			.unmodifiableSet(new HashSet<Character>() {
				{
					add(EMPTY_SPACE);
					add(TAB_SPACE);
					add(NEW_LINE);
					add(CARRIAGE_RETURN);
				}
			});

	/**
	 * Quote characters that open and close a group; a minus inside an open group never starts a
	 * new argument.
	 */
	private static Set<Character> GROUPING_CHARACTERS = Collections.unmodifiableSet(new HashSet<Character>() {
		{
			add(QUOTATION_MARK);
			add(SINGLE_QUOTATION_MARK);
		}
	});

	private final String vmArguments;

	private final int totalLength;

	/**
	 * Start of the argument being collected. After a split it points at the minus that opened the
	 * following argument, one position behind currentIndex.
	 */
	private int startIndex;

	private int currentIndex;

	WorkbenchVmArgumentsIterator(String vmArguments) {
		// The input is trimmed, so leading or trailing whitespace yields no empty argument. Null
		// is kept and gives a length of zero, so hasNext is false at once.
		this.vmArguments = vmArguments != null ? vmArguments.trim() : null;
		this.totalLength = this.vmArguments != null ? this.vmArguments.length() : 0;
		this.startIndex = 0;
		this.currentIndex = 0;
		logger.log(Level.FINEST, () -> String.format("Iterating over vm arguments '%s'", this.vmArguments));
		logger.log(Level.FINEST, () -> String.format("Total length '%d'", this.totalLength));
	}

	@Override
	public boolean hasNext() {
		return currentIndex < totalLength;
	}

	@Override
	public String next() {
		// Scan state is local to each call, so a quote opened in one argument never carries into
		// the next.
		char currentChar = Character.MIN_VALUE;
		char previousChar = Character.MIN_VALUE;
		Character lastGroupingChar = null;
		// Stops when the character just read is a minus that begins a new argument, or at the end
		// of input.
		while (!argumentClosingFound(currentChar, previousChar, lastGroupingChar)
				/* Check if the last element has been parsed */
				&& !lastElementParsed(currentIndex, totalLength)) {
			previousChar = currentChar;
			currentChar = this.vmArguments.charAt(currentIndex);
			lastGroupingChar = updateGroupingCharacter(currentChar, lastGroupingChar);
			currentIndex++;
			logNextIteration(previousChar, currentChar, lastGroupingChar, currentIndex);
		}
		// Reaching the end means no later minus split the text, so everything from startIndex is
		// the final argument and hasNext becomes false.
		if (lastElementParsed(currentIndex, totalLength)) {
			logger.log(Level.FINEST, () -> "Last elements has been parsed");
			return this.vmArguments.substring(startIndex).trim();
		} else {
			logger.log(Level.FINEST, () -> String.format("Need to parse additional output startIndex = '%d', currentIndex = '%d'",
					startIndex, currentIndex));
			// currentIndex is already past the minus that ended the scan, so the argument stops
			// one character earlier. Example: for -Xmx1g -Da=1 the minus at index 7 is read,
			// currentIndex becomes 8, and the substring from 0 to 7 trims to -Xmx1g.
			final String argument = this.vmArguments.substring(startIndex, currentIndex - 1);
			logger.log(Level.FINEST, () -> String.format("Retrieved last arguments '%s'", argument));
			// Moves startIndex back onto that minus so the next argument includes it, while
			// currentIndex stays past it.
			startIndex = currentIndex - 1;
			return argument.trim();
		}
	}

	/**
	 * A quote closes the group only when it matches the opening one. A different quote inside a
	 * group is kept as plain text, and outside any group any quote opens one. Example: in "it's
	 * -x" the single quote leaves the double-quote group open, so the minus stays inside it.
	 */
	private Character updateGroupingCharacter(char currentChar, Character lastGroupingChar) {
		logger.log(Level.FINEST, () -> String.format(
				"Updating grouping character currentChar = '%c', lastGroupingChar = '%c'", currentChar, lastGroupingChar));
		if (grouping(currentChar)) {
			if (Objects.equals(currentChar, lastGroupingChar)) {
				return null;
			} else {
				if (lastGroupingChar == null) {
					return currentChar;
				} else {
					return lastGroupingChar;
				}
			}
		} else {
			return lastGroupingChar;
		}
	}

	/**
	 * A minus alone does not split: -Dx=a-b stays one argument because a letter comes before the
	 * minus, while -Da="x"-Db splits right after the closing quote. On the first read previousChar
	 * is Character.MIN_VALUE, which is neither whitespace nor a quote, so a leading minus never
	 * ends a scan.
	 */
	private boolean argumentClosingFound(char currentChar, char previousChar, Character lastGroupingChar) {
		logger.log(Level.FINEST, () -> String.format(
				"Checking if argument is closing for previousChar = '%c', currentChar = '%c', lastGroupingChar = '%c'",
				previousChar, currentChar, lastGroupingChar));
		if (lastGroupingChar != null) {
			return false;
		}
		return minus(currentChar) && (separator(previousChar) || grouping(previousChar));
	}

	private boolean lastElementParsed(int currentIndex, final int maximumSize) {
		final boolean lastElementParsed = currentIndex >= maximumSize;
		logger.log(Level.FINEST, () -> String.format("Last element parsed '%b'", lastElementParsed));
		return lastElementParsed;
	}

	private boolean separator(char character) {
		return SEPARATOR_CHARACTERS.contains(character);
	}

	private boolean grouping(char character) {
		return GROUPING_CHARACTERS.contains(character);
	}

	private boolean minus(char character) {
		return MINUS == character;
	}

	private void logNextIteration(char previousChar, char currentChar, Character lastGroupingChar, int currentIndex) {
		logger.log(Level.FINEST, () -> String.format(
				"VM arguments iterator previousChar = '%c', currentChar = '%c', lastGroupingChar = '%c', currentIndex = '%d'",
				previousChar, currentChar, lastGroupingChar, currentIndex));
	}
}

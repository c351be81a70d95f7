package com.pelmerio.commons.util.text;

import com.pelmerio.commons.util.StringUtil;

/**
 * Source text, to report a position in it: character offset to line and column, and an excerpt
 * of the lines around it.
 */
public class SourceCode {

	/**
	 * A 1-based line and column.
	 */
	public static class LineCol {
		private final int line;
		private final int col;

		public LineCol(int line, int col) {
			this.line = line;
			this.col = col;
		}
		public int getLine() {
			return line;
		}
		public int getCol() {
			return col;
		}
		@Override
		public String toString() {
			return StringUtil.format("line {0}, col {1}", line, col);
		}
	}

	private final String code;

	public SourceCode(String code) {
		this.code = StringUtil.nonNull(code);
	}

	/**
	 * Line and column of a character offset. Lines end with '\n'; an offset past the end gives the
	 * position after the last character.
	 */
	public LineCol findCodePosition(int pos) {
		int line = 1;
		int col = 1;
		for(int i=0, end=Math.min(pos, code.length()); i<end; i++) {
			if(code.charAt(i)=='\n') {
				line++;
				col = 1;
			} else {
				col++;
			}
		}
		return new LineCol(line, col);
	}

	public String extractSourceCode(int maxLines, LineCol lc) {
		return extractSourceCode(new StringBuilder(), maxLines, lc).toString();
	}

	/**
	 * Appends at most maxLines lines centered on the line of lc, each as "number: text\n", with a
	 * '^' line under the column of lc.
	 */
	public StringBuilder extractSourceCode(StringBuilder b, int maxLines, LineCol lc) {
		String[] lines = code.split("\r?\n", -1);
		int last = Math.min(lines.length, Math.max(lc.getLine(), 1) + (maxLines-1)/2);
		int first = Math.max(1, last-maxLines+1);
		int width = Integer.toString(last).length();
		for(int l=first; l<=last; l++) {
			String text = lines[l-1];
			String prefix = String.format("%"+width+"d: ", l);
			b.append(prefix).append(text).append('\n');
			if(l==lc.getLine()) {
				b.append(" ".repeat(prefix.length()));
				for(int i=0; i<lc.getCol()-1 && i<text.length(); i++) {
					b.append(text.charAt(i)=='\t' ? '\t' : ' ');
				}
				b.append("^\n");
			}
		}
		return b;
	}
}

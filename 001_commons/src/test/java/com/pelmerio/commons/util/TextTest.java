/*
 * Pins the string helpers by example. It covers placeholder formatting, wildcard pattern matching
 * with its three results, KMP search over text and bytes, and path normalisation. It also covers
 * HTML and XML escaping and unescaping, and the enriched-HTML processor that turns user markup
 * into a restricted set of tags. Each assertion fixes one input and its exact output, so any
 * change in behaviour shows up as a text difference.
 */
package com.pelmerio.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import com.pelmerio.commons.util.text.EnrichedHtmlTextProcessor;
import com.pelmerio.commons.util.text.HtmlTextUtil;
import com.pelmerio.commons.util.text.XmlTextUtil;

public class TextTest {

	@Test
	public void formatPlaceholders() {
		// {1} takes b, the bare {} then takes c (the argument after the one {1} used), and {0}
		// takes a.
		assertEquals("b c a", StringUtil.format("{1} {} {0}", "a", "b", "c"));
		// A two-digit index selects the twelfth argument, while a non-numeric brace and an
		// unterminated one stay as literal text. An index past the arguments gives nothing, and a
		// null pattern gives an empty string.
		assertEquals("p11 {a} {", StringUtil.format("p{11} {a} {", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
		assertEquals("[]", StringUtil.format("[{2}]", "a"));
		assertEquals("", StringUtil.format(null, 1));
	}

	@Test
	public void stringPatternMatch() {
		// * matches any run, ? matches one character and # matches one digit. INCOMPLETE means the
		// text is a prefix that could still match, extra or unfillable text is UNMATCH, and a true
		// flag ignores case.
		assertEquals(StringPattern.COMPLETE, StringPattern.match("a*c", "abbbc"));
		assertEquals(StringPattern.COMPLETE, StringPattern.match("?b#", "ab7"));
		assertEquals(StringPattern.UNMATCH, StringPattern.match("?b#", "abx"));
		assertEquals(StringPattern.INCOMPLETE, StringPattern.match("abc", "ab"));
		assertEquals(StringPattern.UNMATCH, StringPattern.match("ab", "abc"));
		assertEquals(StringPattern.UNMATCH, StringPattern.match("a*b", "a"));
		assertEquals(StringPattern.COMPLETE, StringPattern.match("AB*", "abz", true));
		// Alternatives are separated by commas: ab1 completes the second one, ab is a prefix of
		// it, and zz fits neither.
		StringPattern p = new StringPattern("x*,ab#", ',');
		assertEquals(StringPattern.COMPLETE, p.match("ab1"));
		assertEquals(StringPattern.INCOMPLETE, p.match("ab"));
		assertEquals(StringPattern.UNMATCH, p.match("zz"));
	}

	@Test
	public void kmpSearch() {
		String data = "xxABABAByyABABACzz";
		KMPSearchText t = new KMPSearchText("ABABAC");
		// The range end is exclusive: the match spans 10 to 16, so an end of 15 excludes it.
		// Searching AB from 3 skips the hit at 2 and finds the one at 4.
		assertEquals(10, t.indexOf(data, 0, data.length()));
		assertEquals(-1, t.indexOf(data, 0, 15));
		assertEquals(4, new KMPSearchText("AB").indexOf(data, 3, 10));
		byte[] b = data.getBytes();
		assertEquals(10, new KMPSearch("ABABAC".getBytes()).indexOf(b, 0, b.length));
		// Repeated leading characters force the failure table to fall back, and no AAB occurs.
		assertEquals(-1, new KMPSearch("AAB".getBytes()).indexOf("AAAAAA".getBytes(), 0, 6));
	}

	@Test
	public void naiveSearchStopsAtTheRangeEnd() {
		// The text ends on a partial match of the pattern, so the plain search must stop at the
		// range end and report -1.
		assertEquals(-1, new KMPSearchText("ABC")._indexOf("xxAB", 0, 4));
		assertEquals(-1, new KMPSearch("ABC".getBytes())._indexOf("xxABC".getBytes(), 0, 4));
	}

	@Test
	public void normalizePath() {
		// A leading slash is added and a trailing one dropped; a lone slash collapses to empty.
		assertEquals("", PathUtil.normalizePath(""));
		assertEquals("", PathUtil.normalizePath("/"));
		assertEquals("/a/b", PathUtil.normalizePath("a/b/"));
		assertEquals("/a", PathUtil.normalizePath("a"));
	}

	@Test
	public void htmlEscapeAndUnescape() {
		// Named entities are used here, including for non-ASCII letters and the euro sign.
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &eacute; &euro;", HtmlTextUtil.toHTMLContentString("a<b> & \"c\" \u00e9 \u20ac", false));
		// In content mode a run of spaces keeps one space and then adds &nbsp; for each further
		// one. CR LF, LF CR and a lone LF each become one break.
		assertEquals("a &nbsp;&nbsp;b<br/>c<br/>d", HtmlTextUtil.toHTMLContentString("a   b\r\nc\n\rd", true));
		// toXhtml writes numeric references, one per code point, so the surrogate pair becomes the
		// single reference 128512.
		assertEquals("&lt;&#233;&gt;&#128512;&#257;", HtmlTextUtil.toXhtml("<\u00e9>\ud83d\ude00\u0101"));
		// fromHTML trims the text, drops tags, turns the paragraph end and br into one line break,
		// and collapses spaces. It decodes hex, decimal and named references, and drops an unknown
		// entity.
		assertEquals("Hello world\nnext A\u00e9B\ud83d\ude00 x",
				HtmlTextUtil.fromHTML("  <p>Hello&nbsp;<b>world</b></p><br>next   &#x41;&eacute;&#66;&#128512; &bogus;x "));
		// A limit of 3 cuts the text and appends ..., and an unterminated tag also ends the text
		// with ....
		assertEquals("abc...", HtmlTextUtil.fromHTML("abcdefgh", 3));
		assertEquals("ab...", HtmlTextUtil.fromHTML("ab <i"));
	}

	@Test
	public void xmlEscapeAndUnescape() {
		String s = "<a href='x'>&\"\u00e9</a>";
		// The true flag also escapes apostrophes, and non-ASCII goes out as a decimal reference.
		// Output from both flag settings unescapes back to the input.
		assertEquals("&lt;a href=&apos;x&apos;&gt;&amp;&quot;&#233;&lt;/a&gt;", XmlTextUtil.toXMLString(s, true));
		assertEquals(s, XmlTextUtil.fromXMLString(XmlTextUtil.toXMLString(s, true)));
		assertEquals(s, XmlTextUtil.fromXMLString(XmlTextUtil.toXMLString(s)));
		// nbsp is an HTML entity, not an XML one, so the XML reader rejects it.
		assertThrows(AbstractRuntimeException.class, () -> XmlTextUtil.fromXMLString("a&nbsp;b"));
	}

	@Test
	public void htmlTextKeepsBareAmpersandsAndSelfClosingBreaks() {
		// An ampersand that does not start an entity stays as text.
		assertEquals("Tom & Jerry; 5 & 6", HtmlTextUtil.fromHTML("Tom & Jerry; 5 & 6"));
		assertEquals(-1, HtmlTextUtil.readHtmlEntity(""));
		// The br written for a newline turns back into exactly one newline.
		assertEquals("a\nb", HtmlTextUtil.fromHTML(HtmlTextUtil.toHTMLContentString("a\nb", true)));
	}

	@Test
	public void xmlCharacterReferencesRead() {
		assertEquals("A\ud83d\ude00", XmlTextUtil.fromXMLString("&#x41;&#128512;"));
		// A decimal reference containing a letter is refused.
		assertThrows(AbstractRuntimeException.class, () -> XmlTextUtil.fromXMLString("&#6a5;"));
	}

	@Test
	public void supplementaryCharacterWrittenAsOneReference() {
		// Both writers emit a supplementary character as one reference to its code point, not as
		// two surrogates.
		assertEquals("&#128512;", XmlTextUtil.toXMLString("\ud83d\ude00", true));
		assertEquals("&#128512;", new EnrichedHtmlTextProcessor().toSafeHtml("\ud83d\ude00"));
	}

	@Test
	public void enrichedHtmlToSafeHtml() {
		EnrichedHtmlTextProcessor p = new EnrichedHtmlTextProcessor();
		// Allowed b and i survive, and the unclosed i is closed before its parent ends. script is
		// escaped, and the newline plus the literal br give two breaks.
		assertEquals("<b>bold <i>it</i></b> &lt;script&gt;x&lt;/script&gt;<br><br>",
				p.toSafeHtml("<b>bold <i>it</b> <script>x</script>\n<br>"));
		// A stray closing tag and a bare < are escaped, and the still-open b is closed at the end.
		assertEquals("&lt;/i&gt; <b>x 1 &lt; 2</b>", p.toSafeHtml("</i> <b>x 1 < 2"));
		// For an iframe only the first src on an allowed host is kept. A second src in another
		// case, srcdoc and the event handler are dropped, and the unquoted value gets quotes.
		assertEquals("<iframe src='https://maps.google.com/m' width='5'></iframe>",
				p.toSafeHtml("<iframe src='https://maps.google.com/m' SRC='https://evil.com' srcdoc='x' onload='evil()' width=5>"));
		// A src on a host outside the allowed list escapes the whole tag, and the closing tag
		// disappears.
		assertEquals("&lt;iframe src=&apos;https://evil.com/x&apos;&gt;", p.toSafeHtml("<iframe src='https://evil.com/x'></iframe>"));
		// The custom video tag expands to a fixed-size iframe, with the apostrophe in the id
		// escaped inside src.
		assertEquals("<iframe src='//www.youtube.com/embed/a&apos;b' width='560' height='315' frameborder='0' allowfullscreen></iframe>",
				p.toSafeHtml("<YouTube v=\"a'b\">"));
	}
}

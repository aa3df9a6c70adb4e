/*
 * Html tag callback that renders ordered lists, unordered lists and strike-through text into the
 * Editable being built. tagStack records the open ol and ul tags and listIndexStack the next
 * number for each open ol, so nested lists keep their own counts. Opening tags drop zero-length
 * SPAN_MARK_MARK markers at the current end; closing tags find the latest marker, remove it and
 * lay a real span from its start to the end. An li must sit inside an ol or ul, since it peeks
 * tagStack.
 */
package com.bravolor.mainmodel.others;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlListTagHandler implements Html.TagHandler
{
	Stack<String> tagStack = new Stack<String>();
	Stack<Integer> listIndexStack = new Stack<Integer>();

	// <ol>
	// <ul>
	// <li>
	// <strike>
	// <s>

	private static void reapplySpans(Editable output, Class<?> type, Object... what) {
		// Replaces the last marker of the given type with each span in what, covering the marker's
		// start to the current end; if nothing was appended since the marker, no span is added.
		int len = output.length();
		Object obj = lastSpan(output, type);
		int where = output.getSpanStart(obj);
		output.removeSpan(obj);
		if (where != len) {
			for (Object o : what) {
				try {
					output.setSpan(o, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) { }
			}
		}
	}

	private static Object lastSpan(Spanned text, Class<?> clazz) {
		Object[] spans = text.getSpans(0, text.length(), clazz);
		if (spans.length == 0)
			return null;
		return spans[spans.length - 1];
	}

	private static Object lastSpanWithFlags(Editable text, Class clazz) {
		Object[] spans = text.getSpans(0, text.length(), clazz);

		if (spans.length == 0)
			return null;

		// Walks from the end so the newest strike still flagged SPAN_MARK_MARK is found; finished
		// strikes were re-added as exclusive spans and are passed over.
		for (int i = spans.length; i > 0; i--) {
			int flags = text.getSpanFlags(spans[i - 1]);
			if (flags == Spanned.SPAN_MARK_MARK) {
				return spans[i - 1];
			}
		}
		return null;
	}

	private void handleStrike(boolean opening, Editable output) {
		int len = output.length();

		if (opening) {
			try {
				output.setSpan(new StrikethroughSpan(), len, len, Spanned.SPAN_MARK_MARK);
			} catch (Exception e) {
			}
		} else {
			Object obj = lastSpanWithFlags(output, StrikethroughSpan.class);
			int where = output.getSpanStart(obj);

			output.removeSpan(obj);

			// Example: a strike opened at length 10 and closed at 15 gets a span over 10 to 15;
			// closed at 10 it gets none.
			if (where != len) {
				try {
					output.setSpan(new StrikethroughSpan(), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) {
				}
			}
		}
	}

	private static class ListNumberMarker {
	}

	private static void markSpanAtEnd(final Editable output, final Object spanMarker) {
		int len = output.length();

		try {
			output.setSpan(spanMarker, len, len, Spanned.SPAN_MARK_MARK);
		} catch (Exception e) {
		}
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

		if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
			handleStrike(opening, output);
		} else if (tag.equalsIgnoreCase("ul")) {
			if (opening) {
				tagStack.push(tag);
			} else {
				tagStack.pop();
				output.append("\n");
			}
		} else if (tag.equalsIgnoreCase("ol")) {
			if (opening) {
				tagStack.push(tag);
				listIndexStack.push(1);
			} else {
				tagStack.pop();
				listIndexStack.pop();
				output.append("\n");
			}
		} else if (tag.equalsIgnoreCase("li")) {
			if (opening) {
				// Each item starts on a fresh line unless the output is empty or already ends in a
				// newline.
				if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
					output.append("\n");
				}
				String parentList = tagStack.peek();
				if (parentList.equalsIgnoreCase("ol")) {
					// The marker records where this item starts, so the closing li can indent the
					// whole item.
					markSpanAtEnd(output, new ListNumberMarker());
					int len = output.length();
					// The first item prints three tabs and "1. " in bold, and the count for this
					// list then moves to 2.
					output.append("\t\t\t" + listIndexStack.peek().toString() + ". ");
					try {
						output.setSpan(new StyleSpan(Typeface.BOLD), len, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception e) {
					}
					listIndexStack.push(listIndexStack.pop() + 1);
				} else if (parentList.equalsIgnoreCase("ul")) {
					output.append("\t\t\t" + " " + (char) 0x2022 + " ");
				}
			} else {
				if (tagStack.peek().equalsIgnoreCase("ul")) {
					if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
						output.append("\n");
					}
				} else if (tagStack.peek().equalsIgnoreCase("ol")) {
					if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
						output.append("\n");
					}
					// end last non-parent li tag
					int numIndent = (tagStack.size() - 1) * 50;
					if (tagStack.size() > 2) {
						numIndent = numIndent - ((tagStack.size() - 2) * 50);
					}
					reapplySpans(output, ListNumberMarker.class, new LeadingMarginSpan.Standard(numIndent));
				}
			}
		}

	}

}
